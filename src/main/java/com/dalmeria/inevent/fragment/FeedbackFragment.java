/*
 * Shows a feedback or rating form and sends the user's answers. The ids and the enrollment flag
 * from the arguments choose which form `loadFeedback` asks `FeedbackHelper` for. The helper
 * reports back through the listener built in `configureFeedbackHelper`, which builds the question
 * views into `layoutContent` and stores the loaded `dataList`. The Done button hands that list
 * back to the helper, and a non-empty answer goes out as an `AnswerFeedbackEvent` on the EventBus.
 * The reply comes back through the two `@Subscribe` methods, and each one ends in
 * `handleAnswerFeedbackResponse`.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FeedbackHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.BackPressedListener;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.FeedbackService;
import com.google.gson.JsonArray;

import java.io.Serializable;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_NOT_ACCEPTABLE;
import static java.net.HttpURLConnection.HTTP_OK;

public class FeedbackFragment extends InEventFragment implements BackPressedListener, InEventTab {
    /**
     * Each id defaults to -1, meaning not given; `loadFeedback` checks them in a fixed order and
     * uses the first one that is set.
     */
    private int eventID;
    private int meetingID;
    private int activityID;
    private int feedbackID;
    /**
     * When true, the screen works as an enrollment form: the title comes from the tool's tab text,
     * result codes are set on the activity, and leaving requires the answers to pass validation.
     */
    private boolean enrollment;

    private LinearLayout layoutContent;
    private ScrollView scrollView;

    private FeedbackHelper feedbackHelper;
    /**
     * The loaded questions, shared by view building, sending, validation and saved state; null
     * until a load succeeds or a saved copy is restored.
     */
    private List<FeedbackHelper.Data> dataList;

    private Person user;

    /**
     * Created on first use by `setProgress` and reused after that, so only one dialog is ever
     * shown.
     */
    private ProgressDialog feedbackProgressDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The arguments bundle must be set; it is read here without a null check.
        eventID = getArguments().getInt("eventID", -1);
        activityID = getArguments().getInt("activityID", -1);
        feedbackID = getArguments().getInt("feedbackID", -1);
        meetingID = getArguments().getInt("meetingID", -1);
        enrollment = getArguments().getBoolean("enrollment", false);

        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        user = globalContents.getAuthenticatedUser();

        // A restored list lets `onViewCreated` rebuild the views without a new load. If reading or
        // casting fails, `dataList` stays null and a fresh load runs instead.
        if (savedInstanceState != null) {
            try {
                dataList = (List<FeedbackHelper.Data>) savedInstanceState.getSerializable("dataList");
            } catch (Exception ignored) {}
        }

        // Must run before `onViewCreated`, which uses `feedbackHelper` both for the Done button
        // and for loading.
        configureFeedbackHelper();
    }

    /**
     * Only the first call creates the helper. A later call, such as the one from `onResume`,
     * builds a listener but leaves the existing helper and its listener in place.
     */
    private void configureFeedbackHelper() {
        FeedbackHelper.FeedbackListener feedbackListener = new FeedbackHelper.FeedbackListener() {
            @Override
            public void feedbackLoadSuccess(List<FeedbackHelper.Data> dataList) {
                Log.d("FEEDABCK", "feedbackLoadSuccess");
                // The list is stored before the views are built, so Done, validation and saved
                // state all see it. The progress dialog stays up until `feedbackViewsSuccess`
                // arrives.
                FeedbackFragment.this.dataList = dataList;
                feedbackHelper.buildFeedbackViews(dataList, R.layout.adapter_feedback, true, false, layoutContent);
            }

            @Override
            public void feedbackLoadError() {
                // A failed load leaves nothing to show, so the host activity is closed after the
                // toast.
                Log.d("FEEDABCK", "feedbackLoadError");
                setProgress(false);
                ToastHelper.make(R.string.toastNoFeedbackAvailable, getActivity());
                getActivity().finish();
            }

            @Override
            public void feedbackViewsSuccess() {
                Log.d("FEEDABCK", "feedbackViewsSuccess");
                setProgress(false);
            }

            @Override
            public void feedbackViewsNoFeedback() {
                Log.d("FEEDABCK", "feedbackViewsNoFeedback");
                setProgress(false);
                ToastHelper.make(R.string.toastNoFeedbackAvailable, getActivity());
                getActivity().finish();
            }

            @Override
            public void onFeedbackSubmit(JsonArray answer) {
                Log.d("FEEDABCK", "onFeedbackSubmit");
                // An empty answer array counts as finished: the thank-you path runs without a
                // network call. Otherwise the request is posted, and its reply arrives in
                // `onAnsweredFeedbackEvent` or `onAnswerFeedbackErrorEvent`.
                if (answer.size() == 0) {
                    handleAnswerFeedbackResponse(R.string.snackbar_text_thank_you, true);
                } else {
                    setProgress(true);
                    EventBus.getDefault().post(new FeedbackService.AnswerFeedbackEvent(eventID, user, answer.toString()));
                }
            }
        };

        if (feedbackHelper == null)
            feedbackHelper = new FeedbackHelper(feedbackListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        layoutContent = (LinearLayout) view.findViewById(R.id.layoutContent);
        Button btnDone = (Button) view.findViewById(R.id.btnDone);

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feedbackHelper.actionSendFeedback(dataList, scrollView, layoutContent);
            }
        });


        // Enrollment mode keeps the activity's up button as it is; rating mode enables it, and it
        // is handled in `onOptionsItemSelected`.
        if (enrollment) {
            ((ToolbarActivity) getActivity()).getSupportActionBar().setTitle(GlobalContents.getTool(getActivity()).getTabText("form", getString(R.string.prequalify)));
        }
        else {
            ((ToolbarActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.rating));
            ((ToolbarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // RESULT_OK is set first. `loadFeedback` may replace it with 16 on the enrollment event
        // path, for example with enrollment true, eventID 7 and activityID -1. A restored list
        // skips the load, so the result stays RESULT_OK.
        if (enrollment) {
            getActivity().setResult(Activity.RESULT_OK);
        }

        if (dataList != null) {
            feedbackHelper.buildFeedbackViews(dataList, R.layout.adapter_feedback, true, false, layoutContent);
        } else {
            loadFeedback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered from resume until stop, so a reply that arrives while the fragment is paused
        // but not yet stopped is still handled.
        EventBusHelper.register(EventBus.getDefault(), this);

        configureFeedbackHelper();
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The form's helper stops with it.
        feedbackHelper.stop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The cast throws if the list type is not Serializable. That exception is swallowed and
        // the list is not saved. An empty list is not saved either, so it is loaded again after
        // recreation.
        try {
            if (dataList != null && dataList.size() > 0) {
                outState.putSerializable("dataList", (Serializable) dataList);
            }
        } catch (Exception ignored) {}
    }

    private void setProgress(boolean progress) {
        if (feedbackProgressDialog == null) {
            feedbackProgressDialog = new ProgressDialog(getActivity());
            feedbackProgressDialog.setMessage(getString(R.string.progress_please_wait));
            feedbackProgressDialog.setIndeterminate(true);
            // Cancelling the dialog goes through the back logic, so in enrollment mode a form that
            // fails validation keeps the user on screen.
            feedbackProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    onBackPressed();
                }
            });
        }

        if (progress) feedbackProgressDialog.show();
        else feedbackProgressDialog.dismiss();
    }

    /**
     * Order decides the form: activity, then event (as form or event), then meeting, then single.
     * With activityID 3 and eventID 7, the activity form loads. If none is set, the activity
     * finishes.
     */
    public void loadFeedback() {
        setProgress(true);

        if (activityID != -1)
            feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.activity, user, activityID);
        else if (eventID != -1) {
            if (enrollment) {
                feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.form, user, eventID);
                getActivity().setResult(16);
            }
            else
                feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.event, user, eventID);
        }
        else if (meetingID != -1)
            feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.meeting, user, meetingID);
        else if (feedbackID != -1) {
            feedbackHelper.loadFeedback(FeedbackHelper.SELECTION.single, user, feedbackID);
        }
        else getActivity().finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAnsweredFeedbackEvent(FeedbackService.AnsweredFeedbackEvent event) {
        // 200 thanks the user, 403 reports not enrolled, 406 reports that answers can't change,
        // and any other code shows a generic error.
        int code = event.response.code();

        if (code == HTTP_OK) handleAnswerFeedbackResponse(R.string.snackbar_text_thank_you, true);
        else if (code == HTTP_FORBIDDEN) handleAnswerFeedbackResponse(R.string.not_enrolled_to_event, false);
        else if (code == HTTP_NOT_ACCEPTABLE) handleAnswerFeedbackResponse(R.string.cant_change_answers, false);
        else handleAnswerFeedbackResponse(R.string.toastSomethingWentWrong, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAnswerFeedbackErrorEvent(FeedbackService.AnswerFeedbackErrorEvent event) {
        handleAnswerFeedbackResponse(R.string.toastNetworkError, false);
    }

    /**
     * Every answer outcome passes through here: the progress dialog is hidden, the message is
     * shown, and the host activity closes.
     */
    public void handleAnswerFeedbackResponse(int messageID, boolean feedbackSent) {
        setProgress(false);
        ToastHelper.make(messageID, getActivity());
        getActivity().finish();
    }

    /**
     * Returns true when the screen is left. In enrollment mode `validateFeedback` returns true on
     * an error, and then nothing closes and false is returned.
     */
    public boolean cancel() {
        if (enrollment) {
            boolean error = feedbackHelper.validateFeedback(dataList, scrollView, layoutContent);
            if (!error) {
                getActivity().finish();
                GlobalContents.slideTransitionFinish(getActivity());
                return true;
            }
            else return false;
        } else {
            getActivity().finish();
            GlobalContents.slideTransitionFinish(getActivity());
            return true;
        }
    }

    @Override
    public boolean onBackPressed() {
        return cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button follows the same path as back and is reported as handled even when
        // validation keeps the screen open.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.FORM;
    }

    @Override
    public void onTabReSelect() {

    }

}
