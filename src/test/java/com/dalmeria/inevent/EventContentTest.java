/*
 * Checks the event's content screens against the test API server: materials with tag filters,
 * paging and an offline state, a lecture's uploaded material, lodging loaded over another event's
 * cache, the itinerary, voucher cards, file downloads and the news list. openMoreTab signs a
 * person in, enters event 1, opens the event screen and switches to a tab. It returns that tab's
 * fragment once its view exists, and keeps the activity controller for menu clicks, results and
 * lifecycle steps. The offline tests stop the server and then start a new one on the same port,
 * because the app keeps using the URL set at class start.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.dalmeria.inevent.adapter.VoucherAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.fragment.ItineraryFragment;
import com.dalmeria.inevent.fragment.LodgingRoomsFragment;
import com.dalmeria.inevent.fragment.MaterialsFragment;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.service.FileService;
import com.dalmeria.inevent.service.NotificationService;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class EventContentTest extends AppTestCase {

    /**
     * Assigned by openMoreTab and by the offline lodging test. Each test that reads it sets it
     * first.
     */
    private ActivityController<EventActivity> controller;

    /** The event screen of person in event 1, on the tab that the MORE list offers at that row. */
    private <T extends Fragment> T openMoreTab(int personID, Class<T> screen, int tabID) throws Exception {
        signIn(personID);
        enterEvent(1);
        controller = Robolectric.buildActivity(EventActivity.class).setup();
        EventActivity activity = controller.get();
        // The bar holds more than one item only once the event's tabs have loaded, and showTab
        // needs them.
        waitFor(() -> ((android.support.design.widget.BottomNavigationView) activity.findViewById(R.id.bottomBar)).getMenu().size() > 1);
        // The menu id is mapped to its tab type, which is what showTab takes.
        activity.showTab(com.dalmeria.inevent.content.Tab.Type.findTypeByTabId(tabID));
        // The wait also requires the fragment's view, because callers look up views in it right
        // away.
        waitFor(() -> screen.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.container))
                && activity.getSupportFragmentManager().findFragmentById(R.id.container).getView() != null);
        return screen.cast(activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    @Test
    public void theEventsMaterialsAreFilteredByTagAndOpenedAndTracked() throws Exception {
        MaterialsFragment materials = openMoreTab(2, MaterialsFragment.class, R.id.tab_material);
        ListView list = materials.getView().findViewById(R.id.listView);
        // Event 1 has two materials on the server.
        waitFor(() -> list.getAdapter().getCount() == 2);

        // The filter menu item opens a dialog that lists the event's two tags.
        shadowOf(controller.get()).clickMenuItem(R.id.item_filter);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView tags = dialog.findViewById(R.id.list);
        assertEquals(2, tags.getAdapter().getCount());
        // Checking the tag at index 1 narrows the list to the one material carrying it.
        tags.setItemChecked(1, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Summit guide", ((com.dalmeria.inevent.content.Material) list.getAdapter().getItem(0)).getName());

        shadowOf(controller.get()).clickMenuItem(R.id.item_filter);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ListView) dialog.findViewById(R.id.list)).setItemChecked(0, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);

        // The download button of the second row starts a view intent on the material's URL.
        list.getAdapter().getView(1, null, list).findViewById(R.id.buttonDownload).performClick();
        assertEquals("https://files.example/map.png", shadowOf(controller.get()).getNextStartedActivity().getDataString());
        // The tracking record is checked only after the activity is paused.
        controller.pause();
        waitFor(() -> api.records("tracking").toString().contains("action/material/download"));
    }

    @Test
    public void materialsComeInPagesOfTwentyAndShowWhenTheServerCannotBeReached() throws Exception {
        // 25 extra materials plus the 2 seeded ones make 27 for event 1.
        for (int i = 0; i < 25; i++) {
            JsonObject material = new JsonObject();
            material.addProperty("materialID", 100 + i);
            material.addProperty("eventID", 1);
            material.addProperty("name", "Handout " + i);
            material.addProperty("type", "pdf");
            material.addProperty("url", "https://files.example/" + i + ".pdf");
            api.records("materials").add(material);
        }
        MaterialsFragment materials = openMoreTab(2, MaterialsFragment.class, R.id.tab_material);
        ListView list = materials.getView().findViewById(R.id.listView);
        // The first request returns only 20 of the 27.
        waitFor(() -> list.getAdapter().getCount() == 20);

        // A 300 px high list shows only a few rows, so reaching row 19 needs a scroll.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 300);
        list.setSelection(19);
        // The second layout applies the selection and brings the last row into view, which loads
        // the next page: 20 + 7 = 27.
        list.layout(0, 0, 1000, 300);
        waitFor(() -> list.getAdapter().getCount() == 27);

        // With the server down, a refresh shows the no-network view instead of the list.
        api.stop();
        materials.onRefresh();
        waitFor(() -> materials.getView().findViewById(R.id.noNetwork).getVisibility() == View.VISIBLE);
        // The port is read from the URL property set at class start, so the new server is
        // reachable where the app already points.
        api = new com.dalmeria.inevent.stub.ApiServer().start(java.net.URI.create(System.getProperty("inevent.api.url")).getPort());
    }

    @Test
    public void aLecturesMaterialsTakeAnUploadedFile() throws Exception {
        // Person 1's schedule shows three lectures, and the first is activity 10.
        ScheduleFragment schedule = openMoreTab(1, ScheduleFragment.class, R.id.tab_schedule);
        RecyclerView lectures = schedule.getView().findViewById(R.id.recyclerView);
        waitFor(() -> lectures.getAdapter().getItemCount() == 3);
        // Tapping a row opens a popup menu, and its materials item starts MaterialsActivity for
        // that lecture.
        row(lectures, 0).performClick();
        clickPopupItem(R.id.action_materials);

        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        ActivityController<MaterialsActivity> screen = Robolectric.buildActivity(MaterialsActivity.class, opened).setup();
        MaterialsActivity activity = screen.get();
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Keynote slides", ((com.dalmeria.inevent.content.Material) list.getAdapter().getItem(0)).getName());

        shadowOf(activity).clickMenuItem(R.id.action_file_upload);
        // The upload menu item starts a content picker for a result.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // A file is written in the app's files dir and returned as a file URI, as a picker would
        // return it.
        File file = new File(app().getFilesDir(), "agenda.pdf");
        Files.write(file.toPath(), "%PDF-1.4 agenda".getBytes());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        waitFor(() -> list.getAdapter().getCount() == 2);
        // The new material's name and type come from the file name "agenda.pdf", and it is tied to
        // the lecture's activity 10.
        JsonObject created = record("materials", "materialID", 4);
        assertEquals("agenda.pdf", created.get("name").getAsString());
        assertEquals("pdf", created.get("type").getAsString());
        assertEquals(10, created.get("activityID").getAsInt());
    }

    /** A room of event 2 in the cache, and the lodging list just loaded, so the next load is from the cache. */
    private static void cacheLodgingOfAnotherEvent() {
        // Marks the lodging list as just loaded, so the next load is taken from the cache.
        UpdateManager.shouldUpdate("lodging", app());
        JsonObject elsewhere = new JsonObject();
        elsewhere.addProperty("lodgingID", 90);
        elsewhere.addProperty("eventID", 2);
        elsewhere.addProperty("name", "Old room");
        // The cached room belongs to event 2, so the cache holds nothing for event 1.
        new Lodging(elsewhere).saveToBD(app());
    }

    @Test
    public void lodgingCachedForAnotherEventIsRefreshedAndEnrollingInARoomClosesTheList() throws Exception {
        cacheLodgingOfAnotherEvent();

        LodgingRoomsFragment rooms = openMoreTab(2, LodgingRoomsFragment.class, R.id.tab_lodging);
        RecyclerView list = rooms.getView().findViewById(R.id.recyclerView);
        // Both of event 1's rooms show despite the fresh cache, so the list was loaded again.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Room 101", text(row(list, 0), R.id.name));

        row(list, 0).performClick();
        // Tapping a room opens it for a result. The same intent is used to build the room screen.
        ShadowActivity.IntentForResult room = shadowOf(controller.get()).getNextStartedActivityForResult();
        ActivityController<LodgingInnerActivity> inner = Robolectric.buildActivity(LodgingInnerActivity.class, room.intent).setup();
        inner.get().findViewById(R.id.buttonEnroll).performClick();
        waitFor(() -> inner.get().isFinishing());
        // The server now holds an enrollment of person 2 in room 50.
        assertTrue(api.records("lodgingPersons").toString().contains("\"lodgingID\":50,\"personID\":2"));

        // An OK result from the room screen closes the event screen as well.
        shadowOf(controller.get()).receiveResult(room.intent, Activity.RESULT_OK, null);
        assertTrue(controller.get().isFinishing());
    }

    private static long postedOf(Class<?> type) {
        // Streaming a synchronized list is not guarded by the list itself, so the count holds its
        // lock, as find does.
        synchronized (posted) {
            return posted.stream().filter(type::isInstance).count();
        }
    }

    @Test
    public void lodgingCachedForAnotherEventIsAskedForOnceMoreOfflineAndNoMore() throws Exception {
        cacheLodgingOfAnotherEvent();
        signIn(2);
        enterEvent(1);
        controller = Robolectric.buildActivity(EventActivity.class).setup();
        EventActivity activity = controller.get();
        waitFor(() -> ((android.support.design.widget.BottomNavigationView) activity.findViewById(R.id.bottomBar)).getMenu().size() > 1);

        // The port is kept so the finally block can restart the server where the app expects it.
        int port = java.net.URI.create(api.baseUrl()).getPort();
        api.stop();
        try {
            posted.clear();
            activity.showTab(com.dalmeria.inevent.content.Tab.Type.LODGING);
            // Opening the lodging tab while offline leads to at least two error events.
            waitFor(() -> postedOf(com.dalmeria.inevent.service.LodgingService.LodgingErrorEvent.class) >= 2);
            long later = System.currentTimeMillis() + 1000;
            // A further second passes so that any more requests would show up in the count.
            waitFor(() -> System.currentTimeMillis() > later);
            // Exactly two list requests are posted, and none follow after the extra second.
            assertEquals(2, postedOf(com.dalmeria.inevent.service.LodgingService.LodgingListEvent.class));
        } finally {
            // Runs even when an assertion fails, so later tests still find a server.
            api = new com.dalmeria.inevent.stub.ApiServer().start(port);
        }
    }

    @Test
    public void theItineraryShowsThePersonsMessageOrTheEmptyPlaceholder() throws Exception {
        // Person 1 has an itinerary message, and person 2 has none.
        ItineraryFragment withMessage = openMoreTab(1, ItineraryFragment.class, R.id.tab_itinerary);
        assertEquals("Flight LA 3000 on day one, 8:00.", text(withMessage.getView(), R.id.itinerary));
        assertEquals(View.GONE, withMessage.getView().findViewById(R.id.layoutNoContent).getVisibility());

        // The first event screen is torn down before a second is opened for the other person.
        controller.pause().stop().destroy();
        ItineraryFragment empty = openMoreTab(2, ItineraryFragment.class, R.id.tab_itinerary);
        assertEquals(View.VISIBLE, empty.getView().findViewById(R.id.layoutNoContent).getVisibility());
    }

    @Test
    public void voucherCardsShowEachKindAndHideTheTicketRowsLeftEmpty() throws Exception {
        signIn(2);
        Event event = enterEvent(1);
        // A bare activity hosts the list, so the cards are inflated without the event screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView cards = new RecyclerView(host);
        cards.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(host));
        host.setContentView(cards);
        VoucherAdapter adapter = new VoucherAdapter(GlobalContents.getGlobalContents(host));
        cards.setAdapter(adapter);

        VoucherAdapter.FlightData flight = new VoucherAdapter.FlightData();
        flight.type = VoucherAdapter.TYPE.FLIGHT;
        flight.airportBegin = "GRU";
        flight.airportEnd = "GIG";
        // The flight's time is in seconds. The test expects it to show as 00:00.
        flight.dateBegin = 1784505600L;
        flight.number = "LA 3000";
        VoucherAdapter.HotelData hotel = new VoucherAdapter.HotelData();
        hotel.type = VoucherAdapter.TYPE.HOTEL;
        hotel.name = "Hotel Paulista";
        // An empty address hides the whole address row.
        hotel.address = "";
        VoucherAdapter.TicketData ticket = new VoucherAdapter.TicketData();
        ticket.type = VoucherAdapter.TYPE.TICKET;
        ticket.event = event;
        ticket.qrCode = "QR-2";
        // An empty ticket name hides the ticket row while the entrance row stays.
        ticket.ticketName = "";
        ticket.ticketEntrance = "Gate B";
        ticket.personName = "Bruno Lima";
        VoucherAdapter.NoteData note = new VoucherAdapter.NoteData();
        note.type = VoucherAdapter.TYPE.NOTES;
        note.note = "Bring your badge";
        // a ticket that names no entrance, as the server may leave it out
        VoucherAdapter.TicketData anyGate = new VoucherAdapter.TicketData();
        anyGate.type = VoucherAdapter.TYPE.TICKET;
        anyGate.event = event;
        anyGate.qrCode = "QR-2";
        anyGate.ticketName = "Day pass";
        anyGate.personName = "Bruno Lima";
        // The list order fixes the card positions 0 to 4 that the checks below read.
        adapter.setDataList(java.util.Arrays.asList(flight, hotel, ticket, note, anyGate));

        assertEquals("GRU", text(row(cards, 0), R.id.flightDepartureAirportCode));
        assertEquals("00:00", text(row(cards, 0), R.id.flightDepartureTime));
        assertEquals("Hotel Paulista", text(row(cards, 1), R.id.hotelName));
        assertEquals(View.GONE, row(cards, 1).findViewById(R.id.hotelAddressLayout).getVisibility());
        View card = row(cards, 2);
        assertEquals(View.GONE, card.findViewById(R.id.layoutTicket).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.layoutEntrance).getVisibility());
        assertEquals("Dalmeria Summit", text(card, R.id.textEventName));
        // The card builds a QR image from the qrCode value.
        assertTrue(((android.widget.ImageView) card.findViewById(R.id.qrCode)).getDrawable() != null);
        assertEquals("Bring your badge", text(row(cards, 3), R.id.note));
        // A ticket with no entrance hides the entrance row.
        assertEquals(View.GONE, row(cards, 4).findViewById(R.id.layoutEntrance).getVisibility());
    }

    @Test
    public void aFileDownloadsWithItsProgressDialogOrIsCancelled() throws Exception {
        // One non-zero byte makes the content comparison depend on more than length and zeros.
        byte[] content = new byte[200 * 1024];
        content[1] = 7;
        api.putFile("guide.pdf", content);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        EventBus.getDefault().post(new FileService.FileDownloadWithDialogEvent(api.fileUrl("guide.pdf"), "guide.pdf", host));
        FileService.FileDownloadedEvent downloaded = awaitEvent(FileService.FileDownloadedEvent.class);
        // The downloaded file at absPath must match the served bytes exactly.
        assertTrue(java.util.Arrays.equals(content, Files.readAllBytes(new File(downloaded.absPath).toPath())));

        // a host that never answers: the dialog stays until the user cancels
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            // The socket accepts a connection, with a backlog of 1, but never answers, so the
            // download stays pending.
            EventBus.getDefault().post(new FileService.FileDownloadWithDialogEvent("http://127.0.0.1:" + silent.getLocalPort() + "/slow.pdf", "slow.pdf", host));
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
            ((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            awaitEvent(FileService.FileDownloadCanceledEvent.class);
        }
    }

    @Test
    public void theNewsFlowIsLoadedAndSavedAndRefusedOutsideTheEvent() throws Exception {
        Person user = signIn(2);
        Event event = enterEvent(1);

        EventBus.getDefault().post(new NotificationService.LoadNotificationListEvent(user, event, null, 20, 0));
        // The first item of the response body is the news text the server seeded for event 1.
        NotificationService.NotificationListEvent news = awaitEvent(NotificationService.NotificationListEvent.class);
        assertEquals("Lunch in the garden", news.response.body().get(0).getText());
        EventBus.getDefault().post(new NotificationService.NotificationListSaveEvent(news.response, app(), 0));
        // Saving runs asynchronously, so the notification table is polled until it holds both
        // items.
        waitFor(() -> ContentHelper.getDbHelper(app()).getNotificationDao().countOf() == 2);

        // Moving person 2's enrollment to event 9 leaves them outside event 1 for the next load.
        record("enrollments", "personID", 2).addProperty("eventID", 9);
        // Clearing the list makes awaitEvent see only what the second load posts.
        posted.clear();
        EventBus.getDefault().post(new NotificationService.LoadNotificationListEvent(user, event, null, 20, 0));
        awaitEvent(InEvent.InEventerNotEnrolled.class);
    }
}
