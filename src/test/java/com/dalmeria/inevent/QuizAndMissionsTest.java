/*
 * Tests lecture quizzes and the gamification missions against the stub API. Quiz tests open
 * QuizActivity for lecture 10, answer in DialogQuizActivity and pass its result back by hand.
 * Mission tests open the gamification tab of EventActivity through openMissions, which stores the
 * controller in the shared events field; later steps use it to find the fragment or end the
 * activity. HeldMissions is registered on the default EventBus to swallow one missions reply, and
 * it must be unregistered again.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class QuizAndMissionsTest extends AppTestCase {

    /**
     * The one-element array acts as an out parameter: the controller goes back through screen[0],
     * while the quiz list is the return value. The current lecture must be set before the activity
     * is built, because the quiz list is loaded for that lecture.
     */
    private ListView openQuizzes(ActivityController<QuizActivity>[] screen) throws Exception {
        GlobalContents.getGlobalContents(app()).setCurrentLecture(new Lecture(record("activities", "activityID", 10)));
        screen[0] = Robolectric.buildActivity(QuizActivity.class).setup();
        ListView quizzes = screen[0].get().findViewById(R.id.listView);
        waitFor(() -> quizzes.getAdapter() != null && quizzes.getAdapter().getCount() == 1);
        return quizzes;
    }

    /**
     * Creating the generic ActivityController array needs an unchecked conversion.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void aQuizIsAnsweredWithAChosenOptionThenShowsTheVotesAndTheAnswer() throws Exception {
        signIn(2);
        enterEvent(1);
        ActivityController<QuizActivity>[] screen = new ActivityController[1];
        ListView quizzes = openQuizzes(screen);
        View row = quizzes.getAdapter().getView(0, null, quizzes);
        assertEquals("Which track did you like most?", text(row, R.id.quizText));

        row.findViewById(R.id.buttonAnswer).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen[0].get()).getNextStartedActivityForResult();
        DialogQuizActivity dialog = Robolectric.buildActivity(DialogQuizActivity.class, started.intent).setup().get();
        RecyclerView options = dialog.findViewById(R.id.recyclerView);
        waitFor(() -> options.getAdapter() != null && options.getAdapter().getItemCount() == 3);

        // Submitting with no option chosen must be refused with a snackbar, and nothing is sent.
        dialog.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> snackbarText(dialog) != null);
        assertEquals(dialog.getString(R.string.choose_one_option), snackbarText(dialog));

        row(options, 1).performClick();
        dialog.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> dialog.getString(R.string.toastThanksQuiz).equals(ShadowToast.getTextOfLatestToast()));
        // Carla chose Design before; Bruno's Marketing makes one vote of two each
        assertEquals("Design (50%)", text(row(options, 0), R.id.text));
        assertEquals("Marketing (50%)", text(row(options, 1), R.id.text));
        // The second row, index 1, is option 2, and that is the option stored for person 2.
        assertEquals(2, record("quizAnswers", "personID", 2).get("optionID").getAsInt());

        dialog.findViewById(R.id.btnNext).performClick();
        // The dialog's own result Intent is handed back with code 101, the result the quiz list
        // handles after Next.
        shadowOf(screen[0].get()).receiveResult(started.intent, 101, shadowOf(dialog).getResultIntent());
        // The list row is rebuilt with getView each time, because the answered state only shows in
        // newly bound views.
        waitFor(() -> quizzes.getAdapter().getView(0, null, quizzes).findViewById(R.id.buttonSeeAnswers).getVisibility() == View.VISIBLE);
        assertEquals(dialog.getString(R.string.text_your_answer) + " Marketing", text(quizzes.getAdapter().getView(0, null, quizzes), R.id.quizAnswer));

        // See answers: the server's votes, Bruno's own counted once
        quizzes.getAdapter().getView(0, null, quizzes).findViewById(R.id.buttonSeeAnswers).performClick();
        DialogQuizActivity answers = Robolectric.buildActivity(DialogQuizActivity.class,
                shadowOf(screen[0].get()).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView votes = answers.findViewById(R.id.recyclerView);
        waitFor(() -> votes.getAdapter() != null && votes.getAdapter().getItemCount() == 3);
        assertEquals("Design (50%)", text(row(votes, 0), R.id.text));
        assertEquals("Marketing (50%)", text(row(votes, 1), R.id.text));
    }

    @Test
    public void aQuizIsRefusedToAnOrganiserAndOutsideTheActivityAndWithoutAQuiz() throws Exception {
        signIn(1);
        enterEvent(1);
        // Quiz 60 is opened directly by quizID, with no list screen in between.
        Intent quiz = new Intent(app(), DialogQuizActivity.class).putExtra("quizID", 60);
        DialogQuizActivity asOrganiser = Robolectric.buildActivity(DialogQuizActivity.class, quiz).setup().get();
        RecyclerView options = asOrganiser.findViewById(R.id.recyclerView);
        waitFor(() -> options.getAdapter() != null && options.getAdapter().getItemCount() == 3);
        row(options, 0).performClick();
        asOrganiser.findViewById(R.id.btnSubmit).performClick();
        // Person 1, the organiser, gets the organiser toast instead of having an answer saved.
        waitFor(() -> asOrganiser.getString(R.string.toastOrganizerCannotAnswer).equals(ShadowToast.getTextOfLatestToast()));

        signIn(5);
        enterEvent(1);
        DialogQuizActivity outsider = Robolectric.buildActivity(DialogQuizActivity.class, quiz).setup().get();
        RecyclerView choices = outsider.findViewById(R.id.recyclerView);
        waitFor(() -> choices.getAdapter() != null && choices.getAdapter().getItemCount() == 3);
        row(choices, 0).performClick();
        outsider.findViewById(R.id.btnSubmit).performClick();
        // Person 5 is refused as not enrolled in the lecture.
        waitFor(() -> outsider.getString(R.string.notEnroledLecture).equals(ShadowToast.getTextOfLatestToast()));

        // posted is cleared so the check below sees only events from the screen opened without a
        // quizID.
        posted.clear();
        Activity none = Robolectric.buildActivity(DialogQuizActivity.class, new Intent(app(), DialogQuizActivity.class)).setup().get();
        assertTrue(none.isFinishing());
        // Without a quizID the screen must finish at once and never ask for a quiz.
        assertTrue(posted.stream().noneMatch(e -> e instanceof com.dalmeria.inevent.service.QuizService.GetQuizEvent));
    }

    /**
     * Set by openMissions and by the reload test, and read after their helpers return, for example
     * to pause, destroy or find the fragment.
     */
    private ActivityController<EventActivity> events;

    /** Takes the first missions reply away from the screen, as if it came while the screen was left. */
    public static class HeldMissions {
        /**
         * volatile because waitFor reads it on the test thread, while EventBus may deliver on
         * another.
         */
        volatile com.dalmeria.inevent.service.GamingService.GamingTasksLoaded reply;

        /**
         * Priority 1 runs this handler before the default-priority subscribers, so cancelling here
         * keeps the first reply from the missions screen.
         */
        @org.greenrobot.eventbus.Subscribe(priority = 1)
        public void onMissions(com.dalmeria.inevent.service.GamingService.GamingTasksLoaded loaded) {
            // Only the first reply is taken. Later replies, like the one after resume, pass
            // through to the screen.
            if (reply == null) {
                reply = loaded;
                org.greenrobot.eventbus.EventBus.getDefault().cancelEventDelivery(loaded);
            }
        }
    }

    @Test
    public void missionsLeftWhileTheyLoadAreLoadedWhenTheScreenComesBack() throws Exception {
        HeldMissions held = new HeldMissions();
        org.greenrobot.eventbus.EventBus.getDefault().register(held);
        try {
            signIn(3);
            enterEvent(1);
            events = Robolectric.buildActivity(EventActivity.class).setup();
            EventActivity activity = events.get();
            waitFor(() -> ((android.support.design.widget.BottomNavigationView) activity.findViewById(R.id.bottomBar)).getMenu().size() > 1);
            activity.showTab(com.dalmeria.inevent.content.Tab.Type.GAMIFICATION);
            waitFor(() -> held.reply != null);
            // Pause, idle the main looper, then resume, so the screen comes back after the
            // swallowed reply and must load again on its own.
            events.pause();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            events.resume();
        } finally {
            // Unregistering in finally keeps the swallowing handler out of later tests even when a
            // step fails.
            org.greenrobot.eventbus.EventBus.getDefault().unregister(held);
        }
        RecyclerView tasks = events.get().getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.recyclerView);
        waitFor(() -> tasks.getAdapter().getItemCount() == 2);
        // The loading dialog left from the lost load must be closed once the missions arrive.
        assertTrue(!org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    private RecyclerView openMissions(int personID) throws Exception {
        signIn(personID);
        enterEvent(1);
        events = Robolectric.buildActivity(EventActivity.class).setup();
        EventActivity activity = events.get();
        waitFor(() -> ((android.support.design.widget.BottomNavigationView) activity.findViewById(R.id.bottomBar)).getMenu().size() > 1);
        activity.showTab(com.dalmeria.inevent.content.Tab.Type.GAMIFICATION);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof com.dalmeria.inevent.fragment.GamingTasksFragment
                && activity.getSupportFragmentManager().findFragmentById(R.id.container).getView() != null);
        RecyclerView tasks = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.recyclerView);
        waitFor(() -> tasks.getAdapter().getItemCount() == 2);
        return tasks;
    }

    private static String statusOf(View row) {
        android.widget.LinearLayout tag = row.findViewById(R.id.statusTag);
        // A hidden tag means no status and gives "". Otherwise the status text is the tag's last
        // child.
        return tag.getVisibility() != View.VISIBLE ? "" : ((android.widget.TextView) tag.getChildAt(tag.getChildCount() - 1)).getText().toString();
    }

    @Test
    public void missionsShowPointsAndTheAttendeesStatusAndStayListedOffline() throws Exception {
        RecyclerView tasks = openMissions(3);
        assertEquals("Visit three booths", text(row(tasks, 0), R.id.text));
        assertEquals(app().getString(R.string.completed), statusOf(row(tasks, 0)));
        assertEquals(app().getString(R.string.pending), statusOf(row(tasks, 1)));

        // With the API stopped, the refresh must fail and post LoadGamingTaskError, but the two
        // missions already shown must stay listed.
        api.stop();
        ((com.dalmeria.inevent.fragment.GamingTasksFragment) events.get().getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        awaitEvent(com.dalmeria.inevent.service.GamingService.LoadGamingTaskError.class);
        waitFor(() -> tasks.getAdapter().getItemCount() == 2);
        // The server is started again on the port of the configured API URL, so later tests reach
        // it at the same address.
        api = new com.dalmeria.inevent.stub.ApiServer().start(java.net.URI.create(System.getProperty("inevent.api.url")).getPort());
    }

    @Test
    public void aMissionIsDoneFromItsDetailAndOrganisersSeeTheLeaderboard() throws Exception {
        RecyclerView tasks = openMissions(2);
        row(tasks, 1).performClick();
        Intent detail = shadowOf(events.get()).getNextStartedActivity();
        Activity task = Robolectric.buildActivity(GamingTaskDetailActivity.class, detail).setup().get();
        // Doing the mission must hide its button once the server has recorded it.
        task.findViewById(R.id.buttonDo).performClick();
        waitFor(() -> task.findViewById(R.id.buttonDo).getVisibility() == View.GONE);
        assertTrue(api.records("gamificationPersons").toString().contains("\"gamificationID\":71,\"personID\":2"));
        // The first EventActivity is ended before the organiser opens a new one in the same events
        // field.
        events.pause().stop().destroy();

        tasks = openMissions(1);
        // The organiser sees no status tag on the mission.
        assertEquals("", statusOf(row(tasks, 0)));
        shadowOf(events.get()).clickMenuItem(R.id.ranking);
        Activity podium = Robolectric.buildActivity(GamingPodiumActivity.class, shadowOf(events.get()).getNextStartedActivity()).setup().get();
        ListView board = podium.findViewById(R.id.listView);
        // The podium lists one entry, the person who completed a mission.
        waitFor(() -> board.getAdapter() != null && board.getAdapter().getCount() == 1);
        assertTrue(board.getAdapter().getItem(0).toString().contains("Carla Mendes"));
    }
}
