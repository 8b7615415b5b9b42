package com.dalmeria.inevent;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the kiosk's label printer, a device: it sits on the other end of the Bluetooth
 * socket (Robolectric's shadow gives the socket's streams) and speaks the printer's protocol. The
 * first chunk is the key, answered {"status":"ok"}; then JSON messages without delimiters:
 * {"isAlive":true} is answered ok (or an error once refusePings is set); a print header
 * {"size":n,"mode":...} is answered ok, then the n bytes of the label image are read and answered
 * ok. It keeps the headers and the labels it received. A ping may be answered late
 * (pingReplyMillis); whatever the app sends before that answer is marked as an overlap.
 */
public class PrinterStandIn implements Runnable {
    public final List<JsonObject> headers = new CopyOnWriteArrayList<>();
    public final List<byte[]> labels = new CopyOnWriteArrayList<>();
    public volatile String key;
    public volatile int pings;
    public volatile boolean refusePings;
    public volatile long pingReplyMillis;
    public volatile boolean answeringPing;
    public volatile boolean overlapped;

    private final InputStream fromApp;
    private final OutputStream toApp;

    public PrinterStandIn(BluetoothSocket socket) {
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
    }

    public PrinterStandIn start() {
        Thread thread = new Thread(this, "printer");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    @Override
    public void run() {
        try {
            byte[] chunk = new byte[1024];
            int read = fromApp.read(chunk);
            key = new String(chunk, 0, read, StandardCharsets.US_ASCII);
            reply("ok");
            while (true) {
                JsonObject message = new JsonParser().parse(nextJson()).getAsJsonObject();
                if (message.has("isAlive")) {
                    pings++;
                    answeringPing = true;
                    Thread.sleep(pingReplyMillis);
                    overlapped |= fromApp.available() > 0;
                    reply(refusePings ? "error" : "ok");
                    answeringPing = false;
                } else if (message.has("size")) {
                    headers.add(message);
                    reply("ok");
                    byte[] label = new byte[message.get("size").getAsInt()];
                    for (int at = 0; at < label.length; ) {
                        at += fromApp.read(label, at, label.length - at);
                    }
                    labels.add(label);
                    reply("ok");
                }
            }
        } catch (IOException | RuntimeException | InterruptedException closed) {
            // the kiosk closed the socket
        }
    }

    /** One JSON object, read up to its closing brace. */
    private String nextJson() throws IOException {
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        int depth = 0;
        do {
            int b = fromApp.read();
            if (b == -1) {
                throw new IOException("closed");
            }
            depth += b == '{' ? 1 : b == '}' ? -1 : 0;
            json.write(b);
        } while (depth > 0);
        return json.toString("UTF-8");
    }

    private void reply(String status) throws IOException {
        toApp.write(("{\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8));
        toApp.flush();
    }

    public List<byte[]> labels() {
        return Collections.unmodifiableList(labels);
    }
}
