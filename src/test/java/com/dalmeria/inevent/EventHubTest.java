/*
 * Robolectric tests of the event screen, from choosing an event on the event list through its
 * bottom-bar tabs, the More list, the schedule, selector mode, ads, tracking and leaving the
 * event. Each test prepares a session with the inherited helpers (signIn, enterEvent, record,
 * api), builds the activity under test and then waits or awaits bus events before asserting.
 * Records are edited before the activity that reads them is built, and the list of posted events
 * is cleared just before an awaitEvent whose event must come from the step that follows. The
 * helpers openEvent, tapTab, titles and scheduleOf carry the steps the tests share.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.fragment.FeedFragment;
import com.dalmeria.inevent.fragment.MenuFragment;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.LectureService;

import org.greenrobot.eventbus.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;

import retrofit2.Response;

public class EventHubTest extends AppTestCase {

    /**
     * Signs in as personID, enters eventID and builds EventActivity through setup, then waits
     * until the bar holds more than one item. A bar with only one item is what event 2's screen
     * shows before its own tabs arrive (see the test of a second event), so callers get a bar
     * whose tool tabs are already in place.
     */
    private EventActivity openEvent(int personID, int eventID) throws Exception {
        signIn(personID);
        enterEvent(eventID);
        EventActivity activity = Robolectric.buildActivity(EventActivity.class).setup().get();
        BottomNavigationView bar = activity.findViewById(R.id.bottomBar);
        waitFor(() -> bar.getMenu().size() > 1);
        return activity;
    }

    /**
     * Taps the tab where the bar shows it in the window, as a finger does: a bar laid out off the
     * window gets no tap.
     */
    private static void tapTab(EventActivity activity, int tabId) throws Exception {
        // The tab's view is looked up again after the wait because the bar's menu fills in after
        // the activity starts, so the view may not exist yet when this method is called.
        waitFor(() -> activity.findViewById(R.id.bottomBar).findViewById(tabId) != null);
        android.view.View decor = activity.getWindow().getDecorView();
        // Measures and lays out the whole window at its present size so that the tab's window
        // location below comes from a full layout pass with the tabs in place.
        decor.measure(android.view.View.MeasureSpec.makeMeasureSpec(decor.getWidth(), android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(decor.getHeight(), android.view.View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        // Found after the layout pass, so its position and size are the ones just laid out.
        android.view.View tab = activity.findViewById(R.id.bottomBar).findViewById(tabId);
        int[] at = new int[2];
        tab.getLocationInWindow(at);
        // Aims at the tab's centre: for a tab at x=0 that is 200 wide, x is 100.
        float x = at[0] + tab.getWidth() / 2f;
        float y = at[1] + tab.getHeight() / 2f;
        // The tab's centre must lie strictly inside the window's height; a bar laid out below the
        // window fails here with the y it was given, instead of a tap that lands nowhere.
        assertTrue("tab at y=" + y + " of a window " + decor.getHeight() + " high", y > 0 && y < decor.getHeight());
        // DOWN at time 0 and UP at 50 ms at the same point make one short tap, sent through the
        // decor view so the hierarchy routes it as it would a real touch.
        decor.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // Runs what the tap posted to the main looper, so callers see the tab's effect at once.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Joins the menu's titles with bare commas: items "Wall" and "More" give "Wall,More", and an
     * empty menu gives "".
     */
    private static String titles(Menu menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(i == 0 ? "" : ",").append(menu.getItem(i).getTitle());
        }
        return titles.toString();
    }

    @Test
    public void choosingAnEventKeepsItForTheSessionAndShowsItsToolsTabs() throws Exception {
        signIn(2);
        MainActivity events = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = events.findViewById(R.id.recyclerView);
        // Waits both for rows in the event list and for the fake server to have received the
        // "placeholder.find" action.
        waitFor(() -> list.getAdapter().getItemCount() > 0 && api.actionsReceived().contains("placeholder.find"));
        // A signed-in user gets the event list without the sign-in form fragment.
        assertEquals(null, events.getSupportFragmentManager().findFragmentByTag(com.dalmeria.inevent.fragment.SignInFormFragment.TAG));
        // PROFILE on the blue toolbar: light text
        assertEquals(android.graphics.Color.WHITE, find(events, android.support.v7.view.menu.ActionMenuItemView.class).getCurrentTextColor());
        // Row 0 is event 1, as the session check below shows.
        row(list, 0).performClick();

        waitFor(() -> shadowOf(events).peekNextStartedActivity() != null);
        Intent opened = shadowOf(events).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), opened.getComponent().getClassName());
        // Choosing the row already stores the event in GlobalContents, before EventActivity runs.
        assertEquals(1, GlobalContents.getGlobalContents(app()).getCurrentEvent().getEventID());

        // Builds the event screen from the exact intent the list started.
        EventActivity activity = Robolectric.buildActivity(EventActivity.class, opened).setup().get();
        BottomNavigationView bar = activity.findViewById(R.id.bottomBar);
        waitFor(() -> bar.getMenu().size() > 1);
        // the tool's own title where it has one, the tab's title where not; "sessions" is no tab here
        assertEquals("Wall," + activity.getString(R.string.scheduleTitle) + "," + activity.getString(R.string.peopleTitle)
                + "," + activity.getString(R.string.Gallery) + "," + activity.getString(R.string.menuTitle), titles(bar.getMenu()));
        // The first tab's screen is the feed, shown in the container on open.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FeedFragment);
        assertEquals("Wall", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void aRestartGoesStraightToTheEventKeptForTheSession() throws Exception {
        signIn(2);
        enterEvent(1);
        // Clears only the in-memory current event; the restart below still finds event 1, so the
        // choice must be kept beyond this field.
        GlobalContents.getGlobalContents(app()).setCurrentEvent(null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // MainActivity opens EventActivity on its own, with no row clicked.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(EventActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The current event is restored as event 1 on the way.
        assertEquals(1, GlobalContents.getGlobalContents(app()).getCurrentEvent().getEventID());
    }

    @Test
    public void anotherTabShowsItsScreenAndReselectingItReloads() throws Exception {
        EventActivity activity = openEvent(2, 1);
        BottomNavigationView bar = activity.findViewById(R.id.bottomBar);

        tapTab(activity, R.id.tab_schedule);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ScheduleFragment);
        // Opening the schedule tab posts a LectureMeetingListEvent.
        awaitEvent(LectureService.LectureMeetingListEvent.class);
        // Cleared so the LoadLectureListEvent awaited next can only come from the reselect.
        posted.clear();
        // Tapping the tab that is already selected reloads its list instead of doing nothing.
        tapTab(activity, R.id.tab_schedule);
        awaitEvent(LectureService.LoadLectureListEvent.class);

        tapTab(activity, R.id.tab_menu);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment);
        android.widget.ListView more = activity.findViewById(R.id.listView);
        // the tool's tabs past the fourth, then the profile and the way back
        assertEquals(8, more.getAdapter().getCount());
        // Row 0 is the first tool tab past the fourth; it opens the materials screen in the same
        // container.
        shadowOf(more).performItemClick(0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof com.dalmeria.inevent.fragment.MaterialsFragment);

        // MORE again: its list comes back
        tapTab(activity, R.id.tab_menu);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment);
    }

    @Test
    public void anotherEventOpensWithItsOwnTabsOnlyWhateverToolArrivesAfterThem() throws Exception {
        signIn(2);
        enterEvent(1);
        // Loads event 1's tool, which is then kept for the session.
        loadEventTool(1);
        // event 1 left, event 2 chosen: the tool kept is still event 1's
        enterEvent(2);
        // Only create is run, so the bar is read before the tool's tabs for event 2 are added.
        EventActivity activity = Robolectric.buildActivity(EventActivity.class).create().get();
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottomBar)).getMenu();
        // Before the tool arrives the bar holds the More item alone.
        assertEquals(activity.getString(R.string.menuTitle), titles(menu));
        // Two items is event 2's own set, saved in own for comparison.
        waitFor(() -> menu.size() == 2);
        String own = titles(menu);

        // the event list's request for the company's tool, answered only now
        posted.clear();
        // Makes the real company-tool call against the fake server and posts its response as a
        // ToolSaveEvent, as the event list does.
        Response<JsonResponse> companyTool = NetworkHelper.getRetrofit(app()).create(CompanyService.Calls.class)
                .getCompanyTool(Constants.COMPANY_ID).execute();
        EventBus.getDefault().post(new CompanyService.ToolSaveEvent(companyTool, app()));
        awaitEvent(CompanyService.ToolLoadedEvent.class);
        // The company's tool, arriving after event 2's tabs were built, leaves those tabs
        // unchanged.
        assertEquals(own, titles(menu));
    }

    @Test
    public void anEventWhoseToolFailsToLoadShowsMoreAloneAndItsWayBack() throws Exception {
        signIn(2);
        enterEvent(1);
        loadEventTool(1);
        awaitEvent(CompanyService.ToolLoadedEvent.class);
        // Removes event 2's tools record so that loading its tool fails.
        api.records("tools").remove(record("tools", "eventID", 2));
        enterEvent(2);
        // Cleared so the ToolLoadedEvent awaited next comes from the new event screen.
        posted.clear();

        EventActivity activity = Robolectric.buildActivity(EventActivity.class).setup().get();
        awaitEvent(CompanyService.ToolLoadedEvent.class);
        // With no tool tabs the bar shows More alone.
        assertEquals(activity.getString(R.string.menuTitle), titles(((BottomNavigationView) activity.findViewById(R.id.bottomBar)).getMenu()));
        android.widget.ListView more = activity.findViewById(R.id.listView);
        // The More list holds just the profile at 0 and the way back at 1.
        assertEquals(activity.getString(R.string.action_back_to_events), more.getAdapter().getItem(1));

        // Clicking the way back finishes the event screen and starts MainActivity.
        shadowOf(more).performItemClick(1);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLastRowOfALongMoreListScrollsAboveTheBarAndTakesATap() throws Exception {
        // Adds four tab refs to event 1's tool record, so the More list grows from 8 rows to 12.
        for (String ref : new String[] {"flight", "checkin", "myschedule", "generalschedule"}) {
            com.google.gson.JsonObject tab = new com.google.gson.JsonObject();
            tab.addProperty("ref", ref);
            record("tools", "eventID", 1).getAsJsonArray("tabs").add(tab);
        }
        EventActivity activity = openEvent(2, 1);
        tapTab(activity, R.id.tab_menu);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment);
        android.widget.ListView more = activity.findViewById(R.id.listView);
        // 8 rows as in the tab test plus the 4 added tabs.
        assertEquals(12, more.getAdapter().getCount());

        // a finger drags the list up, a step at a time, until it is at its end
        android.view.View decor = activity.getWindow().getDecorView();
        int[] at = new int[2];
        more.getLocationInWindow(at);
        // The drag starts at the centre of the list.
        float x = at[0] + more.getWidth() / 2f;
        float y = at[1] + more.getHeight() / 2f;
        // One finger goes down at time 0, moves up 20 px every 100 ms for 40 steps (800 px in all)
        // and lifts at 4100 ms, 800 px above where it started.
        decor.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 40; step++) {
            decor.dispatchTouchEvent(android.view.MotionEvent.obtain(0, step * 100, android.view.MotionEvent.ACTION_MOVE, x, y - step * 20, 0));
            // Each step is handled before the next so the list scrolls as the finger moves.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        decor.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 4100, android.view.MotionEvent.ACTION_UP, x, y - 800, 0));
        // Gives any fling left by the drag a second to finish before positions are read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        // The last child view is the last row on screen; position 11 is the last of the 12 rows.
        android.view.View last = more.getChildAt(more.getChildCount() - 1);
        assertEquals(11, more.getLastVisiblePosition());
        last.getLocationInWindow(at);
        int[] bar = new int[2];
        activity.findViewById(R.id.bottomBar).getLocationInWindow(bar);
        // The row's bottom edge must be at or above the bar's top edge, so no part of it is hidden
        // under the bar.
        assertTrue("last row ends at " + (at[1] + last.getHeight()) + ", the bar starts at " + bar[1], at[1] + last.getHeight() <= bar[1]);

        // "Back to my events", tapped where it shows
        x = at[0] + last.getWidth() / 2f;
        y = at[1] + last.getHeight() / 2f;
        // A new gesture at time 5000, after the drag ended at 4100, with DOWN and UP 50 ms apart
        // at the row's centre.
        decor.dispatchTouchEvent(android.view.MotionEvent.obtain(5000, 5000, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(android.view.MotionEvent.obtain(5000, 5050, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // The tap on the way back finishes the screen and also clears the event kept for the
        // session.
        waitFor(activity::isFinishing);
        assertEquals(null, GlobalContents.getGlobalContents(app()).getCurrentEvent());
    }

    /**
     * Waits for the schedule screen in the container and then for its list to hold exactly the 3
     * activities of event 1; it takes any FragmentActivity so the access controller's screen can
     * use it too.
     */
    private static RecyclerView scheduleOf(android.support.v4.app.FragmentActivity activity) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ScheduleFragment);
        RecyclerView list = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        return list;
    }

    @Test
    public void theScheduleListsTheActivitiesAndEnrolsAndLeaves() throws Exception {
        EventActivity activity = openEvent(2, 1);
        tapTab(activity, R.id.tab_schedule);
        RecyclerView list = scheduleOf(activity);

        // Row 0 is an activity person 2 is already enrolled in, so its button offers to unenroll;
        // row 2 is one they are not in.
        assertEquals("Opening keynote", text(row(list, 0), R.id.textName));
        assertEquals("Main hall", text(row(list, 0), R.id.textPlace));
        assertEquals(activity.getString(R.string.action_unenroll), text(row(list, 0), R.id.buttonBind));
        assertEquals(activity.getString(R.string.action_enroll), text(row(list, 2), R.id.buttonBind));

        // Enrolling in row 2 turns its button to unenroll and adds a record with activity 12 for
        // person 2.
        row(list, 2).findViewById(R.id.buttonBind).performClick();
        waitFor(() -> text(row(list, 2), R.id.buttonBind).equals(activity.getString(R.string.action_unenroll)));
        assertTrue(api.records("activityEnrollments").toString().contains("\"activityID\":12,\"personID\":2"));

        // Leaving row 0 turns its button back to enroll.
        row(list, 0).findViewById(R.id.buttonBind).performClick();
        waitFor(() -> text(row(list, 0), R.id.buttonBind).equals(activity.getString(R.string.action_enroll)));
        // The check matches activity 10 with person 2 followed by a comma, as the record text
        // printed with its fields in that order would.
        assertTrue(!api.records("activityEnrollments").toString().contains("\"activityID\":10,\"personID\":2,"));
    }

    @Test
    public void aFullActivityRefusesTheEnrolmentWithTheServersMessage() throws Exception {
        // Signs in as person 1 instead of 2.
        EventActivity activity = openEvent(1, 1);
        // Gives person 3 an enrollment in activity 11, which makes that activity full, as the
        // expected server message confirms.
        record("activityEnrollments", "personID", 3).addProperty("activityID", 11);
        ((BottomNavigationView) activity.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.tab_schedule);
        RecyclerView list = scheduleOf(activity);

        row(list, 1).findViewById(R.id.buttonBind).performClick();
        // Waits for both the row's button to be enabled and a snackbar to show.
        waitFor(() -> row(list, 1).findViewById(R.id.buttonBind).isEnabled()
                && snackbarText(activity) != null);
        // The snackbar carries the server's own message.
        assertEquals("No vacancy", snackbarText(activity));
        // The refused enrolment leaves the button offering to enroll.
        assertEquals(activity.getString(R.string.action_enroll), text(row(list, 1), R.id.buttonBind));
    }

    @Test
    public void inSelectorModeTheChosenActivityGoesToTheScanner() throws Exception {
        signIn(1);
        enterEvent(1);
        // The type and scannerType extras put the access controller in its activity-selector mode
        // for check-in.
        Intent intent = new Intent(app(), AccessControllerActivity.class)
                .putExtra("type", AccessControllerActivity.TYPE.checkIn)
                .putExtra("scannerType", com.dalmeria.inevent.helper.QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY);
        AccessControllerActivity activity = Robolectric.buildActivity(AccessControllerActivity.class, intent).setup().get();
        RecyclerView list = scheduleOf(activity);

        assertEquals(activity.getString(R.string.ActivitySelector), activity.getSupportActionBar().getTitle());
        // Row 1 is activity 11; clicking it starts the scanner with that id and stores it as the
        // current lecture.
        row(list, 1).performClick();

        Intent scanner = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), scanner.getComponent().getClassName());
        assertEquals(11, scanner.getIntExtra("lectureID", 0));
        assertEquals(11, GlobalContents.getGlobalContents(app()).getCurrentLecture().getActivityID());
    }

    @Test
    public void theEventsAdIsShownAndItsLinkOpensAndIsTracked() throws Exception {
        // Puts an image file on the fake server and an ad record for event 1 that points to it and
        // carries a link.
        api.putFile("ad.png", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        com.google.gson.JsonObject ad = new com.google.gson.JsonObject();
        ad.addProperty("adID", 90);
        ad.addProperty("eventID", 1);
        ad.addProperty("image", api.fileUrl("ad.png"));
        ad.addProperty("link", "https://sponsor.example/offer");
        api.records("ads").add(ad);

        openEvent(2, 1);
        awaitEvent(com.dalmeria.inevent.service.AdvertisementService.AdLoadedEvent.class);
        Intent shown = null;
        // Drains every activity started so far, keeping the last one aimed at AdActivity; any
        // others started while the event opens are skipped.
        for (Intent started; (started = shadowOf(app()).getNextStartedActivity()) != null; ) {
            shown = started.getComponent() != null && started.getComponent().getClassName().equals(AdActivity.class.getName()) ? started : shown;
        }
        org.robolectric.android.controller.ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, shown).setup();
        AdActivity activity = controller.get();
        // The ad's image is loaded into its view.
        assertTrue(((android.widget.ImageView) activity.findViewById(R.id.iv_ad)).getDrawable() != null);

        android.view.View seeMore = activity.findViewById(R.id.buttonSeeMore);
        // Only an ACTION_UP at 0,0 is sent to the button.
        seeMore.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        // The link opens as the started intent's data.
        assertEquals("https://sponsor.example/offer", shadowOf(activity).getNextStartedActivity().getDataString());
        // The screen is taken down to its end before the tracking record is looked for.
        controller.pause().stop().destroy();
        // The link's tracking reaches the server as an action/ad/href record.
        waitFor(() -> api.records("tracking").toString().contains("action/ad/href"));
    }

    @Test
    public void aTabViewIsTrackedAndSentWhenTheEventScreenPauses() throws Exception {
        signIn(2);
        enterEvent(1);
        org.robolectric.android.controller.ActivityController<EventActivity> controller = Robolectric.buildActivity(EventActivity.class).setup();
        // The feed showing is the tab view that gets tracked.
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof FeedFragment);

        // Pausing the screen is what sends the tracked view.
        controller.pause();

        waitFor(() -> api.records("tracking").toString().contains("\"action\":\"screen/link\""));
        // The first tracking record is the tab view: event 1, target 1, person 2.
        com.google.gson.JsonObject view = api.records("tracking").get(0).getAsJsonObject();
        assertEquals(1, view.get("eventID").getAsInt());
        assertEquals(1, view.get("targetID").getAsInt());
        assertEquals(2, view.get("personID").getAsInt());
    }

    @Test
    public void anEventWhoseEnrollmentIsGoneClosesWithItsMessageAndTheEventList() throws Exception {
        signIn(2);
        enterEvent(1);
        // Removes person 2's enrollment in event 1 before the event screen is built.
        api.records("enrollments").remove(record("enrollments", "personID", 2));
        Robolectric.buildActivity(EventActivity.class).setup();

        // The screen reports the closed access in a toast and forgets the current event.
        waitFor(() -> app().getString(R.string.event_access_closed).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(null, GlobalContents.getGlobalContents(app()).getCurrentEvent());
        Intent next = null;
        // Drains the started activities so next ends as the last one, which must be the event
        // list.
        for (Intent started; (started = shadowOf(app()).getNextStartedActivity()) != null; ) {
            next = started;
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void leavingTheEventForgetsItAndShowsTheEventList() throws Exception {
        EventActivity activity = openEvent(2, 1);
        tapTab(activity, R.id.tab_menu);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment);
        android.widget.ListView more = activity.findViewById(R.id.listView);

        // The last row of the More list is the way back.
        shadowOf(more).performItemClick(more.getAdapter().getCount() - 1);

        assertTrue(activity.isFinishing());
        assertEquals(null, GlobalContents.getGlobalContents(app()).getCurrentEvent());
        Intent next = shadowOf(activity).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The event list built from the intent shows 2 events.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
    }
}
