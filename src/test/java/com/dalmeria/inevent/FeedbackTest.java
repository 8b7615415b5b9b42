package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.FeedbackAdapter;
import com.dalmeria.inevent.fragment.FeedbackFragment;
import com.dalmeria.view.RadioListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class FeedbackTest extends AppTestCase {

    private ActivityController<FeedbackActivity> openForm(Intent extras) throws Exception {
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class, extras).setup();
        LinearLayout questions = controller.get().findViewById(R.id.layoutContent);
        waitFor(() -> questions.getChildCount() > 0);
        return controller;
    }

    private static View question(FeedbackActivity form, int index) {
        return ((LinearLayout) form.findViewById(R.id.layoutContent)).getChildAt(index);
    }

    @Test
    public void anEventFormRefusesAMissingRequiredAnswerThenSendsAndShowsTheAnswersAgain() throws Exception {
        signIn(2);
        enterEvent(1);
        FeedbackActivity form = openForm(new Intent().putExtra("eventID", 1)).get();
        assertEquals("Rate the summit *", text(question(form, 0), R.id.answerTitle));

        ((EditText) question(form, 1).findViewById(R.id.answerText)).setText("More coffee");
        form.findViewById(R.id.btnDone).performClick();
        assertNotNull(((TextView) question(form, 0).findViewById(R.id.answerTitle)).getError());
        assertTrue(api.records("feedbackAnswers").size() == 0);

        ((RatingBar) question(form, 0).findViewById(R.id.answerInteger)).setRating(4);
        form.findViewById(R.id.btnDone).performClick();
        waitFor(form::isFinishing);
        assertEquals(form.getString(R.string.snackbar_text_thank_you), ShadowToast.getTextOfLatestToast());
        assertEquals("[{\"feedbackID\":\"100\",\"personID\":2,\"value\":\"4\"},{\"feedbackID\":\"101\",\"personID\":2,\"value\":\"More coffee\"}]",
                api.records("feedbackAnswers").toString().replaceAll(",\"date\":\"\\d+\"", ""));

        FeedbackActivity again = openForm(new Intent().putExtra("eventID", 1)).get();
        assertEquals(4f, ((RatingBar) question(again, 0).findViewById(R.id.answerInteger)).getRating(), 0f);
        assertEquals("More coffee", ((EditText) question(again, 1).findViewById(R.id.answerText)).getText().toString());
    }

    @Test
    public void theFormsOfAnActivityAMeetingAndOneQuestionAreLoadedAndAYesNoAnswerIsSent() throws Exception {
        signIn(2);
        enterEvent(1);
        assertEquals("Rate the meeting *", text(question(openForm(new Intent().putExtra("meetingID", 30)).get(), 0), R.id.answerTitle));
        assertEquals("Anything else?", text(question(openForm(new Intent().putExtra("feedbackID", 101)).get(), 0), R.id.answerTitle));

        FeedbackActivity form = openForm(new Intent().putExtra("activityID", 10)).get();
        assertEquals("Was the keynote useful? *", text(question(form, 0), R.id.answerTitle));
        ((RadioGroup) question(form, 0).findViewById(R.id.answerBool)).check(R.id.radioYes);
        form.findViewById(R.id.btnDone).performClick();
        waitFor(() -> api.records("feedbackAnswers").size() == 1);
        assertEquals("1", record("feedbackAnswers", "feedbackID", 120).get("value").getAsString());
    }

    @Test
    public void theEnrollmentFormCannotBeLeftUntilItsRequiredChoiceIsMade() throws Exception {
        signIn(2);
        enterEvent(1);
        EventActivity activity = Robolectric.buildActivity(EventActivity.class).setup().get();
        android.support.design.widget.BottomNavigationView bar = activity.findViewById(R.id.bottomBar);
        waitFor(() -> bar.getMenu().size() > 1);
        activity.showTab(com.dalmeria.inevent.content.Tab.Type.FORM);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FeedbackFragment);
        LinearLayout questions = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.layoutContent);
        waitFor(() -> questions.getChildCount() == 2);

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertNotNull(((TextView) questions.getChildAt(0).findViewById(R.id.answerTitle)).getError());

        RadioListView sizes = questions.getChildAt(0).findViewById(R.id.answersOptions);
        ((RadioButton) sizes.getChildAt(1)).setChecked(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void twoFormsOpenAtOnceKeepTheirOwnQuestionsAndAClosedOneStops() throws Exception {
        signIn(2);
        enterEvent(1);
        EventActivity activity = Robolectric.buildActivity(EventActivity.class).setup().get();
        waitFor(() -> ((android.support.design.widget.BottomNavigationView) activity.findViewById(R.id.bottomBar)).getMenu().size() > 1);
        activity.showTab(com.dalmeria.inevent.content.Tab.Type.FORM);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FeedbackFragment);
        LinearLayout enrollment = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.layoutContent);
        waitFor(() -> enrollment.getChildCount() == 2);
        String enrollmentQuestion = text(enrollment.getChildAt(0), R.id.answerTitle);

        // the event's form opened on top, from a notification
        ActivityController<FeedbackActivity> rating = openForm(new Intent().putExtra("eventID", 1));
        assertEquals("Rate the summit *", text(question(rating.get(), 0), R.id.answerTitle));
        assertEquals(enrollmentQuestion, text(enrollment.getChildAt(0), R.id.answerTitle));

        java.lang.reflect.Field helper = FeedbackFragment.class.getDeclaredField("feedbackHelper");
        helper.setAccessible(true);
        Object ratingHelper = helper.get(rating.get().getSupportFragmentManager().findFragmentById(R.id.container));
        rating.pause().stop().destroy();
        assertFalse(org.greenrobot.eventbus.EventBus.getDefault().isRegistered(ratingHelper));
    }

    @Test
    public void feedbackAdapterRowsWriteAnswersIntoTheirOwnQuestionEvenWhenRecycled() throws Exception {
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        FeedbackAdapter adapter = new FeedbackAdapter(host);
        FeedbackAdapter.Data yesNo = data(FeedbackAdapter.TYPE.BOOL, "1");
        FeedbackAdapter.Data other = data(FeedbackAdapter.TYPE.BOOL, "0");
        FeedbackAdapter.Data rating = data(FeedbackAdapter.TYPE.INTEGER, "2");
        adapter.setDataList(Arrays.asList(yesNo, other, rating));
        LinearLayout parent = new LinearLayout(host);

        View row = adapter.getView(0, null, parent);
        assertEquals(R.id.radioYes, ((RadioGroup) row.findViewById(R.id.answerBool)).getCheckedRadioButtonId());

        // the same row shows the next question: the first keeps its answer
        adapter.getView(1, row, parent);
        assertEquals("1", yesNo.value);
        ((RadioGroup) row.findViewById(R.id.answerBool)).check(R.id.radioYes);
        assertEquals("1", other.value);
        ((RadioGroup) row.findViewById(R.id.answerBool)).check(R.id.radioNo);
        assertEquals("0", other.value);
        assertEquals("1", yesNo.value);

        View stars = adapter.getView(2, null, parent);
        ((RatingBar) stars.findViewById(R.id.answerInteger)).setRating(5);
        assertEquals("5", rating.value);
    }

    private static FeedbackAdapter.Data data(FeedbackAdapter.TYPE type, String value) {
        FeedbackAdapter.Data data = new FeedbackAdapter.Data();
        data.type = type;
        data.title = type.name();
        data.value = value;
        return data;
    }
}
