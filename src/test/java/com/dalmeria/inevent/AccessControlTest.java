/*
 * Robolectric tests for the access-control side of the app: the organiser's tool menu, scanning
 * codes to check people in and out, presence lists, the statistics and sync screens, proximity
 * check-in and choosing a badge printer. Each test signs in a person by ID and enters event 1
 * through AppTestCase helpers, then drives activities built with Robolectric. It waits for
 * asynchronous results with waitFor or awaitEvent, and reads and edits the stub API's data through
 * record(). The scanner view runs under ShadowZBarScannerView, and scan() hands codes straight to
 * the activity's scanner helper.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.BTCheckInHelper;
import com.dalmeria.inevent.helper.PresenceFor;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;

import java.util.Collections;

import me.dm7.barcodescanner.zbar.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Listing the barcode scanner package as instrumented lets Robolectric apply ShadowZBarScannerView
 * to that library's classes.
 */
@Config(shadows = ShadowZBarScannerView.class, instrumentedPackages = "me.dm7.barcodescanner.zbar")
public class AccessControlTest extends AppTestCase {

    /**
     * Kept in a field so a test can read the menu activity after openMenu returns, and can pause,
     * stop and destroy it before opening another.
     */
    private ActivityController<AccessControllerActivity> controller;

    /**
     * Signs in, enters event 1 and loads its tool before building the menu with the given type
     * extra.
     */
    private RecyclerView openMenu(int personID, AccessControllerActivity.TYPE type) throws Exception {
        signIn(personID);
        enterEvent(1);
        loadEventTool(1);
        controller = Robolectric.buildActivity(AccessControllerActivity.class, new Intent().putExtra("type", type)).setup();
        RecyclerView rows = controller.get().findViewById(R.id.recyclerView);
        // The rows fill asynchronously, so the method returns only once the adapter exists and
        // holds at least one item.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        return rows;
    }

