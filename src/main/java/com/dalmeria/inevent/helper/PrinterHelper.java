/*
 * Drives a Bluetooth RFCOMM label printer. connect opens the socket, sends a key and waits for a
 * JSON reply whose status is "ok", then starts a chain of keep-alive pings. Print requests and
 * pings are posted on the default EventBus and handled on its background threads. The printing and
 * keepAliveRunning flags make each side wait for the other, so only one of them talks on the
 * socket at a time. Print outcomes reach the OnStatusUpdateListener on the main thread and
 * disconnects arrive from the background threads. The printer configuration comes first from local
 * storage and is then requested from a service.
 */
package com.dalmeria.inevent.helper;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterHelper {

    public static final String TAG = "PrinterHelper";

    /**
     * Service record UUID, used only by the regular-API attempt in connect.
     */
    private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Sent as raw bytes as the handshake right after the socket connects.
     */
    private static final String key = "YOUR_PRINTER_KEY";
    /**
     * Pause between two successful pings, and also the retry interval of a ping that is waiting
     * for a print to finish.
     */
    private static final int keepAliveWaitMillis = 2500;
    /**
     * When true, printJob skips the socket entirely and reports success.
     */
    private boolean DEBUG_MODE = false;

    private String mac;
    private Person user;
    private Event event;
    /**
     * Both flags are volatile because the ping handler and the print handler read and write them
     * from different EventBus background threads.
     */
    private volatile boolean keepAliveRunning = false;
    private volatile boolean printing = false;
    /**
     * Set by connect and cleared by close; a ping schedules the next one only while this is true,
     * so close stops the chain.
     */
    private boolean connected = false;
    /**
     * When true, printJob sends the same image twice, once for each pass of its loop.
     */
    private boolean frontBack = false;

    private OnStatusUpdateListener onStatusUpdate;

    private int conncounter = 0;

    private BluetoothSocket btsocket;
    /**
     * Shared by readStatus and the image copy loop, so one status reply is read in at most 1024
     * bytes.
     */
    private byte[] buffer = new byte[1024];
    /**
     * Counts pings sent; used only in the log.
     */
    int times = 0;
    private EventPrinter eventPrinter;
    private ProgressDialog progressDialog;

    /**
     * Registers on the bus before doLoadEventPrinter posts its request, so the EventPrinterLoaded
     * reply reaches this instance. The progress dialog is only built here; onLoadEventPrinter
     * dismisses it and also uses its context to save the printer.
     */
    public PrinterHelper(String mac, Context c){
        EventBusHelper.register(EventBus.getDefault(), this);

        this.mac = mac;

        GlobalContents gc = GlobalContents.getGlobalContents(c);
        user = gc.getAuthenticatedUser();
        event = gc.getCurrentEvent();

        progressDialog = new ProgressDialog(c);
        progressDialog.setMessage(c.getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);

        doLoadEventPrinter(c);
    }

    public PrinterHelper(String mac, Context c, OnStatusUpdateListener onStatusUpdate, boolean debug){
        this(mac, c);
        this.onStatusUpdate = onStatusUpdate;
        this.DEBUG_MODE = debug;
    }

    public PrinterHelper(String mac, Context c, OnStatusUpdateListener onStatusUpdate){
        this(mac, c);
        this.onStatusUpdate = onStatusUpdate;
    }

    /**
     * Person whose label is being printed; it is set by printPerson, handed to onPrintEnd and then
     * cleared.
     */
    private Person person;

    /**
     * Returns true only after the handshake is answered with "ok". For example, calls one to three
     * use the hidden method and the fourth failed-in-a-row attempt onward uses the service record.
     */
    public boolean connect(){
        BluetoothAdapter btadapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice btdevice = btadapter.getRemoteDevice(mac);

        // Discovery is cancelled first because an ongoing discovery slows down Bluetooth
        // connections.
        if(btadapter.isDiscovering()){
            btadapter.cancelDiscovery();
        }

        try {
            // The first three attempts use the hidden method on channel 1. conncounter only grows
            // after an attempt fails with an exception, without a connected socket or with a
            // refused key, and nothing shown resets it.
            if(conncounter < 3) {
                // The first three attempts use the hidden createRfcommSocket method
                Log.d(TAG, "Connecting through hidden API");
                Method m = btdevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                btsocket = (BluetoothSocket) m.invoke(btdevice, 1);
            }
            else{
                Log.d(TAG, "Connecting through regular API");
                btsocket = btdevice.createRfcommSocketToServiceRecord(uuid);
            }
            btsocket.connect();

            if(btsocket.isConnected()) {
                OutputStream os = btsocket.getOutputStream();
                InputStream is = btsocket.getInputStream();

                // Send the handshake key and wait for the printer to accept it
                os.write(key.getBytes(), 0, key.length());
                String status = readStatus(is);

                // Only an exact "ok" status counts as connected. The keep-alive chain starts only
                // then; any other answer closes the socket and counts as a failed attempt below.
                connected = status != null && status.equals("ok");

                if(connected) {
                    keepAlive();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached on every failure, including a connected socket whose handshake was refused, so
        // no half-open socket is left behind.
        if(btsocket != null){
            try {
                btsocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        conncounter++;
        return false;
    }

    /**
     * Closes only the socket. Unlike close, it leaves connected unchanged and does not close the
     * streams first.
     */
    public void disconnect(){
        if(btsocket != null)
            try {
                btsocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    /**
     * Parses whatever a single read returns, such as {"status":"ok"}, which gives "ok". End of
     * stream (count -1), a reply that is not JSON, or one with no status string raises an
     * exception, which is caught and turned into null.
     */
    private String readStatus(InputStream is){
        String status = null;
        try {
            int count = is.read(buffer);
            String input = new String(buffer, 0, count, Charset.forName("UTF-8"));
            JsonParser parser = new JsonParser();
            JsonElement jsonElement = parser.parse(input);
            status = jsonElement.getAsJsonObject().get("status").getAsString();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Posting instead of calling runKeepAlive directly makes each ping run on an EventBus
     * background thread and returns immediately.
     */
    private void keepAlive(){
        EventBus.getDefault().post(new EventKeepAlive());
    }

    /**
     * Each call is one ping. On "ok" it sleeps and posts the next call, so pings follow one
     * another while connected. Any other reply is turned into an IOException, which takes the same
     * disconnect path as a socket failure.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void runKeepAlive(EventKeepAlive ev) throws InterruptedException {

        // While keepAliveRunning is true, printJob waits, so ping replies and print replies are
        // never read by two threads at once. It is set before printing is checked, so a print
        // starting in between is seen by one side or the other.
        keepAliveRunning = true;
        // While a print runs, this ping releases the flag and retries every keepAliveWaitMillis.
        while(printing){
            keepAliveRunning = false;
            try {
                Thread.sleep(keepAliveWaitMillis);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            keepAliveRunning = true;
        }
        try {
            OutputStream os = btsocket.getOutputStream();
            InputStream is = btsocket.getInputStream();

            JsonObject jout = new JsonObject();
            jout.addProperty("isAlive", true);
            String sout = jout.toString();
            os.write(sout.getBytes(), 0, sout.length());

            String status = readStatus(is);
            Log.d(TAG, "keepAlive status ("+times+"): " + status);
            times++;
            if(status != null && status.equals("ok")){
                keepAliveRunning = false;
                Thread.sleep(keepAliveWaitMillis);
                if(connected)
                    keepAlive();
            }
            else
                throw new IOException();
        } catch (IOException e) {
            // This ping's exchange ends here, as on the success path: a ping posted after it owns
            // the flag. Closed before the listener reconnects, so the new link is not the one closed.
            keepAliveRunning = false;
            close();
            if(onStatusUpdate != null)
                onStatusUpdate.onDisconnected();
        }
    }

    /**
     * Calls onPrintStart itself and then the two-argument print, which does not call it again.
     */
    public void printPerson(Person person, Context c) {
        this.person = person;

        Log.d(TAG, "printPerson labelBuild");

        if(onStatusUpdate != null)
            onStatusUpdate.onPrintStart();

        LabelBuilder labelBuilder = new LabelBuilder(eventPrinter);

        File image = labelBuilder.build(c, person);
        // A label that could not be built ends the print as failed.
        if (image == null)
            EventBus.getDefault().post(new EventPrintJobDone(null));
        else
            print(image, null);

        Log.d(TAG, "printPerson labelBuildDone");
    }

    public LabelBuilder getLabelBuilder(){
        return new LabelBuilder(eventPrinter);
    }

    public EventPrinter getEventPrinter() {
        return eventPrinter;
    }

    /**
     * Notifies the listener, then queues the job with the printer's own type.
     */
    public void print(File image){
        if(onStatusUpdate != null)
            onStatusUpdate.onPrintStart();
        print(image, null);
    }

    /**
     * Only queues the job; a non-null preType overrides the printer's type when choosing the mode
     * dimensions.
     */
    public void print(File image, String preType){
        EventBus.getDefault().post(new EventPrintJob(image, preType));
    }

    /**
     * Sets printing and then polls every 100 ms until no ping holds the socket. It sends a header
     * {"size", "mode", "modes"}, streams the file only if the printer answers "ok", then reads a
     * final status. If the first reply is not "ok", the image is skipped but the final status is
     * still read, and the final status of the last pass is what gets reported.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void printJob(EventPrintJob ev){

        if(!DEBUG_MODE) {

            File image = ev.image;
            String preType = ev.preType;

            Log.d(TAG, "printJob");
            String status = null;
            printing = true;
            while (keepAliveRunning) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "printJob start");
            int frontI = 0;
            try {
                do {

                    // Falls back to the placeholder when no configuration has been loaded yet.
                    if(eventPrinter == null)
                        eventPrinter = EventPrinter.placeholder();

                    String use = eventPrinter.getType();
                    if(preType != null)
                        use = preType;

                    LabelBuilder.Mode mode = new LabelBuilder.Mode(use);
                    OutputStream os = btsocket.getOutputStream();
                    InputStream is = btsocket.getInputStream();

                    JsonObject jout = new JsonObject();
                    jout.addProperty("size", image.length());

                    JsonObject currentMode = new JsonObject();

                    // The qrcode value of the chosen mode selects the width and height sent as the
                    // current mode.
                    int actualWidth = LabelBuilder.Measurements.getRealWidthForQrCodeValue(mode.qrcode);
                    int actualHeight = LabelBuilder.Measurements.getRealHeightForQrCodeValue(mode.qrcode);

                    currentMode.addProperty("width", actualWidth);
                    currentMode.addProperty("height", actualHeight);
                    Log.d("Mode", currentMode.toString());
                    jout.add("mode", currentMode);
                    jout.add("modes", buildModes());
                    String sout = jout.toString();
                    Log.d("SOUT", sout);
                    os.write(sout.getBytes(), 0, sout.length());

                    status = readStatus(is);
                    if (status != null && status.equals("ok")) {
                        int read = 0;
                        int count = 0;
                        FileInputStream fis = new FileInputStream(image);
                        os.flush();
                        // Copies the file in chunks of up to buffer.length bytes; count is the
                        // total sent, used only in the log.
                        while (read != -1) {
                            read = fis.read(buffer, 0, buffer.length);
                            if (read != -1) {
                                os.write(buffer, 0, read);
                                count += read;
                            }
                        }
                        os.flush();
                        fis.close();
                        Log.d(TAG, "printJob finished image transfer with " + count);
                    } else {
                        Log.d(TAG, "printJob error unknown");
                    }

                    status = readStatus(is);
                    if (status != null && status.equals("ok")) {
                        Log.d(TAG, "printJob done");
                    } else {
                        Log.d(TAG, "printJob not printed");
                    }
                    // With frontBack true the loop runs for frontI 0 and 1, so twice; otherwise it
                    // runs once.
                    frontI++;
                } while (frontBack && frontI <= 1);
            } catch (IOException e) {
                e.printStackTrace();
                // Closes the link and reports it only when a listener is set; without one the
                // socket is left as it is.
                if(onStatusUpdate != null) {
                    close();
                    onStatusUpdate.onDisconnected();
                }
                // Returns without posting EventPrintJobDone, so onPrintEnd is not called after an
                // I/O failure; pings may go on after the reconnect.
                printing = false;
                return;
            }
            EventBus.getDefault().post(new EventPrintJobDone(status));
            printing = false;
        }
        else{
            // The debug path never touches the socket and always reports success.
            EventBus.getDefault().post(new EventPrintJobDone("ok"));
            printing = false;
        }
    }

    /**
     * Runs on the main thread. Only an exact "ok" counts as success, so a null status, such as the
     * one posted when the label could not be built, reports failure. person is cleared only when a
     * listener is set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void printJobDone(EventPrintJobDone ev){
        if(onStatusUpdate != null) {
            onStatusUpdate.onPrintEnd(ev.status != null && ev.status.equals("ok"), person);
            person = null;
        }
    }

    /**
     * connected is cleared first so that a ping already in its sleep does not schedule another
     * one.
     */
    public void close(){
        connected = false;
        if(btsocket != null) {
            try {
                btsocket.getInputStream().close();
                btsocket.getOutputStream().close();
                btsocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds four entries, all using the width for qrcode value 0, with heights for values 0, 1, 3
     * and 5; every print header carries this list.
     */
    private JsonArray buildModes(){
        JsonArray modes = new JsonArray();

        JsonObject dobLinhas = new JsonObject();
        dobLinhas.addProperty("width", LabelBuilder.Measurements.getRealWidthForQrCodeValue(0));
        dobLinhas.addProperty("height", LabelBuilder.Measurements.getRealHeightForQrCodeValue(0));
        modes.add(dobLinhas);

        JsonObject bottomUp = new JsonObject();
        bottomUp.addProperty("width", LabelBuilder.Measurements.getRealWidthForQrCodeValue(0));
        bottomUp.addProperty("height", LabelBuilder.Measurements.getRealHeightForQrCodeValue(1));
        modes.add(bottomUp);

        JsonObject sheet4p = new JsonObject();
        sheet4p.addProperty("width", LabelBuilder.Measurements.getRealWidthForQrCodeValue(0));
        sheet4p.addProperty("height", LabelBuilder.Measurements.getRealHeightForQrCodeValue(3));
        modes.add(sheet4p);

        JsonObject horizontal = new JsonObject();
        horizontal.addProperty("width", LabelBuilder.Measurements.getRealWidthForQrCodeValue(0));
        horizontal.addProperty("height", LabelBuilder.Measurements.getRealHeightForQrCodeValue(5));
        modes.add(horizontal);

        return modes;
    }

    public boolean isFrontBack() {
        return frontBack;
    }

    public void setFrontBack(boolean frontBack) {
        this.frontBack = frontBack;
    }

    public OnStatusUpdateListener getOnStatusUpdate() {
        return onStatusUpdate;
    }

    public void setOnStatusUpdate(OnStatusUpdateListener onStatusUpdate) {
        this.onStatusUpdate = onStatusUpdate;
    }

    /**
     * Loads the stored configuration only if none is held yet, then always requests the current
     * one from the service.
     */
    public void doLoadEventPrinter(Context c){

        if(eventPrinter == null)
            eventPrinter = EventPrinter.fromBD(c);

        EventBus.getDefault().post(new EventService.LoadEventPrinter(user, event));
    }

    /**
     * An empty body gives the placeholder and does not notify the listener. A body is saved
     * locally and passed to onEventPrinterLoaded. The dialog is dismissed in both cases.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadEventPrinter(EventService.EventPrinterLoaded ev){
        if(ev.response.body() == null)
            eventPrinter = EventPrinter.placeholder();
        else {
            eventPrinter = ev.response.body();
            eventPrinter.saveToBD(progressDialog.getContext());

            if(onStatusUpdate != null)
                onStatusUpdate.onEventPrinterLoaded(eventPrinter);
        }
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Carries no data; each delivery runs one ping.
     */
    public static class EventKeepAlive{

    }

    /**
     * status holds the printer's last reply, "ok" in debug mode, or null when no label was built.
     */
    public static class EventPrintJobDone{
        public EventPrintJobDone(String status) {
            this.status = status;
        }

        public String status;
    }

    public static class EventPrintJob{
        public EventPrintJob(File image, String preType){
            this.image = image;
            this.preType = preType;
        }
        public File image;
        public String preType;
    }

    /**
     * onPrintStart comes from the caller's thread and onPrintEnd from the main thread.
     * onDisconnected comes from a background thread. onEventPrinterLoaded is called only when the
     * service returned a printer.
     */
    public interface OnStatusUpdateListener{
        void onPrintStart();
        void onPrintEnd(boolean result, Person person);
        void onDisconnected();
        void onEventPrinterLoaded(EventPrinter printer);
    }

}
