/*
 * Decides whether the signed-in user's device should publish a Bluetooth check-in, and publishes
 * it by renaming the local adapter to the person ID and opening an insecure RFCOMM service record
 * under an event-derived UUID. A lazily created singleton keeps the default adapter in a static
 * field, which getInstance refreshes and dispose clears. isElegibleToPublishCheckIn caches the
 * GlobalContents that startPublishing and makeUUID read later, so it must run before them. The
 * UUID is a fixed prefix followed by the current event ID, zero-padded to twelve digits.
 */
package com.dalmeria.inevent.helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tool;

import java.io.IOException;
import java.util.UUID;

public class BTCheckInHelper {

    private static BTCheckInHelper instance;
    private static BluetoothAdapter bluetoothAdapter;

    private AcceptThread acceptThread;
    private GlobalContents globalContents;

    public static BTCheckInHelper getInstance() {
        if (instance == null) {
            instance = new BTCheckInHelper();
        }
        // Reassigned on every call, even when the instance already exists. getDefaultAdapter
        // yields null on hardware without Bluetooth, and the eligibility check reads that null as
        // incompatible.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return instance;
    }

    /**
     * Closes the accept thread's server socket if there is one, then clears both statics so the
     * next getInstance builds a fresh helper. The finally block drops the thread reference even if
     * cancel throws.
     */
    public void dispose() {
        try {
            if (acceptThread != null) {
                acceptThread.cancel();
            }
        }

        finally {
            acceptThread = null;
        }

        bluetoothAdapter = null;
        instance = null;
    }

    /**
     * True only when a Tool exists with proximity enabled, an adapter exists, an event is current,
     * a user is signed in, and that user is neither an admin nor already marked present. It also
     * stores globalContents for the publishing methods.
     */
    public boolean isElegibleToPublishCheckIn(Context context) {
        Tool tool = GlobalContents.getTool(context);
        if (tool != null) {
            boolean isAllowedForProximityCheckIn = tool.isProximity();
            boolean isCompatibleWithBLE = bluetoothAdapter != null;

            globalContents = GlobalContents.getGlobalContents(context);
            boolean isHappeningEvent = globalContents.getCurrentEvent() != null;
            Person loggedUser = globalContents.getAuthenticatedUser();
            boolean loggedUserExists = loggedUser != null;
            boolean isEventOn = isHappeningEvent && loggedUserExists;
            // Returns here, before loggedUser is dereferenced below, when there is no current
            // event or no signed-in user.
            if (!isEventOn) {
                return false;
            }

            boolean belongsCategoryThatPublishesCheckIn = !loggedUser.isAdmin();

            boolean hasAlreadyBeenCheckedIn = loggedUser.isPresent();

            boolean eligible = isAllowedForProximityCheckIn
                    && isCompatibleWithBLE && belongsCategoryThatPublishesCheckIn
                    && !hasAlreadyBeenCheckedIn;

            return eligible;
        }

        return false;
    }

    public boolean canStartPublish() {
        return false;
    }

    public void startPublishing() {

        // Reads the globalContents field set by isElegibleToPublishCheckIn, so that method must
        // have been called first.
        Person loggedUser = globalContents.getAuthenticatedUser();
        boolean loggedUserExists = loggedUser != null;

        if (loggedUserExists) {
            try {
                // The device name carries the person ID
                bluetoothAdapter.setName(String.valueOf(loggedUser.getPersonID()));

                // Listens with the person ID as the service name and the UUID from makeUUID. An
                // IOException is only printed.
                bluetoothAdapter.
                        listenUsingInsecureRfcommWithServiceRecord(
                                String.valueOf(loggedUser.getPersonID())
                                , UUID.fromString(makeUUID())
                        );

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty string when no event is current. Padding works by reversing, appending
     * zeros and reversing back. For event ID 345, "345" becomes "543", then nine zeros are
     * appended to give "543000000000", and the second reverse gives "000000000345", which follows
     * the prefix. IDs of twelve or more digits get no zeros because the loop does not run.
     */
    private String makeUUID() {
        String uuidPadded = "";
        Event event = globalContents.getCurrentEvent();
        boolean eventExists = event != null;
        if (eventExists) {
            // uuid = 68BDA01F-6094-46C6-8339-[eventID left-padded with zeros to 12 digits]
            final String uuidPrefix = "68BDA01F-6094-46C6-8339-";
            String eventIDAsString = String.valueOf(event.getEventID());
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(eventIDAsString);
            stringBuilder.reverse();

            int filledPositions = eventIDAsString.length();
            int emptyPositionsToBeFilled = 12 - filledPositions;

            int currentPosition = emptyPositionsToBeFilled;
            while (currentPosition > 0) {
                stringBuilder.append("0");
                currentPosition--;
            }

            stringBuilder.reverse();

            uuidPadded = uuidPrefix + stringBuilder.toString();
        }

        return uuidPadded;
    }

    /**
     * Repeats the adapter rename and socket opening of startPublishing in its constructor, and its
     * run method waits for one incoming connection.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;

        public AcceptThread(Person loggedUser) {

            BluetoothServerSocket tmp = null;

            try {
                // The device name carries the person ID
                bluetoothAdapter.setName(String.valueOf(loggedUser.getPersonID()));

                tmp = bluetoothAdapter.
                        listenUsingInsecureRfcommWithServiceRecord(
                                String.valueOf(loggedUser.getPersonID())
                                , UUID.fromString(makeUUID()));
            } catch (IOException e) { }
            // Stays null if opening the socket threw, because that exception is swallowed.
            mmServerSocket = tmp;
        }

        public void run() {
            BluetoothSocket socket = null;


            while (true) {
                try {
                    // accept blocks until a client connects. Any IOException ends the loop,
                    // including the one raised when cancel closes the socket from another thread.
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    break;
                }

                if (socket != null) {
                    try {
                        // The server socket is closed after the first connection, so only one
                        // client is ever accepted.
                        mmServerSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        /**
         * Closing from another thread unblocks accept in run. Errors from close are ignored.
         */
        public void cancel() {
            try {
                mmServerSocket.close();
            } catch (IOException e) { }
        }

    }
}