    /** The row with the title; a section header that shares it comes before its row. */
    private static int rowTitled(RecyclerView rows, String title) {
        // The loop never breaks, so the last match wins. When nothing matches, -1 is returned,
        // which the badge-print check below relies on.
        int found = -1;
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            found = text(row(rows, i), R.id.title).equals(title) ? i : found;
        }
        return found;
    }

    @Test
    public void aCheckInControllerChoosingTheEventGetsTheAccessControlMenuOfItsTool() throws Exception {
        signIn(4);
        // Person 4 opens the first event from the event list, and that click must start
        // AccessControllerActivity.
        MainActivity events = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = events.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        row(list, 0).performClick();
        waitFor(() -> shadowOf(events).peekNextStartedActivity() != null);
        Intent opened = shadowOf(events).getNextStartedActivity();
        assertEquals(AccessControllerActivity.class.getName(), opened.getComponent().getClassName());

        // Robolectric only records started intents, so the menu is built by hand from the recorded
        // one.
        controller = Robolectric.buildActivity(AccessControllerActivity.class, opened).setup();
        RecyclerView rows = controller.get().findViewById(R.id.recyclerView);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        // The same 15 rows that the accessControl menu in the next test counts.
        assertEquals(15, rows.getAdapter().getItemCount());
        row(rows, rowTitled(rows, app().getString(R.string.qrcode_title_check_in_activity))).performClick();
        // Choosing the check-in activity row must put a ScheduleFragment in the container.
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof com.dalmeria.inevent.fragment.ScheduleFragment);
    }

    @Test
    public void theMenuOffersTheRowsOfItsTypeAndFlagsOnceAndReloadsTheEvent() throws Exception {
        // The entered event is kept so the wait below can tell, by identity, that opening the menu
        // replaced the current event object.
        Event entered = enterEventAndKeep();
        RecyclerView rows = openMenu(4, AccessControllerActivity.TYPE.accessControl);
        // event and activity scans (3 + 3), NFC (2), statistics (2), offline sync (2), others (3)
        assertEquals(15, rows.getAdapter().getItemCount());
        // The badge-print row appears in the checkIn menu but not in this one.
        assertEquals(-1, rowTitled(rows, app().getString(R.string.qrcode_title_badge_print)));
        waitFor(() -> GlobalContents.getGlobalContents(app()).getCurrentEvent() != entered);

        // After a recreate, the menu must again show the same 15 rows.
        controller.get().recreate();
        RecyclerView again = controller.get().findViewById(R.id.recyclerView);
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getItemCount() > 0);
        assertEquals(15, again.getAdapter().getItemCount());

        // Both flags are switched off in the stub's tools record for event 1. The next openMenu
        // loads the tool again, and the checkIn menu it builds has 9 rows.
        record("tools", "eventID", 1).addProperty("accessControl", "0");
        record("tools", "eventID", 1).addProperty("nfc", "0");
        // The first menu is torn down before the controller field is replaced by the next one.
        controller.pause().stop().destroy();
        RecyclerView checkIn = openMenu(4, AccessControllerActivity.TYPE.checkIn);
        // badge print (2), statistics (2), offline sync (2), others (3)
        assertEquals(9, checkIn.getAdapter().getItemCount());
    }

    private static Event enterEventAndKeep() throws Exception {
        signIn(4);
        return enterEvent(1);
    }

    /**
     * Event-wide scan types are given activity ID 0.
     */
    private ScannerActivity scanner(QrCodeScannerHelper.TYPE type, int lectureID) {
        return Robolectric.buildActivity(ScannerActivity.class, new Intent().putExtra("type", type).putExtra("lectureID", lectureID)).setup().get();
    }

    /**
     * A zbar Result carrying the code goes straight to the activity's scanner helper, with no
     * camera involved.
     */
    private static void scan(ScannerActivity scanner, String code) {
        Result result = new Result();
        result.setContents(code);
        scanner.qrCodeScannerHelper.handleResult(result);
    }

    @Test
    public void aScannedCodeIsLookedUpByIdQrCodeOrEventbriteCodeAndChecksThePersonInAndOut() throws Exception {
        signIn(4);
        enterEvent(1);
        // Only person 2 is stored on the device. The log check below shows QR-3 was sent to the
        // server as qrCode, and it still resolves to Carla Mendes.
        new com.dalmeria.inevent.content.Person(record("persons", "personID", 2)).saveToBD(app());
        ScannerActivity checkIn = scanner(QrCodeScannerHelper.TYPE.CHECK_IN_EVENT, 0);

        scan(checkIn, "QR-3");
        waitFor(() -> text(checkIn, R.id.textResult).equals("Carla Mendes: " + app().getString(R.string.checked_in)));
        assertTrue(api.log.toString().contains("key=[qrCode], value=[QR-3]"));

        // EB-2 resolves to Bruno Lima, person 2, and sets present to 1 on his enrollment in the
        // stub.
        scan(checkIn, "EB-2");
        waitFor(() -> text(checkIn, R.id.textResult).equals("Bruno Lima: " + app().getString(R.string.checked_in)));
        assertEquals("1", record("enrollments", "personID", 2).get("present").getAsString());

        ScannerActivity checkOut = scanner(QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT, 0);
        // A bare number is looked up as a person ID. 2 is Bruno Lima, and checking him out sets
        // present back to 0.
        scan(checkOut, "2");
        waitFor(() -> text(checkOut, R.id.textResult).equals("Bruno Lima: " + app().getString(R.string.checked_out)));
        assertEquals("0", record("enrollments", "personID", 2).get("present").getAsString());

        // An unknown code shows the invalid-code text instead of a name.
        scan(checkOut, "QR-404");
        waitFor(() -> text(checkOut, R.id.textResult).equals(app().getString(R.string.text_invalid_qr_code)));
    }

    @Test
    public void aCodeScannedForAnActivityChecksInThere() throws Exception {
        signIn(4);
        enterEvent(1);
        // Activity 11 from the stub data becomes the current lecture before the scanner opens for
        // it.
        GlobalContents.getGlobalContents(app()).setCurrentLecture(new Lecture(record("activities", "activityID", 11)));
        ScannerActivity checkIn = scanner(QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY, 11);

        scan(checkIn, "QR-2");
        waitFor(() -> text(checkIn, R.id.textResult).equals("Bruno Lima: " + app().getString(R.string.checked_in)));
        // The activity enrollment for activity 11 is marked present.
        assertEquals("1", record("activityEnrollments", "activityID", 11).get("present").getAsString());
    }

    @Test
    public void theScannerTakesOnlyTheRepliesToItsOwnScan() throws Exception {
        com.dalmeria.inevent.content.Person user = signIn(4);
        Event event = enterEvent(1);
        ActivityController<ScannerActivity> shown = Robolectric.buildActivity(ScannerActivity.class,
                new Intent().putExtra("type", QrCodeScannerHelper.TYPE.CHECK_IN_EVENT)).setup();
        ScannerActivity scanner = shown.get();

        // the signed-in user refreshed: no scan
        posted.clear();
        // posted is cleared so awaitEvent waits for a fresh PersonEvent. This one comes from
        // refreshing the signed-in user, not from a scan, so the result text must stay empty.
        org.greenrobot.eventbus.EventBus.getDefault().post(new com.dalmeria.inevent.service.PersonService.RefreshAuthenticatedEventPersonEvent(user, event, app()));
        awaitEvent(com.dalmeria.inevent.service.PersonService.PersonEvent.class);
        assertEquals("", text(scanner, R.id.textResult));

        // A real scan afterwards still updates the text.
        scan(scanner, "QR-2");
        waitFor(() -> text(scanner, R.id.textResult).equals("Bruno Lima: " + app().getString(R.string.checked_in)));

        // the presence list on top checks Carla out
        shown.pause();
        // While the scanner is paused, a check-out of person 3 goes through the service and must
        // succeed. After resume the text must still show Bruno's check-in.
        posted.clear();
        org.greenrobot.eventbus.EventBus.getDefault().post(new com.dalmeria.inevent.service.CheckInOutService.CheckOutAtEventEvent(user.getTokenID(), 1, 3, "1767300000"));
        awaitEvent(com.dalmeria.inevent.service.CheckInOutService.CheckInOutSuccessEvent.class);
        shown.resume();
        assertEquals("Bruno Lima: " + app().getString(R.string.checked_in), text(scanner, R.id.textResult));
    }

    @Test
    public void thePresenceListSearchesAndTogglesAPersonAfterConfirmation() throws Exception {
        signIn(4);
        enterEvent(1);
        ScannerActivity scanner = scanner(QrCodeScannerHelper.TYPE.CHECK_IN_EVENT, 0);
        // The presence menu item starts an AccessControllerActivity for the event's presence list.
        shadowOf(scanner).clickMenuItem(R.id.action_presence);
        Intent presence = shadowOf(scanner).getNextStartedActivity();
        assertEquals(PresenceFor.EVENT, presence.getSerializableExtra("presenceFor"));
        AccessControllerActivity list = Robolectric.buildActivity(AccessControllerActivity.class, presence).setup().get();
        RecyclerView people = list.findViewById(R.id.recyclerView);
        // Event 1's presence list has four people in the stub data.
        waitFor(() -> people.getAdapter() != null && people.getAdapter().getItemCount() == 4);
        int carla = -1;
        // Row order is not assumed; Carla's index is found by name.
        for (int i = 0; i < 4; i++) {
            carla = text(row(people, i), R.id.name).equals("Carla Mendes") ? i : carla;
        }

        row(people, carla).findViewById(R.id.toggle).performClick();
        // Carla starts present, so the toggle's confirmation offers a check-out. Confirming it
        // sets her enrollment's present to 0.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString().contains("check-out Carla Mendes"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> record("enrollments", "personID", 3).get("present").getAsString().equals("0"));

    }

    @Test
    public void anActivitysPresenceListIsKeptForWhenTheServerCannotBeReached() throws Exception {
        signIn(4);
        enterEvent(1);
        GlobalContents.getGlobalContents(app()).setCurrentLecture(new Lecture(record("activities", "activityID", 10)));
        // the event's people, as the people pre-cache keeps them on the device
        for (int personID = 1; personID <= 5; personID++) {
            new com.dalmeria.inevent.content.Person(record("persons", "personID", personID)).saveToBD(app());
        }
        Intent presence = new Intent().putExtra("presenceFor", PresenceFor.LECTURE).putExtra("type", AccessControllerActivity.TYPE.accessControl);
        AccessControllerActivity list = Robolectric.buildActivity(AccessControllerActivity.class, presence).setup().get();
        RecyclerView people = list.findViewById(R.id.recyclerView);
        // Activity 10 lists three people, and the second wait checks that the three are also
        // written to the local enrollment table.
        waitFor(() -> people.getAdapter() != null && people.getAdapter().getItemCount() == 3);
        waitFor(() -> com.dalmeria.inevent.content.ContentHelper.getDbHelper(app()).getEnrollmentDao().countOf() == 3);

        // The port is kept so the stub can restart on the same address the app's client was built
        // with.
        int port = java.net.URI.create(api.baseUrl()).getPort();
        // With the server stopped, a refresh must post the load error and still show the three
        // kept rows.
        api.stop();
        try {
            ((com.dalmeria.inevent.fragment.PresenceFragment) list.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
            awaitEvent(com.dalmeria.inevent.service.LectureService.LoadActivityPersonFindEventError.class);
            waitFor(() -> people.getAdapter().getItemCount() == 3);
        } finally {
            // Restarted in finally, so the server comes back whether or not the checks pass.
            api = new com.dalmeria.inevent.stub.ApiServer().start(port);
        }
    }

    @Test
    public void statisticsPendingRequestsNfcSyncLeavingAndSigningOutAreReachedFromTheMenu() throws Exception {
        RecyclerView rows = openMenu(4, AccessControllerActivity.TYPE.accessControl);
        AccessControllerActivity menu = controller.get();

        row(rows, rowTitled(rows, app().getString(R.string.qrcode_title_event_statistics))).performClick();
        // Each menu row is checked through the intent Robolectric recorded for it. Statistics is
        // built from that intent and must fill its list.
        Intent shown = shadowOf(menu).getNextStartedActivity();
        assertEquals(EventStatisticsActivity.class.getName(), shown.getComponent().getClassName());
        android.app.Activity statistics = Robolectric.buildActivity(EventStatisticsActivity.class, shown).setup().get();
        RecyclerView figures = statistics.findViewById(R.id.recyclerView);
        waitFor(() -> figures.getAdapter().getItemCount() > 0);

        // Every row is clicked on the same menu activity, one after another.
        row(rows, rowTitled(rows, app().getString(R.string.offline_sync_action))).performClick();
        assertEquals(PendingRequestsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        row(rows, rowTitled(rows, app().getString(R.string.nfc_sync_action))).performClick();
        android.app.Activity nfc = Robolectric.buildActivity(NfcSyncActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        nfc.findViewById(R.id.buttonSync).performClick();
        // Syncing must report four synced entries through the plural string.
        waitFor(() -> text(nfc, R.id.textStatus).equals(nfc.getResources().getQuantityString(R.plurals.nfc_synced, 4, 4)));

        // The searchEvents row leaves the event: the menu finishes and the current event is
        // cleared.
        row(rows, rowTitled(rows, app().getString(R.string.searchEvents))).performClick();
        assertTrue(menu.isFinishing());
        assertNull(GlobalContents.getGlobalContents(app()).getCurrentEvent());

        // Signing out finishes asynchronously, hence the wait for the authenticated user to become
        // null.
        row(rows, rowTitled(rows, app().getString(R.string.signOut))).performClick();
        waitFor(() -> GlobalContents.getGlobalContents(app()).getAuthenticatedUser() == null);
    }

    @Test
    public void anAttendeeNotYetPresentPublishesAProximityCheckIn() throws Exception {
        // Person 2 must be eligible to publish a proximity check-in. Publishing then sets the
        // Bluetooth adapter name to the person ID.
        signIn(2);
        enterEvent(1);
        loadEventTool(1);
        BTCheckInHelper helper = BTCheckInHelper.getInstance();
        assertTrue(helper.isElegibleToPublishCheckIn(app()));
        helper.startPublishing();
        assertEquals("2", BluetoothAdapter.getDefaultAdapter().getName());
        helper.dispose();

        // Signed in as person 1 for the same event, isElegibleToPublishCheckIn must return false.
        signIn(1);
        enterEvent(1);
        assertFalse(BTCheckInHelper.getInstance().isElegibleToPublishCheckIn(app()));
    }

    @Test
    public void choosingAPairedPrinterOpensTheKiosk() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // One bonded device is registered on the shadowed adapter, so the printer dialog must list
        // exactly one entry.
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        // Badge printing is offered in the checkIn menu, so that type is opened here.
        RecyclerView rows = openMenu(4, AccessControllerActivity.TYPE.checkIn);

        row(rows, rowTitled(rows, app().getString(R.string.qrcode_title_badge_print))).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView printers = dialog.findViewById(R.id.listView);
        assertEquals(1, printers.getAdapter().getCount());
        // After the positive button the dialog's list must still hold its one device, which is
        // then clicked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, printers.getAdapter().getCount());

        shadowOf(printers).performItemClick(0);
        Intent kiosk = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PrinterActivity.class.getName(), kiosk.getComponent().getClassName());
        // The chosen BluetoothDevice reaches PrinterActivity as the device extra.
        assertEquals(printer, kiosk.getParcelableExtra("device"));
    }
}
