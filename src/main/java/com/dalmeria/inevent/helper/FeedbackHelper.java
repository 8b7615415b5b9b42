/*
 * Loads a set of feedback questions over the event bus, builds a view for each and collects the
 * answers. loadFeedback records which request it made and posts one of four service events, chosen
 * by the selection. The bus handlers keep only replies whose URL query parameters match that
 * record (for errors, the selection) and parse the JSON into Data objects for feedbackLoadSuccess.
 * The caller passes that list to buildFeedbackViews, whose listeners write each answer back into
 * its Data while the user edits. actionSendFeedback then validates those values and passes the
 * non-empty ones to onFeedbackSubmit. The constructor registers on the bus, so stop() must be
 * called when the form closes.
 */
package com.dalmeria.inevent.helper;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.AbstractModel;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.FeedbackService;
import com.dalmeria.view.RadioListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import okhttp3.HttpUrl;
import retrofit2.Response;

/**
 * A feedback form shown whole: loads the questions through FeedbackService, builds one view per
 * question, checks the required ones and hands the answers to the FeedbackListener.
 */
public class FeedbackHelper {

    /**
     * The kind of owner whose questions are loaded; it selects both the service event and the
     * query parameter used to recognise the reply.
     */
    public enum SELECTION {
        event,
        activity,
        meeting,
        form,
        single
    }

    /**
     * Answer kinds; bindAnswer shows one input for each kind, and MULTIPLE and SELECT share the
     * option list, so both keep a single chosen option.
     */
    public enum TYPE {
        BOOL,
        INTEGER,
        TEXT,
        MULTIPLE,
        SELECT
    }

    public interface FeedbackListener {
        void feedbackLoadSuccess(List<Data> dataList);

        void feedbackLoadError();

        void feedbackViewsSuccess();

        void feedbackViewsNoFeedback();

        void onFeedbackSubmit(JsonArray answer);
    }

    /**
     * One question; value is the answer as text ("" when unanswered): "1"/"0" for BOOL, a whole
     * number for INTEGER, an option ID for MULTIPLE and SELECT.
     */
    public static class Data implements Serializable {
        public int feedbackID;
        public String title;
        public String value;
        public boolean required;
        public TYPE type;
        public List<Option> options = new ArrayList<>();
    }

    public static class Option implements Serializable {
        public int feedbackOptionID;
        public String feedbackOptionText;
    }

    private final FeedbackListener feedbackListener;
    /**
     * This helper's own request (the query parameter naming the form, and the selection for the
     * event's forms): other helpers' replies are not its.
     */
    private String askedKey;
    /**
     * Set by loadFeedback; while it is null, isOwn rejects every reply.
     */
    private String askedID;
    /**
     * Set only for the event and form selections; otherwise it is null and the reply's selection
     * parameter is not checked.
     */
    private String askedSelection;

