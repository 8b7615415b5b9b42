package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.fragment.FeedFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FeedTest extends AppTestCase {

    private org.robolectric.android.controller.ActivityController<EventActivity> controller;
    private EventActivity activity;

    /** Opens the event screen anew, as a later visit does: the earlier one is closed first. */
    private void openEventScreen() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(EventActivity.class).setup();
        activity = controller.get();
    }

    /** The signed-in person's event 1, on its first tab, the feed. */
    private RecyclerView openFeed(int personID, int expectedPosts) throws Exception {
        signIn(personID);
        enterEvent(1);
        openEventScreen();
        waitFor(() -> feedFragment() != null && feedFragment().getView() != null);
        RecyclerView list = feedFragment().getView().findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == expectedPosts);
        return list;
    }

    private FeedFragment feedFragment() {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        return shown instanceof FeedFragment ? (FeedFragment) shown : null;
    }

    private static String ids(RecyclerView list) {
        StringBuilder ids = new StringBuilder();
        FeedAdapter adapter = (FeedAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ids.append(i == 0 ? "" : ",").append(adapter.getItem(i).getFeedID());
        }
        return ids.toString();
    }

    private static JsonObject post(int feedID, String text, String date) {
        JsonObject feed = new JsonObject();
        feed.addProperty("feedID", feedID);
        feed.addProperty("eventID", 1);
        feed.addProperty("personID", 3);
        feed.addProperty("name", "Carla Mendes");
        feed.addProperty("type", "feed");
        feed.addProperty("text", text);
        feed.addProperty("date", date);
        feed.addProperty("approved", 1);
        api.records("feeds").add(feed);
        return feed;
    }

    private static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pinnedPostsComeFirstThenTheNewestAndTheCacheIsShownOnTheNextVisit() throws Exception {
        RecyclerView list = openFeed(2, 4);

        // 40 is pinned; 43 is Bruno's own post, still waiting for approval
        assertEquals("40,43,41,42", ids(list));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.waitingForApproval).getVisibility());
        // approving is the organisers'
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.layoutAction).getVisibility());
        assertEquals("Great keynote.", text(row(list, 2), R.id.text));

        api.records("feeds").remove(record("feeds", "feedID", 41));
        openEventScreen();
        waitFor(() -> feedFragment() != null && feedFragment().getView() != null);
        RecyclerView cached = feedFragment().getView().findViewById(R.id.recyclerView);
        waitFor(() -> cached.getAdapter() != null && cached.getAdapter().getItemCount() == 4);
        assertEquals("40,43,41,42", ids(cached));

        // showing the cache keeps it for the visit after
        openEventScreen();
        waitFor(() -> feedFragment() != null && feedFragment().getView() != null);
        RecyclerView again = feedFragment().getView().findViewById(R.id.recyclerView);
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getItemCount() == 4);
    }

    @Test
    public void pullingRefreshesAndScrollingToTheEndLoadsTheNextPageOfTwenty() throws Exception {
        RecyclerView list = openFeed(2, 4);
        for (int i = 0; i < 24; i++) {
            post(200 + i, "Post " + i, String.valueOf(1767230000 + i));
        }

        feedFragment().onRefresh();
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertEquals(40, ((FeedAdapter) list.getAdapter()).getItem(0).getFeedID());

        // a screen's height of rows, scrolled to the end
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 400);
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 28);
        assertEquals(42, ((FeedAdapter) list.getAdapter()).getItem(27).getFeedID());
    }

    @Test
    public void anEventWithoutPostsShowsTheEmptyState() throws Exception {
        api.records("feeds").remove(record("feeds", "feedID", 40));
        api.records("feeds").remove(record("feeds", "feedID", 41));
        api.records("feeds").remove(record("feeds", "feedID", 42));
        api.records("feeds").remove(record("feeds", "feedID", 43));
        openFeed(2, 0);

        waitFor(() -> feedFragment().getView().findViewById(R.id.layoutNoContent).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aNewPostIsSentAndTheFeedReloadsWithIt() throws Exception {
        RecyclerView list = openFeed(2, 4);

        activity.fab.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        FeedNewActivity write = Robolectric.buildActivity(FeedNewActivity.class, started.intent).setup().get();
        write.findViewById(R.id.buttonSend).performClick();
        assertEquals(write.getString(R.string.errTextTooShort), ((EditText) write.findViewById(R.id.editText)).getError().toString());
        ((EditText) write.findViewById(R.id.editText)).setText("See you at the panel");
        write.findViewById(R.id.buttonSend).performClick();
        waitFor(write::isFinishing);

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        assertEquals("See you at the panel", ((FeedAdapter) list.getAdapter()).getItem(1).getText());
    }

    private static void optionsOf(RecyclerView list, int position) {
        row(list, position).findViewById(R.id.buttonFeedOptions).performClick();
    }

    @Test
    public void theOptionsOfAPostDependOnTheRoleAndTheAuthor() throws Exception {
        RecyclerView asAttendee = openFeed(2, 4);
        optionsOf(asAttendee, 2);
        assertTrue(popupShows(R.id.action_edit) && popupShows(R.id.action_remove) && !popupShows(R.id.action_pin));
        optionsOf(asAttendee, 3);
        assertTrue(popupShows(R.id.action_report) && !popupShows(R.id.action_remove));

        RecyclerView asAdmin = openFeed(1, 4);
        optionsOf(asAdmin, 0);
        assertTrue(popupShows(R.id.action_unpin) && !popupShows(R.id.action_pin));
        optionsOf(asAdmin, 1);
        assertTrue(popupShows(R.id.action_pin) && !popupShows(R.id.action_disapprove) && popupShows(R.id.action_remove));
    }

    @Test
    public void anOrganiserPinsAndApprovesPosts() throws Exception {
        RecyclerView list = openFeed(1, 4);

        assertTrue(row(list, 1).findViewById(R.id.buttonAction).isShown());
        row(list, 1).findViewById(R.id.buttonAction).performClick();
        waitFor(() -> record("feeds", "feedID", 43).get("approved").getAsString().equals("1"));

        optionsOf(list, 3);
        clickPopupItem(R.id.action_pin);
        confirm();
        waitFor(() -> ids(list).startsWith("42,40") || ids(list).startsWith("40,42"));
        assertEquals("1", record("feeds", "feedID", 42).get("pinned").getAsString());
    }

    @Test
    public void theAuthorEditsAndRemovesTheirPostAndOthersReportIt() throws Exception {
        RecyclerView list = openFeed(2, 4);

        optionsOf(list, 2);
        clickPopupItem(R.id.action_edit);
        android.app.Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editPost)).setText("Great keynote, Ana.");
        confirm();
        waitFor(() -> record("feeds", "feedID", 41).get("text").getAsString().equals("Great keynote, Ana."));

        optionsOf(list, 3);
        clickPopupItem(R.id.action_report);
        confirm();
        waitFor(() -> !ids(list).contains("42"));
        assertEquals("1", record("feeds", "feedID", 42).get("reported").getAsString());

        waitFor(() -> list.getAdapter().getItemCount() == 3);
        optionsOf(list, 2);
        clickPopupItem(R.id.action_remove);
        confirm();
        waitFor(() -> ids(list).equals("40,43"));
        assertFalse(api.records("feeds").toString().contains("\"feedID\":41,"));
    }
}
