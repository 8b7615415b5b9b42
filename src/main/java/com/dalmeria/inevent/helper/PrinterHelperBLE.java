/*
 * Connects to a Bluetooth LE badge printer over GATT, loads the event's printer layout settings,
 * and writes a pipe-separated badge message for a person to the printer characteristic. The
 * constructor starts the connection and the settings load in parallel, behind a progress dialog
 * that either the discovery callback or the settings reply dismisses. The connection callback
 * saves the GATT handle and starts service discovery. The discovery callback looks up the printer
 * characteristic, or finishes the hosting activity on failure. print only writes once that
 * characteristic is set, building the text from whatever printer settings are held at that moment.
 */
package com.dalmeria.inevent.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.EventService;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterHelperBLE {

    /**
     * Set by the connection callback on success; print writes through it.
     */
    private BluetoothGatt gatt;
    private EventPrinter eventPrinter;
    private Person user;
    private Event event;
    /**
     * Set once the settings reply arrives.
     */
    private boolean loadedEventPrinter = false;
    /**
     * Set when the discovery callback runs, whatever its status.
     */
    private boolean discoveredServices = false;
    private ProgressDialog progressDialog;
    /**
     * Stays null until discovery finds the printer characteristic, which keeps print from writing.
     */
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattCallback gattCallback;

    /**
     * Below API 18 nothing is set up, so characteristic stays null and print does nothing.
     */
    public PrinterHelperBLE(BluetoothDevice bluetoothDevice, Activity context) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {

            // The callback object must exist before connectGatt, which receives it.
            setupBluetoothGattCallbacks(context);
            // autoConnect is true, so the connection is made whenever the device becomes available
            // rather than failing at once.
            bluetoothDevice.connectGatt(context, true, gattCallback);

            GlobalContents globalContents = GlobalContents.getGlobalContents(context);

            user = globalContents.getAuthenticatedUser();
            this.event = globalContents.getCurrentEvent();

            // The dialog must be created before doLoadEventPrinter, which takes its context to
            // read and save settings.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.progress_please_wait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            doLoadEventPrinter();

        }
    }

    private String buildMessage(Person person) {

        // With no settings loaded yet, placeholder settings keep the getters below usable.
        if (this.eventPrinter == null) this.eventPrinter = EventPrinter.placeholder();

        try {

            String type = eventPrinter.getType();
            String align = eventPrinter.getAlign();
            String qrCode = String.valueOf(person.getPersonID());

            String title, subtitle, extra;

            // An unknown title field falls back to the name, while unknown subtitle and extra
            // fields fall back to the headline.
            if (eventPrinter.getTitleField().equals("name")) {
                title = person.getName();
            } else if (eventPrinter.getTitleField().equals("role")) {
                title = person.getRole();
            } else if (eventPrinter.getTitleField().equals("company")) {
                title = person.getCompany();
            } else if (eventPrinter.getTitleField().equals("headline")) {
                title = person.getHeadline();
            } else {
                title = person.getName();
            }

            if (eventPrinter.getSubtitleField().equals("name")) {
                subtitle = person.getName();
            } else if (eventPrinter.getSubtitleField().equals("role")) {
                subtitle = person.getRole();
            } else if (eventPrinter.getSubtitleField().equals("company")) {
                subtitle = person.getCompany();
            } else {
                subtitle = person.getHeadline();
            }

            if (eventPrinter.getExtraField().equals("name")) {
                extra = person.getName();
            } else if (eventPrinter.getExtraField().equals("role")) {
                extra = person.getRole();
            } else if (eventPrinter.getExtraField().equals("company")) {
                extra = person.getCompany();
            } else {
                extra = person.getHeadline();
            }

            // Blank values become "-" so none of the seven pipe-separated fields is empty.
            if (title == null || title.trim().equals("")) {
                title = "-";
            }

            if (subtitle == null || subtitle.trim().equals("")) {
                subtitle = "-";
            }

            if (extra == null || extra.trim().equals("")) {
                extra = "-";
            }

            // Shortening happens before the characters below are stripped, so the final text can
            // be shorter than these limits.
            title = reduce(title, 40);
            subtitle = reduce(subtitle, 50);
            extra = reduce(extra, 50);

            // The removed set includes '|', so person text cannot add extra fields to the message.
            title = title.replaceAll("[{}|'\"\\[\\]&*^%$#!:;\\/?\\\\(\\)]", "");
            subtitle = subtitle.replaceAll("[{}|'\"\\[\\]&*^%$#!:;\\/?\\\\(\\)]", "");
            extra = extra.replaceAll("[{}|'\"\\[\\]&*^%$#!:;\\/?\\\\(\\)]", "");

            // The hash is MD5 of the person ID followed by a fixed suffix; %032x zero-pads it to
            // 32 hex digits, so a digest starting with byte 0x0a keeps its leading "0".
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update((qrCode + "PRINTER_SALT_PLACEHOLDER").getBytes());
            String hash = String.format("%032x", new BigInteger(1, md5.digest()));
            // Field order is hash, type, align, person ID, title, subtitle, extra.
            return hash + "|" + type + "|" + align + "|" + qrCode + "|" + title + "|" + subtitle + "|" + extra;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Reached only when MD5 is unavailable.
        return null;

    }

    /**
     * Abbreviates words from the end toward the start until the text fits. For example "Ana Maria
     * Souza" with limit 11 becomes "Ana M. S"-style output without dots: "Ana Maria S" (11
     * characters). If every word is already one character and the text is still too long, the text
     * is cut to maxCharacters.
     */
    private String reduce(String text, int maxCharacters) {
        // Each pass shortens one word, so the loop ends once the text fits, or on the hard cut
        // below.
        while (text.length() > maxCharacters) {
            // The list from Arrays.asList is fixed-size but allows set and reverse, which is all
            // this loop uses.
            List<String> parts = Arrays.asList(text.split(" "));
            // Reversing makes the scan start at the last word. For example, "Maria Clara Souza"
            // (17 characters) with limit 9 becomes "Maria Clara S" (13), then "Maria C S" (9).
            Collections.reverse(parts);
            for (int i = 0; i < parts.size(); i++) {
                String part = parts.get(i);
                if (part.length() > 1) {
                    // Only the first long word from the end is cut per pass.
                    parts.set(i, part.substring(0, 1));
                    break;
                }
                // The scan reached the first word without finding one longer than one character,
                // so nothing can shrink further.
                if (i == parts.size() - 1) return text.substring(0, maxCharacters);
            }
            Collections.reverse(parts);
            text = TextUtils.join(" ", parts);
        }
        return text;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void print(Person person) {

        // Calls made before discovery succeeds are dropped without any notice.
        if (this.characteristic != null) {
            String message = buildMessage(person);
            Log.d("PH", message);
            this.characteristic.setValue(message);
            // Uses the handle saved by onConnectionStateChange.
            gatt.writeCharacteristic(this.characteristic);
        }

    }

    @SuppressLint("NewApi")
    private void setupBluetoothGattCallbacks(final Activity context) {

        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final android.bluetooth.BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                // On success the handle is kept for print. On any other status the connection is
                // closed, a toast is shown and the hosting activity is finished.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d("BLE", "start discover");
                    gatt.discoverServices();
                    PrinterHelperBLE.this.gatt = gatt;
                } else {
                    Log.d("BLE", "error discover");
                    gatt.disconnect();
                    gatt.close();
                    ToastHelper.make(R.string.snackbar_text_could_not_connect_to_printer, context);
                    context.finish();
                }
            }

            @Override
            public void onServicesDiscovered(android.bluetooth.BluetoothGatt gatt, int status) {

                Log.d("BLE", "onServicesDiscovered");
                discoveredServices = true;

                // Dismisses the dialog even if the settings reply has not arrived yet.
                if (progressDialog != null) progressDialog.dismiss();

                if (status == BluetoothGatt.GATT_SUCCESS) {

                    BluetoothGattService service = gatt.getService(BLE.PRINTER_SERVICE_UUID);
                    // A missing service is treated the same as a missing characteristic.
                    characteristic = service != null ? service.getCharacteristic(BLE.PRINTER_CHARACTERISTIC_UUID) : null;

                    if (characteristic == null) {
                        Log.d("BLE", "Connection failed!");
                        gatt.close();
                        ToastHelper.make(R.string.snackbar_text_could_not_connect_to_printer, context);
                        context.finish();
                    }

                } else {
                    Log.d("BLE", "onServicesDiscovered error");
                    gatt.close();
                    ToastHelper.make(R.string.snackbar_text_could_not_connect_to_printer, context);
                    context.finish();
                }
            }
        };
    }

    private void doLoadEventPrinter() {
        // Registration comes before the post so the reply cannot arrive unheard.
        EventBusHelper.register(EventBus.getDefault(), this);
        // The locally stored copy is used until the reply replaces it, so a message can be built
        // before the reply arrives.
        eventPrinter = EventPrinter.fromBD(progressDialog.getContext());
        EventBus.getDefault().post(new EventService.LoadEventPrinter(user, event));
    }

    /**
     * Delivered on the main thread, which the dialog dismissal needs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadEventPrinter(EventService.EventPrinterLoaded event) {
        loadedEventPrinter = true;
        // The one reply this helper waits for has come.
        EventBusHelper.unregister(EventBus.getDefault(), this);

        // An empty body replaces even the locally loaded copy with placeholder settings.
        if (event.response.body() == null) {
            eventPrinter = EventPrinter.placeholder();
        } else {
            eventPrinter = event.response.body();
            // Saved so the next helper's local read finds these settings.
            eventPrinter.saveToBD(progressDialog.getContext());
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

    }

}