    public FeedbackHelper(FeedbackListener feedbackListener) {
        this.feedbackListener = feedbackListener;
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    /**
     * The form is closed: its helper takes no more replies.
     */
    public void stop() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * Matches a reply by the URL of the request that produced it: after loadFeedback(activity,
     * user, 42), only a reply whose URL has activityID=42 is accepted.
     */
    private boolean isOwn(Response<JsonElement> response) {
        HttpUrl url = response.raw().request().url();
        return askedID != null && askedID.equals(url.queryParameter(askedKey))
                && (askedSelection == null || askedSelection.equals(url.queryParameter("selection")));
    }

    /**
     * Error events carry only a selection. Activity, meeting and single requests (askedSelection
     * null) match any error that has no selection; event and form requests match only their own
     * selection string.
     */
    private boolean isOwn(String selection) {
        return askedID != null && (askedSelection == null ? selection == null : askedSelection.equals(selection));
    }

    public void loadFeedback(SELECTION selection, Person user, Integer id) {
        // String.valueOf on a null Integer gives "null", so askedID is never null after this call.
        askedID = String.valueOf(id);
        askedSelection = selection == SELECTION.event ? FeedbackService.SELECTION_EVENT
                : selection == SELECTION.form ? FeedbackService.SELECTION_REGISTRATION : null;
        // Event and form requests are both keyed by eventID; askedSelection tells them apart.
        askedKey = selection == SELECTION.activity ? "activityID" : selection == SELECTION.meeting ? "meetingID"
                : selection == SELECTION.single ? "feedbackID" : "eventID";
        switch (selection) {
            case event:
                EventBus.getDefault().post(new FeedbackService.GetFeedbackBySelectionEvent(user, String.valueOf(id), FeedbackService.SELECTION_EVENT));
                break;
            case activity:
                EventBus.getDefault().post(new FeedbackService.GetFeedbackEvent(user, id));
                break;
            case meeting:
                EventBus.getDefault().post(new FeedbackService.GetMeetingFeedbackEvent(user, String.valueOf(id)));
                break;
            case form:
                EventBus.getDefault().post(new FeedbackService.GetFeedbackBySelectionEvent(user, String.valueOf(id), FeedbackService.SELECTION_REGISTRATION));
                break;
            case single:
                EventBus.getDefault().post(new FeedbackService.GetSingleFeedbackEvent(user, String.valueOf(id)));
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotFeedbackEvent(FeedbackService.GotFeedbackEvent event) {
        if (isOwn(event.response)) {
            handleFeedbackResult(event.response);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotFeedbackBySelectionEvent(FeedbackService.GotFeedbackBySelectionEvent event) {
        if (isOwn(event.response)) {
            handleFeedbackResult(event.response);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMeetingFeedbackEvent(FeedbackService.GotMeetingFeedbackEvent event) {
        if (isOwn(event.response)) {
            handleFeedbackResult(event.response);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotSingleFeedbackEvent(FeedbackService.GotSingleFeedbackEvent event) {
        if (isOwn(event.response)) {
            handleFeedbackResult(event.response);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFeedbackErrorEvent(FeedbackService.GetFeedbackErrorEvent event) {
        if (isOwn(event.selection)) {
            feedbackListener.feedbackLoadError();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoFeedbackAvaible(FeedbackService.NoFeedbackAvaibleEvent event) {
        if (isOwn(event.selection)) {
            feedbackListener.feedbackLoadError();
        }
    }

    /**
     * The questions of {"data":[...]}; a question's earlier answer, if any, is in "answer".
     */
    private void handleFeedbackResult(Response<JsonElement> response) {
        List<Data> dataList = new ArrayList<>();
        if (response.body() != null) {
            // Expects a JSON object holding a "data" array. A null body gives an empty list, which
            // still goes to feedbackLoadSuccess.
            for (JsonElement element : response.body().getAsJsonObject().getAsJsonArray("data")) {
                JsonObject question = element.getAsJsonObject();
                Data data = new Data();
                // A feedbackID that doesn't parse becomes 0.
                data.feedbackID = AbstractModel.parseInt(AbstractModel.getWithEH(question, "feedbackID"), 0);
                data.title = AbstractModel.getWithEH(question, "text");
                data.value = AbstractModel.getWithEH(question, "answer");
                // Only the exact text "1" makes a question required.
                data.required = AbstractModel.getWithEH(question, "required").equals("1");
                try {
                    // The type is matched without regard to case by upper-casing it; an unknown or
                    // empty type falls back to TEXT.
                    data.type = TYPE.valueOf(AbstractModel.getWithEH(question, "type").toUpperCase());
                } catch (IllegalArgumentException textLike) {
                    data.type = TYPE.TEXT;
                }
                JsonElement options = question.get("options");
                if (options != null && options.isJsonArray()) {
                    for (JsonElement optionElement : options.getAsJsonArray()) {
                        Option option = new Option();
                        // An option ID that doesn't parse becomes 0; the label comes from the
                        // option's "value" field.
                        option.feedbackOptionID = AbstractModel.parseInt(AbstractModel.getWithEH(optionElement.getAsJsonObject(), "feedbackOptionID"), 0);
                        option.feedbackOptionText = AbstractModel.getWithEH(optionElement.getAsJsonObject(), "value");
                        data.options.add(option);
                    }
                }
                dataList.add(data);
            }
        }
        feedbackListener.feedbackLoadSuccess(dataList);
    }

    /**
     * Every question at once in layoutContent, from the layout given; with showOldAnswers the
     * earlier answers are filled in, else the form starts empty.
     */
    public void buildFeedbackViews(List<Data> dataList, int layoutID, boolean showOldAnswers, boolean allowSelectMany, ViewGroup layoutContent) {
        // Old views are removed first, so building again into the same container doesn't duplicate
        // questions.
        layoutContent.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(layoutContent.getContext());
        for (final Data data : dataList) {
            if (!showOldAnswers) {
                // This writes into the shared Data objects, so the earlier answers are lost from
                // the list too, not only from the views.
                data.value = "";
            }
            View view = inflater.inflate(layoutID, layoutContent, false);
            // The tag links each view to its Data; validateFeedback reads the questions back from
            // these tags, not from its list argument.
            view.setTag(data);
            ((TextView) view.findViewById(R.id.answerTitle)).setText(data.required ? data.title + " *" : data.title);
            bindAnswer(view, data);
            layoutContent.addView(view);
        }
        if (dataList.isEmpty()) {
            feedbackListener.feedbackViewsNoFeedback();
        } else {
            feedbackListener.feedbackViewsSuccess();
        }
    }

    private void bindAnswer(View view, final Data data) {
        EditText answerText = view.findViewById(R.id.answerText);
        RatingBar answerInteger = view.findViewById(R.id.answerInteger);
        RadioGroup answerBool = view.findViewById(R.id.answerBool);
        RadioListView answersOptions = view.findViewById(R.id.answersOptions);
        // The layout must contain all four inputs; only the one matching the type is visible.
        answerText.setVisibility(data.type == TYPE.TEXT ? View.VISIBLE : View.GONE);
        answerInteger.setVisibility(data.type == TYPE.INTEGER ? View.VISIBLE : View.GONE);
        answerBool.setVisibility(data.type == TYPE.BOOL ? View.VISIBLE : View.GONE);
        answersOptions.setVisibility(data.type == TYPE.MULTIPLE || data.type == TYPE.SELECT ? View.VISIBLE : View.GONE);

        switch (data.type) {
            case TEXT:
                answerText.setText(data.value);
                answerText.addTextChangedListener(new android.text.TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(android.text.Editable s) {
                        // Each edit copies the full text into data.value, so the Data always holds
                        // the current answer.
                        data.value = s.toString();
                    }
                });
                break;
            case INTEGER:
                // A missing or non-numeric earlier answer shows as 0 stars.
                answerInteger.setRating(AbstractModel.parseInt(data.value, 0));
                answerInteger.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        // Stars are cut to a whole number, and 0 counts as unanswered, so a
                        // required rating needs at least one star.
                        data.value = rating == 0 ? "" : String.valueOf((int) rating);
                    }
                });
                break;
            case BOOL:
                // An empty value leaves both buttons unchecked; any value other than "1" checks
                // No.
                if (!data.value.equals("")) {
                    answerBool.check(data.value.equals("1") ? R.id.radioYes : R.id.radioNo);
                }
                answerBool.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Any checked id other than Yes stores "0".
                        data.value = checkedId == R.id.radioYes ? "1" : "0";
                    }
                });
                break;
            default:
                List<RadioListView.Option> options = new ArrayList<>();
                for (Option option : data.options) {
                    String value = String.valueOf(option.feedbackOptionID);
                    // An option is checked at the start when its ID text equals the stored answer.
                    options.add(new RadioListView.Option(value, option.feedbackOptionText, value.equals(data.value)));
                }
                answersOptions.setOnCheckedChangeListener(new RadioListView.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChange(RadioListView.Option option) {
                        // Choosing an option stores its ID text, which is also the form in which
                        // answers are sent.
                        data.value = option.value;
                    }
                });
                answersOptions.setOptionList(options);
                break;
        }
    }

    /**
     * Marks every required question left unanswered and scrolls to the first of them; true means
     * there was one.
     */
    public boolean validateFeedback(List<Data> dataList, final ScrollView scrollView, ViewGroup layoutContent) {
        View first = null;
        for (int i = 0; i < layoutContent.getChildCount(); i++) {
            View view = layoutContent.getChildAt(i);
            Data data = (Data) view.getTag();
            // An answer of only whitespace counts as missing.
            boolean missing = data.required && data.value.trim().isEmpty();
            TextView title = view.findViewById(R.id.answerTitle);
            // Colours and errors are set on every pass, so titles answered since the last check
            // lose their mark.
            title.setTextColor(missing ? Color.RED : Color.BLACK);
            title.setError(missing ? title.getContext().getString(R.string.feedback_required) : null);
            if (missing && first == null) {
                first = view;
            }
        }
        if (first != null) {
            // The offset is read now, but the scroll is posted so that it runs after pending
            // layout.
            final int top = first.getTop();
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, top);
                }
            });
        }
        return first != null;
    }

    /**
     * Sends the answered questions, [{feedbackID, value}], unless a required one is missing.
     */
    public void actionSendFeedback(List<Data> dataList, ScrollView scrollView, ViewGroup layoutContent) {
        // A null list sends nothing; a missing required answer also sends nothing and leaves the
        // marks and scroll from validation in place.
        if (dataList == null || validateFeedback(dataList, scrollView, layoutContent)) {
            return;
        }
        JsonArray answers = new JsonArray();
        for (Data data : dataList) {
            // Unanswered optional questions are left out, and the ID goes out as a string, e.g.
            // {"feedbackID":"7","value":"1"}.
            if (!data.value.trim().isEmpty()) {
                JsonObject answer = new JsonObject();
                answer.addProperty("feedbackID", String.valueOf(data.feedbackID));
                answer.addProperty("value", data.value);
                answers.add(answer);
            }
        }
        feedbackListener.onFeedbackSubmit(answers);
    }
}
