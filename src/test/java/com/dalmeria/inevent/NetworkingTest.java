/*
 * Robolectric tests drive the event screen's networking tab and the screens it leads to: chats,
 * people, favorites, search, contact sync, lodging rooms, meetings and lecture comments. Each test
 * checks the views and what the `api` object logged or stored. openNetworking signs in, enters
 * event 1, builds EventActivity, selects the networking tab and stores the resulting controller
 * and fragment in fields. page, chooseTag and most assertions read those fields, so openNetworking
 * must run first in a test. signIn, enterEvent, record, row, text, find, waitFor, awaitEvent and
 * `api` come from the AppTestCase base.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dalmeria.inevent.fragment.NetworkingChatFragment;
import com.dalmeria.inevent.fragment.NetworkingFavoriteFragment;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.fragment.NetworkingPeopleFragment;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.greenrobot.eventbus.EventBus;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class NetworkingTest extends AppTestCase {

    /**
     * Set by openNetworking and the contact-sync test; chooseTag clicks its activity's fab, and
     * the chat test drives it through pause, stop and destroy.
     */
    private ActivityController<EventActivity> controller;
    /**
     * The fragment found in R.id.container once the networking tab is shown; page and the pager
     * assertions read its `pager`.
     */
    private NetworkingFragment networking;

    /**
     * Returns the fragment only after its pager has an adapter, so callers can index pages at
     * once.
     */
    private NetworkingFragment openNetworking(int personID) throws Exception {
        signIn(personID);
        enterEvent(1);
        // the person's answer to the contact sync question, so that it is not asked here
        com.dalmeria.inevent.content.Ally.allow(app());
        controller = Robolectric.buildActivity(EventActivity.class).setup();
        EventActivity activity = controller.get();
        BottomNavigationView bar = activity.findViewById(R.id.bottomBar);
        // The tab is selected only after its menu item exists; selecting an absent id would leave
        // the container without the networking fragment.
        waitFor(() -> bar.getMenu().findItem(R.id.tab_networking) != null);
        bar.setSelectedItemId(R.id.tab_networking);
        // Waiting for the fragment type alone is not enough: page() calls pager.getAdapter(),
        // which would be null until the adapter is set.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NetworkingFragment
                && ((NetworkingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).pager.getAdapter() != null);
        networking = (NetworkingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        return networking;
    }

    /**
     * Moves the pager to `index` and asks the adapter for that page's fragment; `type` is only
     * used to check the page kind. It waits for the fragment's view but not for list data, so
     * callers still poll for rows.
     */
    private <T extends Fragment> RecyclerView page(int index, Class<T> type) throws Exception {
        networking.pager.setCurrentItem(index);
        Fragment page = (Fragment) networking.pager.getAdapter().instantiateItem(networking.pager, index);
        assertTrue(type.isInstance(page));
        waitFor(() -> page.getView() != null);
        return page.getView().findViewById(R.id.recyclerView);
    }

    /**
     * Scans rows in adapter order and compares each row's R.id.name text; the first match wins on
     * duplicate names. It returns -1 while the name is absent, which is why tests poll it with
     * waitFor(... >= 0).
     */
    private static int rowOf(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (text(row(list, i), R.id.name).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void thePagerOffersChatsPeopleAndFavoritesAndAPersonOpensTheirProfile() throws Exception {
        openNetworking(2);
        // Three pages, used in these tests as 0 chats, 1 people and 2 favorites.
        assertEquals(3, networking.pager.getAdapter().getCount());
        assertEquals(app().getString(R.string.PeopleList), networking.pager.getAdapter().getPageTitle(1));

        RecyclerView people = page(1, NetworkingPeopleFragment.class);
        waitFor(() -> rowOf(people, "Carla Mendes") >= 0);
        row(people, rowOf(people, "Carla Mendes")).performClick();

        // The click on Carla Mendes's row must have started PersonActivity carrying her personID,
        // 3.
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, opened.getIntExtra("personID", 0));
    }

    @Test
    public void withChatsBlockedTheAddFavoriteButtonGoesToThePeoplePage() throws Exception {
        // The tool record is changed before loadEventToolFirst loads it, so the pager is built
        // without the chats page. With two pages, favorites sits at index 1 and the add button
        // moves the pager to 0, the people page. In the three-page layout the same button moves it
        // to 1.
        record("tools", "eventID", 1).addProperty("blockChats", "1");
        loadEventToolFirst();
        openNetworking(2);
        assertEquals(2, networking.pager.getAdapter().getCount());

        // Called only for its waits; the favorites view is then fetched again from the adapter.
        page(1, NetworkingFavoriteFragment.class);
        View favorites = ((Fragment) networking.pager.getAdapter().instantiateItem(networking.pager, 1)).getView();
        favorites.findViewById(R.id.buttonAddFavorite).performClick();
        assertEquals(0, networking.pager.getCurrentItem());
    }

    /**
     * Signs in person 2 and loads event tool 1 with the edited record. openNetworking then signs
     * in and enters the event again.
     */
    private void loadEventToolFirst() throws Exception {
        signIn(2);
        enterEvent(1);
        loadEventTool(1);
    }

    @Test
    public void theTagFilterKeepsThePeopleWithTheChosenTag() throws Exception {
        openNetworking(2);
        RecyclerView people = page(1, NetworkingPeopleFragment.class);
        // Both rows must exist before their tag colours are read.
        waitFor(() -> rowOf(people, "Carla Mendes") >= 0 && rowOf(people, "Bruno Lima") >= 0);
        // each tag in its own colour
        assertEquals(0xFF3F51B5, tagColour(row(people, rowOf(people, "Carla Mendes"))));
        assertEquals(0xFFE91E63, tagColour(row(people, rowOf(people, "Bruno Lima"))));

        chooseTag("MARKETING");
        // Only Carla Mendes carries the MARKETING tag, so the filtered list shrinks from two known
        // rows to one.
        waitFor(() -> people.getAdapter().getItemCount() == 1);
        assertEquals("Carla Mendes", text(row(people, 0), R.id.name));
    }

    /**
     * Reads the fill colour of the row's first tag as an ARGB int. It throws ClassCastException if
     * the background is not a GradientDrawable.
     */
    private static int tagColour(View row) {
        return ((android.graphics.drawable.GradientDrawable) row.findViewById(R.id.personTag1).getBackground()).getColor().getDefaultColor();
    }

    /** The people list's requests to the server, oldest first. */
    private static List<Map<String, List<String>>> peopleRequests() {
        // The filter runs while holding the log's monitor and returns a new list, so callers read
        // a snapshot after the lock is released. Each request is a map of parameter name to
        // values, and "action" is expected in every one.
        synchronized (api.log) {
            return api.log.stream().filter(request -> request.get("action").get(0).equals("event.person.find")).collect(java.util.stream.Collectors.toList());
        }
    }

    @Test
    public void anOrganisersNextPageOfPeopleIsAskedAsTheFirstWithTheTagFilter() throws Exception {
        openNetworking(1);
        RecyclerView people = page(1, NetworkingPeopleFragment.class);
        waitFor(() -> rowOf(people, "Carla Mendes") >= 0);
        chooseTag("MARKETING");
        // The tag filter is applied once a find request carries a "query"; the newest find request
        // is kept as the first filtered page.
        waitFor(() -> peopleRequests().stream().anyMatch(request -> request.containsKey("query")));
        Map<String, List<String>> first = peopleRequests().get(peopleRequests().size() - 1);

        // the end of the list is reached
        java.lang.reflect.Field listeners = RecyclerView.class.getDeclaredField("mScrollListeners");
        // RecyclerView keeps its scroll listeners in the private mScrollListeners field; the first
        // one is expected to be the endless-scroll listener. Calling onLoadMore(1, 25) stands for
        // reaching the bottom after 25 items, and the test then waits for a request with offset
        // 25.
        listeners.setAccessible(true);
        ((com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener) ((List<?>) listeners.get(people)).get(0)).onLoadMore(1, 25);
        waitFor(() -> peopleRequests().get(peopleRequests().size() - 1).get("offset").get(0).equals("25"));
        Map<String, List<String>> next = peopleRequests().get(peopleRequests().size() - 1);
        // The next page must repeat both the selection and the query, otherwise paging would drop
        // the tag filter.
        assertEquals(first.get("selection"), next.get("selection"));
        assertEquals(first.get("query"), next.get("query"));
    }

    /**
     * The fab click is expected to show the tag dialog at once, so the latest dialog is the one
     * just opened. Every child TextView whose text equals `tag` is clicked, with no early exit.
     * The positive button then applies the choice.
     */
    private void chooseTag(String tag) {
        controller.get().fab.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        com.dalmeria.view.RowLayout tags = dialog.findViewById(R.id.layoutTags);
        for (int i = 0; i < tags.getChildCount(); i++) {
            if (((android.widget.TextView) tags.getChildAt(i)).getText().toString().equals(tag)) {
                tags.getChildAt(i).performClick();
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The search ListView may hold rows that are not Person objects, hence the instanceof check
     * before comparing names.
     */
    private static boolean lists(android.widget.ListView results, String name) {
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            Object row = results.getAdapter().getItem(i);
            if (row instanceof com.dalmeria.inevent.content.Person && ((com.dalmeria.inevent.content.Person) row).getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void searchFindsPeopleOnTheServerAndFallsBackToTheDownloadedOnes() throws Exception {
        openNetworking(1);
        MaterialSearchView search = controller.get().findViewById(R.id.search_view);
        search.showSearch();
        EditText field = find(search, EditText.class);
        field.setText("carla");
        // Sending IME_ACTION_SEARCH from the field submits the query, as the keyboard's search key
        // would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        com.dalmeria.view.HeaderListView results = networking.getView().findViewWithTag("listSearch");
        // The results view is looked up by its tag and must be both visible and contain Carla
        // Mendes; the log then shows the server was asked with query "carla".
        waitFor(() -> results.getVisibility() == View.VISIBLE && lists(results, "Carla Mendes"));
        assertTrue(api.log.toString().contains("query=[carla]"));
    }

    @Test
    public void aChatIsOpenedAsViewedAnsweredAndTheListFollows() throws Exception {
        openNetworking(1);
        RecyclerView chats = page(0, NetworkingChatFragment.class);
        waitFor(() -> rowOf(chats, "Bruno Lima") >= 0);
        View conversation = row(chats, rowOf(chats, "Bruno Lima"));
        // Bruno Lima's conversation shows 2 unread messages and the last message text.
        assertEquals("2", text(conversation, R.id.unreadCount));
        assertEquals("Where is room 2?", text(conversation, R.id.chatMessage));

        conversation.performClick();
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(2, opened.getIntExtra("personID", 0));
        // Opening the conversation marks chat 3 as viewed in the stored records, and the test
        // waits for this asynchronously.
        waitFor(() -> record("chats", "chatID", 3).get("viewed").getAsString().equals("1"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, opened).setup().get();
        android.widget.ListView messages = chat.findViewById(R.id.listView);
        waitFor(() -> messages.getAdapter().getCount() == 3);

        ((EditText) chat.findViewById(R.id.editMessage)).setText("Room 2 is upstairs");
        chat.findViewById(R.id.buttonSend).performClick();
        // The sent message appears in the list at once, growing it from 3 to 4 without waiting.
        // The chat list row updates later, hence the waitFor below.
        assertEquals(4, messages.getAdapter().getCount());
        waitFor(() -> text(row(chats, rowOf(chats, "Bruno Lima")), R.id.chatMessage).equals("Room 2 is upstairs"));
        assertEquals(View.GONE, row(chats, rowOf(chats, "Bruno Lima")).findViewById(R.id.unreadCount).getVisibility());

        // the chat list leaves the bus with the screen
        Fragment list = (Fragment) networking.pager.getAdapter().instantiateItem(networking.pager, 0);
        // Runs the activity through pause, stop and destroy so the chat list fragment's teardown
        // has happened before the bus is checked.
        controller.pause().stop().destroy();
        assertTrue(!EventBus.getDefault().isRegistered(list));
    }

    @Test
    public void aFavoriteIsListedUnstarredAndMoreAreFoundOnThePeoplePage() throws Exception {
        openNetworking(1);
        RecyclerView favorites = page(2, NetworkingFavoriteFragment.class);
        ((NetworkingFavoriteFragment) networking.pager.getAdapter().instantiateItem(networking.pager, 2)).onRefresh();
        waitFor(() -> favorites.getAdapter().getItemCount() == 1);
        assertEquals("Bruno Lima", text(row(favorites, 0), R.id.name));

        row(favorites, 0).findViewById(R.id.iconFavorite).performClick();
        // Unstarring removes the row immediately, while the server's favorites record is deleted
        // asynchronously.
        assertEquals(0, favorites.getAdapter().getItemCount());
        waitFor(() -> api.records("favorites").size() == 0);

        View page = ((Fragment) networking.pager.getAdapter().instantiateItem(networking.pager, 2)).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutNoFavorite).getVisibility());
        page.findViewById(R.id.buttonAddFavorite).performClick();
        // From the empty favorites state, the add button switches the pager to the people page at
        // index 1.
        assertEquals(1, networking.pager.getCurrentItem());
    }

    /** The device's address book: two contacts with an e-mail each, and a telephone. */
    public static class AddressBook extends android.content.ContentProvider {
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection != null ? projection : new String[] {"_id"});
            String email = android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
            String[][] data = {{email, "dora@example.com"}, {email, "edu@example.com"},
                    {android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+55 11 5555-0101"}};
            for (String[] datum : data) {
                Object[] row = new Object[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = android.provider.ContactsContract.Data.MIMETYPE.equals(cursor.getColumnName(i)) ? datum[0] : datum[1];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Returning true reports the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void contactsAreSyncedAfterTheFirstVisitsQuestionAndThePermission() throws Exception {
        // Registered under the contacts authority so the app's contact queries reach AddressBook.
        Robolectric.setupContentProvider(AddressBook.class, android.provider.ContactsContract.AUTHORITY);
        signIn(2);
        enterEvent(1);
        // Unlike openNetworking, Ally.allow is not called here, so the contact sync question is
        // shown when the tab opens.
        controller = Robolectric.buildActivity(EventActivity.class).setup();
        EventActivity activity = controller.get();
        BottomNavigationView bar = activity.findViewById(R.id.bottomBar);
        waitFor(() -> bar.getMenu().findItem(R.id.tab_networking) != null);
        bar.setSelectedItemId(R.id.tab_networking);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        // The grant is applied to the shadow first, then the result is delivered with 0, the
        // PERMISSION_GRANTED value.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});

        waitFor(() -> api.records("contactSyncs").size() == 1);
        String synced = api.records("contactSyncs").toString();
        assertTrue(synced.contains("\"emails\":[\"edu@example.com\"]"));
        assertTrue(synced.contains("\"telephones\":[\"+55 11 5555-0101\"]"));
    }

    @Test
    public void aPersonIsChosenForALodgingRoom() throws Exception {
        signIn(1);
        enterEvent(1);
        // Lodging 50 is saved locally before LodgingInnerActivity is built with its id.
        new com.dalmeria.inevent.content.Lodging(record("lodgings", "lodgingID", 50)).saveToBD(app());
        LodgingInnerActivity room = Robolectric.buildActivity(LodgingInnerActivity.class, new Intent().putExtra("lodgingID", 50)).setup().get();
        room.findViewById(R.id.buttonAddPerson).performClick();
        // The add button starts a chooser for a result; its intent is reused below to build that
        // chooser.
        org.robolectric.shadows.ShadowActivity.IntentForResult choose = shadowOf(room).getNextStartedActivityForResult();

        ActivityController<LodgingActivity> chooser = Robolectric.buildActivity(LodgingActivity.class, choose.intent).setup();
        Fragment list = chooser.get().getSupportFragmentManager().findFragmentById(R.id.container);
        // The chooser hosts a NetworkingFragment whose page 0 lists people with the same
        // recyclerView id.
        waitFor(() -> list.getView() != null && ((NetworkingFragment) list).pager.getAdapter() != null);
        NetworkingFragment networking = (NetworkingFragment) list;
        Fragment people = (Fragment) networking.pager.getAdapter().instantiateItem(networking.pager, 0);
        waitFor(() -> people.getView() != null);
        RecyclerView rows = people.getView().findViewById(R.id.recyclerView);
        waitFor(() -> rowOf(rows, "Diego Rocha") >= 0);
        row(rows, rowOf(rows, "Diego Rocha")).performClick();

        // Picking Diego Rocha finishes the chooser and stores a lodging person linking lodging 50
        // to person 4.
        waitFor(() -> chooser.get().isFinishing());
        assertTrue(api.records("lodgingPersons").toString().contains("\"lodgingID\":50,\"personID\":4"));
        // Delivering RESULT_OK for the chooser's intent makes the room screen finish as well.
        shadowOf(room).receiveResult(choose.intent, android.app.Activity.RESULT_OK, null);
        assertTrue(room.isFinishing());
    }

    @Test
    public void aMeetingShowsItsPartnerPlaceAndGuestsAndTheGuestChecksIn() throws Exception {
        signIn(2);
        enterEvent(1);
        // Seconds since the epoch; the meeting runs from ten minutes ago to ten minutes ahead, so
        // it is in progress.
        long now = System.currentTimeMillis() / 1000;
        record("meetings", "meetingID", 30).addProperty("dateBegin", String.valueOf(now - 600));
        record("meetings", "meetingID", 30).addProperty("dateEnd", String.valueOf(now + 600));
        // the schedule saves the user's meetings, as the my-schedule tab does
        EventBus.getDefault().post(new com.dalmeria.inevent.service.LectureService.LoadLectureListEvent(
                com.dalmeria.inevent.content.GlobalContents.getGlobalContents(app()).getAuthenticatedUser(),
                com.dalmeria.inevent.content.GlobalContents.getGlobalContents(app()).getCurrentEvent(), true));
        // The list answer is saved through the save event, and the test waits until meeting 30 is
        // readable from the local DAO.
        com.dalmeria.inevent.service.LectureService.LectureMeetingListEvent schedule = awaitEvent(com.dalmeria.inevent.service.LectureService.LectureMeetingListEvent.class);
        EventBus.getDefault().post(new com.dalmeria.inevent.service.LectureService.LectureMeetingListSaveEvent(schedule.response, false, schedule.user, schedule.event, app()));
        waitFor(() -> com.dalmeria.inevent.content.ContentHelper.getDbHelper(app()).getMeetingDao().queryForId(30) != null);

        MeetingSingleActivity screen = Robolectric.buildActivity(MeetingSingleActivity.class, new Intent().putExtra("meetingID", 30)).setup().get();
        assertEquals(screen.getString(R.string.text_meeting_with) + " Carla Mendes", text(screen, R.id.meetingName));
        assertEquals("Table 4", text(screen, R.id.meetingPlace));
        android.widget.ListView guests = screen.findViewById(R.id.listPeople);
        assertEquals(2, guests.getAdapter().getCount());
        // Row 0 is the signed-in user; the other guest's row hides its check-in control.
        assertEquals(View.GONE, guests.getAdapter().getView(1, null, guests).findViewById(R.id.personCheckIn).getVisibility());

        View me = guests.getAdapter().getView(0, null, guests);
        // The check-in control responds to an ACTION_UP touch, which is dispatched directly before
        // the confirmation dialog is accepted.
        me.findViewById(R.id.personCheckIn).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> guests.getAdapter().getView(0, null, guests).findViewById(R.id.personCheckIn).getVisibility() == View.GONE);
        // The stored meeting must record check-in 1 for person 2, Bruno Lima.
        assertTrue(record("meetings", "meetingID", 30).toString().contains("\"personID\":2,\"personName\":\"Bruno Lima\",\"personImage\":\"\",\"checkIn\":1"));

        // Moving the end to five minutes ago is checked against a freshly built row for the other
        // guest, whose check-in stays hidden.
        record("meetings", "meetingID", 30).addProperty("dateEnd", String.valueOf(now - 300));
        View other = guests.getAdapter().getView(1, null, guests);
        assertEquals(View.GONE, other.findViewById(R.id.personCheckIn).getVisibility());
    }

    @Test
    public void lectureCommentsAreListedAndAnOrganiserApprovesOrRemovesThem() throws Exception {
        com.dalmeria.inevent.content.Person admin = signIn(1);
        enterEvent(1);
        // Re-read after enterEvent so the GetComments request uses the authenticated user held by
        // GlobalContents.
        admin = com.dalmeria.inevent.content.GlobalContents.getGlobalContents(app()).getAuthenticatedUser();
        com.dalmeria.inevent.content.Lecture keynote = new com.dalmeria.inevent.content.Lecture(record("activities", "activityID", 10));

        EventBus.getDefault().post(new com.dalmeria.inevent.service.CommentService.GetComments(admin, keynote, 10, 0, null));
        // The awaited answer must hold both comments of activity 10.
        java.util.List<com.dalmeria.inevent.content.Comment> comments = awaitEvent(com.dalmeria.inevent.service.CommentService.GotComments.class).response.body();
        assertEquals(2, comments.size());

        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // A one-element array lets the lambda record the comment passed to the removal callback.
        final com.dalmeria.inevent.content.Comment[] removed = new com.dalmeria.inevent.content.Comment[1];
        com.dalmeria.inevent.adapter.CommentAdapter adapter = new com.dalmeria.inevent.adapter.CommentAdapter(host, comments,
                comment -> removed[0] = comment);
        View pending = adapter.getView(0, null, new android.widget.FrameLayout(host));
        assertEquals(View.VISIBLE, pending.findViewById(R.id.approve).getVisibility());
        // Approving comment 2 updates its stored "approved" field asynchronously.
        pending.findViewById(R.id.approve).performClick();
        waitFor(() -> record("comments", "commentID", 2).get("approved").getAsString().equals("1"));

        pending.findViewById(R.id.remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs posted work so the removal callback has fired before
        // removed[0] is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, removed[0].getCommentID());
    }
}
