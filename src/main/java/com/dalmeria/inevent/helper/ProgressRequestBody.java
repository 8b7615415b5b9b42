/*
 * Streams a file as an OkHttp request body, writing it in 4096-byte chunks and posting an
 * UploadProgressEvent on the default EventBus each time the whole-number percentage changes.
 */
package com.dalmeria.inevent.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

import org.greenrobot.eventbus.EventBus;

/**
 * A file request body that posts UploadProgressEvent (0-100) on the bus while it is written.
 */
public class ProgressRequestBody extends RequestBody {
    private static final int BUFFER_SIZE = 4096;

    private final MediaType contentType;
    private final File file;

    public static class UploadProgressEvent {
        public final int progress;

        public UploadProgressEvent(int progress) {
            this.progress = progress;
        }
    }

    private ProgressRequestBody(MediaType contentType, File file) {
        this.contentType = contentType;
        this.file = file;
    }

    public static ProgressRequestBody create(MediaType contentType, File file) {
        return new ProgressRequestBody(contentType, file);
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        // This must match the bytes writeTo sends; both take the file's length at the time they
        // are called.
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long total = file.length();
        long written = 0;
        int lastProgress = -1;
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                written += read;
                // Integer percent of bytes written, e.g. a 10000-byte file gives 40, 81 and then
                // 100 over three reads; the zero check avoids dividing by zero when the file was
                // empty at the start but bytes still arrive.
                int progress = total == 0 ? 100 : (int) (100 * written / total);
                // Posting only on change allows at most one event per distinct percent; an empty
                // file posts none, since the loop never runs.
                if (progress != lastProgress) {
                    lastProgress = progress;
                    EventBus.getDefault().post(new UploadProgressEvent(progress));
                }
            }
        }
    }
}
