/*
 * Wraps an OkHttp response body so that every read from its source reports the running byte total,
 * the declared length and a percentage to a ProgressListener, on the thread doing the reading.
 */
package com.dalmeria.inevent.helper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * A response body that reports to a listener how much of it has been read.
 */
public class ProgressResponseBody extends ResponseBody {

    public interface ProgressListener {
        void update(long bytesRead, long contentLength, int percentage, boolean done);
    }

    private final ResponseBody responseBody;
    private final ProgressListener progressListener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        this.responseBody = responseBody;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            // The wrapped source is built once and cached, so the running total carries across
            // repeated source() calls.
            bufferedSource = Okio.buffer(source(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source source(Source source) {
        return new ForwardingSource(source) {
            long totalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // The final read returns -1; it is still reported, with done true and the total
                // unchanged.
                boolean done = bytesRead == -1;
                totalBytesRead += done ? 0 : bytesRead;
                long length = contentLength();
                // With a known length, 500 of 2000 bytes gives 25; with an unknown length (-1) it
                // stays 0 until done, then 100.
                int percentage = length > 0 ? (int) (100 * totalBytesRead / length) : (done ? 100 : 0);
                progressListener.update(totalBytesRead, length, percentage, done);
                return bytesRead;
            }
        };
    }
}
