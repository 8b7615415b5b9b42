/*
 * Loads a set of feedback questions through an EventBus request, parses the JSON reply into Data
 * and Option objects, and shows them one at a time as a wizard inside a given ViewGroup, ending
 * with the answers packed into a JSON array. loadFeedback posts the request, and one of the
 * @Subscribe handlers passes the reply to handleFeedbackResult, which hands the parsed list to
 * FeedbackListener.feedbackLoadSuccess. buildFeedbackViews takes such a list, puts each parent
 * before its children, and starts addViews. indexQuestion, dataList, layoutContent and root are
 * shared state: nextQuestion and previousQuestion move the index and call addViews, which draws
 * the current question or, past the last one, calls sendFeedback. buildFeedbackViews must run
 * before back() or any navigation, because those read dataList and layoutContent; two static
 * helpers check and format CPF numbers.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.QuestionsAdapter;
import com.dalmeria.inevent.content.AbstractModel;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.FeedbackService;
import com.dalmeria.view.CustomRatingBar;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.RadioListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eightbitlab.com.blurview.BlurView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

public class FeedbackHelperTotem {
    /**
     * Index into dataList of the question on screen. addViews reads it, and nextQuestion and
     * previousQuestion move it. It reaches dataList.size() when the answers are sent, or -1 when
     * the user backs out past the first question.
     */
    private int indexQuestion = 0;
    /** Set while the user goes back, so a skipped child question is passed over backwards too. */
    private boolean goingBack = false;
    /**
     * Taken from layoutContent in buildFeedbackViews, and used to inflate every question layout
     * and to set up the blurs.
     */
    private Context context;
    /**
     * The ordered list built by buildFeedbackViews, not the list passed in. Each entry's value
     * field holds the current answer and is what sendFeedback reads.
     */
    private List<Data> dataList;
    /**
     * The view that each BlurView blurs behind itself through setupWith.
     */
    private ViewGroup root;
    /**
     * Container that question views are added to. nextQuestion only hides the old view, so this
     * can hold several hidden views until previousQuestion clears it.
     */
    private ViewGroup layoutContent;
    private View focusableView;

    /**
     * Receives every outcome: load success or error, whether views were built, each forward step,
     * leaving before the first question, and the final answers.
     */
    private FeedbackListener feedbackListener;

    /**
     * Picks which request loadFeedback posts. event and form both post GetFeedbackBySelectionEvent
     * and differ only in the "event" or "registration" string, while the other three each post
     * their own event type.
     */
    public enum SELECTION {
        event,
        activity,
        meeting,
        form,
        single
    }

    /**
     * The listener must be non-null: the load handlers, buildFeedbackViews, previousQuestion and
     * sendFeedback call it without a check, and only nextQuestion tests it.
     */
    public FeedbackHelperTotem(FeedbackListener feedbackListener) {
        this.feedbackListener = feedbackListener;
    }

    public void loadFeedback(SELECTION selection, Person user, Integer id) {
        // On the bus until the reply to this request has come.
        EventBusHelper.register(EventBus.getDefault(), this);
        switch (selection) {
            case event:
                EventBus.getDefault().post(new FeedbackService.GetFeedbackBySelectionEvent(user, String.valueOf(id), "event"));
                break;
            case activity:
                EventBus.getDefault().post(new FeedbackService.GetFeedbackEvent(user, id));
                break;
            case meeting:
                EventBus.getDefault().post(new FeedbackService.GetMeetingFeedbackEvent(user, String.valueOf(id)));
                break;
            case form:
                EventBus.getDefault().post(new FeedbackService.GetFeedbackBySelectionEvent(user, String.valueOf(id), "registration"));
                break;
            case single:
                EventBus.getDefault().post(new FeedbackService.GetSingleFeedbackEvent(user, String.valueOf(id)));
                break;
        }
    }

    /**
     * The four reply handlers below all pass the body to handleFeedbackResult. ThreadMode.MAIN has
     * EventBus deliver them on the Android main thread, so the listener may touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotFeedbackEvent(FeedbackService.GotFeedbackEvent event) {
        handleFeedbackResult(event.response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotFeedbackBySelectionEvent(FeedbackService.GotFeedbackBySelectionEvent event) {
        handleFeedbackResult(event.response);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMeetingFeedbackEvent(FeedbackService.GotMeetingFeedbackEvent event) {
        handleFeedbackResult(event.response);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotSingleFeedbackEvent(FeedbackService.GotSingleFeedbackEvent event) {
        handleFeedbackResult(event.response);
    }

    /**
     * Both failure events unregister, as the success path does, and then report through the same
     * feedbackLoadError.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFeedbackErrorEvent(FeedbackService.GetFeedbackErrorEvent event) {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        feedbackListener.feedbackLoadError();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoFeedbackAvaible(FeedbackService.NoFeedbackAvaibleEvent event) {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        feedbackListener.feedbackLoadError();
    }

    /**
     * Turns the reply's "data" array into Data objects in server order. A null body gives an empty
     * list, which is still reported through feedbackLoadSuccess and not as an error. Every element
     * must hold feedbackID, text, textPT, textEN, textES, parentID and type: Gson's get returns
     * null for a missing key, and the chained getAsString then throws.
     */
    private void handleFeedbackResult(Response<JsonElement> response) {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        List<Data> dataList = new ArrayList<>();

        if (response.body() != null) {
            JsonArray jsonArray = response.body().getAsJsonObject().getAsJsonArray("data");
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();

                Data data = new Data();
                // feedbackID is read as a string and then parsed, so "12" and 12 in the JSON both
                // give 12.
                data.feedbackID = Integer.parseInt(jsonObject.get("feedbackID").getAsString());
                data.title = jsonObject.get("text").getAsString();
                data.titlePT = jsonObject.get("textPT").getAsString();
                data.titleEN = jsonObject.get("textEN").getAsString();
                data.titleES = jsonObject.get("textES").getAsString();
                // An empty value counts as unanswered: sendFeedback leaves it out, and the hint
                // views in addViews stay in their unanswered state.
                data.value = "";

                // Only the string "1" marks a question as required; a missing key leaves it false.
                if(jsonObject.has("required")) data.required = jsonObject.get("required").getAsString().equals("1");

                // Kept as a string. An empty value marks a top-level question, and
                // buildFeedbackViews parses a non-empty one with Integer.valueOf.
                data.parentID = jsonObject.get("parentID").getAsString();
                String type = jsonObject.get("type").getAsString();
                // A type string not listed here leaves data.type null, and the question out.
                if (type.equals("text")) data.type = TYPE.TEXT;
                else if (type.equals("integer")) data.type = TYPE.INTEGER;
                else if (type.equals("bool")) data.type = TYPE.BOOL;
                else if (type.equals("multiple")) data.type = TYPE.MULTIPLE;
                else if (type.equals("select")) data.type = TYPE.SELECT;
                else if (type.equals("cpf")) data.type = TYPE.CPF;
                else if (type.equals("passport")) data.type = TYPE.PASSPORT;

                // Only these two types read "options". The option label shown in the list comes
                // from "value", while the three language texts feed Option.getTitleLocalized.
                if (data.type == TYPE.MULTIPLE || data.type == TYPE.SELECT) {
                    data.options = new ArrayList<>();
                    JsonArray optionsArray = jsonObject.getAsJsonArray("options");
                    for (int j = 0; j < optionsArray.size(); j++) {
                        JsonObject optObject = optionsArray.get(j).getAsJsonObject();

                        Option option = new Option();
                        option.feedbackOptionID = optObject.get("feedbackOptionID").getAsInt();
                        option.feedbackOptionText = optObject.get("value").getAsString();
                        option.feedbackOptionTextPT = optObject.get("textPT").getAsString();
                        option.feedbackOptionTextEN = optObject.get("textEN").getAsString();
                        option.feedbackOptionTextES = optObject.get("textES").getAsString();

                        data.options.add(option);
                    }
                }

                if (data.type != null) dataList.add(data);
            }
        }

        feedbackListener.feedbackLoadSuccess(dataList);
    }

    /**
     * Resets the wizard to the first question and shows it straight away. It sets root,
     * layoutContent, context and dataList, which addViews and previousQuestion read. If the list
     * is empty, addViews calls sendFeedback at once, so onFeedbackSubmit fires with an empty array
     * before feedbackViewsNoFeedback.
     */
    public void buildFeedbackViews(List<Data> dataList, int layoutID, boolean showOldAnswers, boolean allowSelectMany, ViewGroup layoutContent, ViewGroup root) {
        this.indexQuestion = 0;
        this.root = root;
        this.layoutContent = layoutContent;
        context = layoutContent.getContext();
        clearViews(layoutContent);
        // Orders the questions so each parent is followed by its children
        List<Data> showingList = new ArrayList<>();

        // Trace: input [B(id 2, parentID "1"), A(id 1)] gives [A, B]. B is skipped as not
        // top-level and has no children, then A is added and pulls in B. A child whose parentID
        // matches no feedbackID is never added and so never shown.
        for (Data hasParent : dataList) {
            if (hasParent.parentID == null || hasParent.parentID.isEmpty()) {
                showingList.add(hasParent);
            }
            for (Data hasChild : dataList) {
                // contains compares by identity, since Data does not override equals; it keeps a
                // child from being appended a second time.
                if (hasChild.parentID != null && !hasChild.parentID.isEmpty() && hasParent.feedbackID == Integer.valueOf(hasChild.parentID)
                        &&
                        !showingList.contains(hasChild)) {
                    showingList.add(hasChild);
                }
            }
        }
        this.dataList = showingList;
        addViews();
        // Tests the list passed in, not showingList, so a list made only of orphaned children
        // still reports feedbackViewsSuccess after an empty submit.
        if (dataList == null || dataList.size() == 0) {
            feedbackListener.feedbackViewsNoFeedback();
        } else {
            feedbackListener.feedbackViewsSuccess();
        }
    }

    private void clearViews(ViewGroup layoutContent) {
        layoutContent.removeAllViews();
    }

    private void drawChild(List<Data> dataList, Data data, View answerTitle, View childview) {
        if (data.parentID != null && !data.parentID.isEmpty()) {
            childview.setTag(data.getTag() + "_" + data.parentID);

            boolean disable = true;

            if (data.parentID != null && !data.parentID.isEmpty())
                for (Data dt : dataList)
                    if (dt.feedbackID == Integer.valueOf(data.parentID)) {
                        if (dt.value != null && dt.value.equals("1")) {
                            disable = false;
                        } else {
                            disable = true;
                        }
                    }

            if (disable) {
                disableView(answerTitle);
                disableView(childview);
            } else {
                enableView(answerTitle);
                enableView(childview);
            }
        }
    }

    private void disableView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
            View v = (View) view.getParent();
            if (v != null)
                v.setVisibility(View.GONE);
        }
    }

    private void enableView(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            View v = (View) view.getParent();
            if (v != null)
                v.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Shows only the question at indexQuestion. It inflates that question's layout, wires Back to
     * previousQuestion and Next to nextQuestion with the same view, and restores any answer
     * already in data.value, so going back shows the earlier choice. Past the last index it
     * submits instead.
     */
    private void addViews() {
        if (indexQuestion < dataList.size()) {
            final Data data = dataList.get(indexQuestion);

            // Skips the question when its parent was answered with "no"
            final String parentID = data.parentID;
            // Only a stored "0" (the BOOL "no" answer) skips the child, and drops its answer. A
            // parent that is still unanswered ("") or answered "1" lets it show. nextQuestion(null)
            // advances, or previousQuestion() when going back, and recurses into addViews, so a
            // run of skipped children is passed over in a single call. dt.value must be non-null;
            // every loaded question starts with "".
            for (Data dt : dataList) {
                if (dt.feedbackID == AbstractModel.parseInt(parentID, -1) && dt.value.equals("0")) {
                    data.value = "";
                    if (goingBack) previousQuestion(); else nextQuestion(null);
                    return;
                }
            }

            // Required questions get " *" appended, e.g. "Your name" becomes "Your name *". This
            // is only a marker: nextQuestion moves on whether or not a value was given.
            String title = data.getTitleLocalized();
            if (data.required) title += " *";

            switch (data.type) {
                // MULTIPLE shares the SELECT layout further down, one option stored as its value.
                // CPF and PASSPORT fall through and share the single-line text layout. Only CPF
                // gets extra masking below.
                case CPF:
                case PASSPORT:

                case TEXT:
                    final View viewText = LayoutInflater.from(context).inflate(R.layout.adapter_feedback_text_singleline, layoutContent, false);
                    final NewTextView showNecessaryActionText = viewText.findViewById(R.id.showNecessaryAction);
                    final LinearLayout selectedOptionText = viewText.findViewById(R.id.selectedOption);
                    final EditText edtAnswerText = viewText.findViewById(R.id.edtAnswer);
                    edtAnswerText.requestFocus();
                    focusableView = edtAnswerText;
                    final BlurView ctnFooterText = viewText.findViewById(R.id.ctnFooter);
                    final BlurView ctnAnswer = viewText.findViewById(R.id.ctnAnswer);
                    // Each BlurView blurs root behind itself with radius 5; the same setup repeats
                    // in every layout below.
                    ctnFooterText.setupWith(root).blurAlgorithm(new SupportRenderScriptBlur(context)).blurRadius(5f).setHasFixedTransformationMatrix(true);
                    ctnAnswer.setupWith(root).blurAlgorithm(new SupportRenderScriptBlur(context)).blurRadius(5f).setHasFixedTransformationMatrix(true);
                    final NewTextView txtBtnFeedbackBackText = viewText.findViewById(R.id.txtBtnFeedbackBack);
                    final NewTextView txtBtnFeedbackNextText = viewText.findViewById(R.id.txtBtnFeedbackNext);

                    txtBtnFeedbackNextText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            nextQuestion(viewText);
                        }
                    });

                    txtBtnFeedbackBackText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            previousQuestion();
                        }
                    });

                    TextView answerTitle = viewText.findViewById(R.id.answerTitle);
                    answerTitle.setText(title);

                    // CPF keeps the text layout but gets the ###.###.###-## mask, a numeric
                    // keyboard and the fixed title "CPF". That title replaces the localized one
                    // and drops any " *".
                    if (data.type == TYPE.CPF) {
                        Mask.mask("###.###.###-##", "", edtAnswerText);
                        edtAnswerText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        edtAnswerText.requestFocus();
                        answerTitle.setText("CPF");
                    }

                    // getTag joins id and type, so question 12 of type TEXT tags its input
                    // "12_TEXT_view".
                    edtAnswerText.setTag(data.getTag() + "_view");
                    // The stored answer is put back before the watcher is added, so restoring it
                    // does not run afterTextChanged. The check after addView switches the hint
                    // views instead.
                    edtAnswerText.setText(data.value);
                    edtAnswerText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // For CPF the mask is applied again on every change, on top of the
                            // setup call above.
                            if (data.type == TYPE.CPF) Mask.mask("###.###.###-##", s.toString(), edtAnswerText);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Every change writes the whole text to data.value, so the answer is
                            // current whenever Next or Back is pressed.
                            data.value = s.toString();
                            showNecessaryActionText.setVisibility(View.GONE);
                            selectedOptionText.setVisibility(View.VISIBLE);
                        }
                    });

                    viewText.setTag("TEXT");

                    layoutContent.addView(viewText);

                    // showNecessaryAction and selectedOption work as a pair: one is visible before
                    // an answer exists and the other after. A restored answer switches them at
                    // once.
                    if (!data.value.isEmpty()) {
                        showNecessaryActionText.setVisibility(View.GONE);
                        selectedOptionText.setVisibility(View.VISIBLE);
                    }
                    break;

                case INTEGER:
                    final View view = LayoutInflater
                            .from(context)
                            .inflate(R.layout.adapter_feedback_rating, layoutContent, false);
                    final CustomRatingBar rating = view.findViewById(R.id.ratingBar);
                    // Starts at zero, so an empty stored value, which makes parseFloat throw
                    // below, leaves no stars selected.
                    rating.setScore(0);
                    rating.setHalfStars(false);
                    final NewTextView showNecessaryAction = view.findViewById(R.id.showNecessaryAction);
                    final LinearLayout selectedOption = view.findViewById(R.id.selectedOption);

                    final BlurView ctnFooterRat = view.findViewById(R.id.ctnFooter);
                    final BlurView ctnRatingQuestion = view.findViewById(R.id.ctnRatingQuestion);
                    ctnFooterRat.setupWith(root).blurAlgorithm(new SupportRenderScriptBlur(context)).blurRadius(5f).setHasFixedTransformationMatrix(true);
                    ctnRatingQuestion.setupWith(root).blurAlgorithm(new SupportRenderScriptBlur(context)).blurRadius(5f).setHasFixedTransformationMatrix(true);
                    final NewTextView txtBtnFeedbackBack = view.findViewById(R.id.txtBtnFeedbackBack);
                    final NewTextView txtBtnFeedbackNext = view.findViewById(R.id.txtBtnFeedbackNext);

                    txtBtnFeedbackNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            nextQuestion(view);
                        }
                    });

                    txtBtnFeedbackBack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            previousQuestion();
                        }
                    });

                    TextView answerTitleInt = view.findViewById(R.id.answerTitle);
                    answerTitleInt.setText(title);

                    rating.setTag(data.getTag() + "_view");

                    // A stored "4" sets four stars; "" throws NumberFormatException, which is
                    // ignored.
                    try {
                        rating.setScore(Float.parseFloat(data.value));
                    } catch (Exception e) {
                        //value is empty
                    }

                    // Attached after the restore, so only a user change writes data.value. A score
                    // of 3.0 is stored as "3", since half stars are off and the cast drops the
                    // fraction.
                    rating.setOnScoreChanged(new CustomRatingBar.IRatingBarCallbacks() {
                        @Override
                        public void scoreChanged(float score) {
                            data.value = String.valueOf((int) score);
                            showNecessaryAction.setVisibility(View.GONE);
                            selectedOption.setVisibility(View.VISIBLE);
                        }
                    });

                    view.setTag("INTEGER");

                    layoutContent.addView(view);

                    if (!data.value.isEmpty()) {
                        showNecessaryAction.setVisibility(View.GONE);
                        selectedOption.setVisibility(View.VISIBLE);
                    }
                    break;
                case BOOL:
                    final View viewBool = LayoutInflater.from(context).inflate(R.layout.adapter_feedback_yes_no, layoutContent, false);
                    final NewTextView showNecessaryActionBool = viewBool.findViewById(R.id.showNecessaryAction);
                    final LinearLayout selectedOptionBool = viewBool.findViewById(R.id.selectedOption);
                    final BlurView ctnFooterBool = viewBool.findViewById(R.id.ctnFooter);
                    final BlurView btnNo = viewBool.findViewById(R.id.btnNo);
                    final BlurView btnYes = viewBool.findViewById(R.id.btnYes);

                    TextView answerTitleBool = viewBool.findViewById(R.id.answerTitle);
                    answerTitleBool.setText(title);

                    ctnFooterBool.setupWith(root).blurAlgorithm(new SupportRenderScriptBlur(context)).blurRadius(5f).setHasFixedTransformationMatrix(true);
                    btnNo.setupWith(root).blurAlgorithm(new SupportRenderScriptBlur(context)).blurRadius(5f).setHasFixedTransformationMatrix(true);
                    btnYes.setupWith(root).blurAlgorithm(new SupportRenderScriptBlur(context)).blurRadius(5f).setHasFixedTransformationMatrix(true);

                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The chosen button gets the button_next_options background and the
                            // other gets item_screen_search. The "0" stored here is the value that
                            // makes addViews skip this question's children.
                            btnNo.setBackground(context.getResources().getDrawable(R.drawable.button_next_options));
                            btnYes.setBackground(context.getResources().getDrawable(R.drawable.item_screen_search));
                            data.value = "0";
                            showNecessaryActionBool.setVisibility(View.GONE);
                            selectedOptionBool.setVisibility(View.VISIBLE);
                        }
                    });

                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btnYes.setBackground(context.getResources().getDrawable(R.drawable.button_next_options));
                            btnNo.setBackground(context.getResources().getDrawable(R.drawable.item_screen_search));
                            data.value = "1";
                            showNecessaryActionBool.setVisibility(View.GONE);
                            selectedOptionBool.setVisibility(View.VISIBLE);
                        }
                    });

                    // Replays the click for the stored answer to redraw the highlight. It must
                    // come after both listeners are set, and it rewrites the same value.
                    if (data.value.equals("0")) btnNo.performClick();
                    else if (data.value.equals("1")) btnYes.performClick();

                    final NewTextView txtBtnFeedbackBackBool = viewBool.findViewById(R.id.txtBtnFeedbackBack);
                    final NewTextView txtBtnFeedbackNextBool = viewBool.findViewById(R.id.txtBtnFeedbackNext);

                    txtBtnFeedbackNextBool.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            nextQuestion(viewBool);
                        }
                    });

                    txtBtnFeedbackBackBool.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            previousQuestion();
                        }
                    });

                    viewBool.setTag("BOOL");

                    layoutContent.addView(viewBool);

                    if (!data.value.isEmpty()) {
                        showNecessaryActionBool.setVisibility(View.GONE);
                        selectedOptionBool.setVisibility(View.VISIBLE);
                    }
                    break;

                case MULTIPLE:
                case SELECT:
                    final View viewSelect = LayoutInflater.from(context).inflate(R.layout.adapter_feedback_select, layoutContent, false);
                    final NewTextView showNecessaryActionSel = viewSelect.findViewById(R.id.showNecessaryAction);
                    final LinearLayout selectedOptionSel = viewSelect.findViewById(R.id.selectedOption);
                    final BlurView ctnFooter = viewSelect.findViewById(R.id.ctnFooter);

                    TextView answerTitleSelect = viewSelect.findViewById(R.id.answerTitle);
                    answerTitleSelect.setText(title);

                    ctnFooter.setupWith(root).blurAlgorithm(new SupportRenderScriptBlur(context)).blurRadius(5f).setHasFixedTransformationMatrix(true);

                    final NewTextView txtBtnFeedbackBackSel = viewSelect.findViewById(R.id.txtBtnFeedbackBack);
                    final NewTextView txtBtnFeedbackNextSel = viewSelect.findViewById(R.id.txtBtnFeedbackNext);

                    txtBtnFeedbackNextSel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            nextQuestion(viewSelect);
                        }
                    });

                    txtBtnFeedbackBackSel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            previousQuestion();
                        }
                    });

                    //List of options
                    List<RadioListView.Option> optionList = new ArrayList<>();
                    // Each option's id string is both its key and the stored answer, and an option
                    // starts checked when that id equals data.value. data.options must be
                    // non-null, which handleFeedbackResult ensures only for MULTIPLE and SELECT.
                    for (int i = 0; i < data.options.size(); i++) {
                        optionList.add(new RadioListView.Option(String.valueOf(data.options.get(i).feedbackOptionID), data.options.get(i).feedbackOptionText, data.value.equals(String.valueOf(data.options.get(i).feedbackOptionID))));
                    }

                    // Each answer call replaces data.value rather than adding to it, and switches
                    // the hint views to the answered state.
                    QuestionsAdapter adapter = new QuestionsAdapter(context, optionList, new QuestionsAdapter.AnswerListener() {
                        @Override
                        public void answer(String value) {
                            data.value = value;
                            showNecessaryActionSel.setVisibility(View.GONE);
                            selectedOptionSel.setVisibility(View.VISIBLE);
                        }
                    }, root);

                    RecyclerView mRecOptionsVertical = viewSelect.findViewById(R.id.mRecOptionsVertical);
                    mRecOptionsVertical.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                    mRecOptionsVertical.setItemAnimator(new DefaultItemAnimator());
                    mRecOptionsVertical.setAdapter(adapter);
                    mRecOptionsVertical.setTag(data.getTag() + "_view");

                    viewSelect.setTag("SELECT");

                    layoutContent.addView(viewSelect);

                    if (!data.value.isEmpty()) {
                        showNecessaryActionSel.setVisibility(View.GONE);
                        selectedOptionSel.setVisibility(View.VISIBLE);
                    }
            }
        }
        else //End of questions
        {
            // Reached when nextQuestion moves past the last entry, or on the first call when the
            // ordered list is empty.
            sendFeedback();
        }
    }

    /**
     * Called with the view on screen from Next, or with null when addViews skips a child. Hiding
     * rather than removing leaves that view in layoutContent. The listener gets the type at
     * indexQuestion read after addViews, so it is the question now shown after any skips, and
     * nothing is reported once the index passes the end.
     */
    private void nextQuestion(View view) {
        goingBack = false;
        indexQuestion++;

        if (view != null) {
            view.setVisibility(View.GONE);
        }


        addViews();

        if (feedbackListener != null && dataList.size() > indexQuestion)
            feedbackListener.onFeedbackNext(dataList.get(indexQuestion).type);
    }


    /**
     * For the host's back key. On the first question (index 0) it returns false without moving;
     * otherwise it steps back one question and returns true.
     */
    public boolean back() {
        if (indexQuestion > 0) {
            previousQuestion();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike nextQuestion, it clears layoutContent and rebuilds the earlier question from its
     * stored value. From the first question's own Back button the index becomes -1 and
     * onFeedbackBack fires. back() never gets there, as it needs an index above 0.
     */
    private void previousQuestion() {
        goingBack = true;
        indexQuestion--;

        if (indexQuestion < 0) {
            feedbackListener.onFeedbackBack();
        } else {
            Data data = dataList.get(indexQuestion);
            // Before the rebuild, the keyboard is shown for the three text-entry types and hidden
            // for the rest.
            if (data.type == TYPE.CPF || data.type == TYPE.PASSPORT || data.type == TYPE.TEXT) {
                if (!KeyboardUtils.isShowing()) KeyboardUtils.showKeyboard(layoutContent.getContext());
            } else {
                KeyboardUtils.hideKeyboard(layoutContent);
            }
            layoutContent.removeAllViews();
            addViews();
        }
    }

    /**
     * Sends only answered questions: a value that is blank after trim, including a child cleared
     * by the skip in addViews, is left out. Question 12 answered "1" gives
     * {"feedbackID":"12","value":"1"}, and a MULTIPLE answer "34" gives
     * {"feedbackID":"12","value":["34"]}.
     */
    private void sendFeedback() {
        JsonArray jsonArray = new JsonArray();
        for (Data data : dataList) {
            if (!data.value.trim().equals("")) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("feedbackID", String.valueOf(data.feedbackID));
                if (data.type == TYPE.MULTIPLE) {
                    JsonArray jsonElements = new JsonArray();
                    jsonElements.add(data.value);
                    jsonObject.add("value", jsonElements);
                } else {
                    jsonObject.addProperty("value", data.value);
                }

                jsonArray.add(jsonObject);
            }
        }
        feedbackListener.onFeedbackSubmit(jsonArray);
    }

    /**
     * One question as parsed from the reply, plus value, its answer as a string whose format
     * depends on type. That is "0" or "1" for BOOL, a whole star count for INTEGER, an option id
     * for SELECT and MULTIPLE, and free text otherwise.
     */
    public static class Data implements Serializable {
        public int feedbackID;
        public String title;
        public String titlePT;
        public String titleEN;
        public String titleES;
        public String value;

        public boolean required;

        public String parentID;
        public TYPE type;

        public List<Option> options;

        public String getTag() {
            return feedbackID + "_" + type;
        }

        /**
         * Device language "en" picks EN, "es" picks ES, and any other language picks PT. An empty
         * pick falls back to EN, then PT, then ES, so a device in French with no PT text shows the
         * English one. The title field read from "text" is not consulted here.
         */
        public String getTitleLocalized() {
            String t;
            String userLanguage = Locale.getDefault().getLanguage();
            if (userLanguage.equals("en")) t = titleEN;
            else if (userLanguage.equals("es")) t = titleES;
            else t = titlePT;

            //Check if all languages have data
            if (t.equals("")) t = titleEN;
            if (t.equals("")) t = titlePT;
            if (t.equals("")) t = titleES;

            return t;
        }
    }

    /**
     * One answer choice. toString delegates to getTitleLocalized, while addViews labels options
     * with feedbackOptionText.
     */
    public static class Option implements Serializable {
        public int feedbackOptionID;
        public String feedbackOptionText;
        public String feedbackOptionTextPT;
        public String feedbackOptionTextEN;
        public String feedbackOptionTextES;

        @Override
        public String toString() {
            return getTitleLocalized();
        }

        /**
         * Same language choice and fallback order as Data.getTitleLocalized.
         */
        public String getTitleLocalized() {
            String t;
            String userLanguage = Locale.getDefault().getLanguage();
            if (userLanguage.equals("en")) t = feedbackOptionTextEN;
            else if (userLanguage.equals("es")) t = feedbackOptionTextES;
            else t = feedbackOptionTextPT;

            //Check if all languages have data
            if (t.equals("")) t = feedbackOptionTextEN;
            if (t.equals("")) t = feedbackOptionTextPT;
            if (t.equals("")) t = feedbackOptionTextES;

            return t;
        }

    }


    /**
     * One constant per "type" string accepted in handleFeedbackResult; each selects a layout case
     * in addViews.
     */
    public enum TYPE {
        BOOL,
        INTEGER,
        TEXT,
        MULTIPLE,
        SELECT,
        CPF,
        PASSPORT
    }

    /**
     * Checks the two trailing check digits after dropping '.' and '-'. For 11 digits, the first
     * loop weights the first nine from 10 down to 2. A sum whose remainder mod 11 is 0 or 1 gives
     * 0, and any other gives 11 minus the remainder, so remainder 8 gives 3. Any other non-digit
     * in the weighted part makes Integer.valueOf throw.
     */
    public static boolean isCpfValid(String strCpf) {
        String CPF = strCpf.replaceAll("[-.]", "");

        int soma = 0, resto, peso = 11;

        for (int i = 1; i < CPF.length() - 1; i++) {
            int digitoCPF = Integer.valueOf(CPF.substring(i - 1, i));
            soma = soma + (digitoCPF * (peso - i));
        }

        resto = (soma % 11) < 2 ? 0 : 11 - (soma % 11);
        int digito1 = resto;
        soma = 0;
        // The second check digit weights the same digits from 11 down to 3, then adds twice the
        // first check digit before taking the remainder.
        peso = 12;

        for (int i = 1; i < CPF.length() - 1; i++) {
            int digitoCPF = Integer.valueOf(CPF.substring(i - 1, i));
            soma = soma + (digitoCPF * (peso - i));
        }

        resto = (soma + (2 * digito1)) % 11;
        int digito2 = resto < 2 ? 0 : 11 - resto;

        // The last two characters must equal the two computed digits written side by side. Fewer
        // than two characters after stripping makes substring throw.
        String nDigVerific = CPF.substring(CPF.length() - 2, CPF.length());
        String nDigResult = String.valueOf(digito1) + String.valueOf(digito2);

        return nDigVerific.equals(nDigResult);
    }

    /**
     * Formats exactly eleven characters as xxx.xxx.xxx-xx, so "12345678901" becomes
     * "123.456.789-01". Null or any other length is returned unchanged.
     */
    public static String buildCpf(String cpf) {
        String cpfb = cpf;
        if (cpf != null && cpf.length() == 11) {
            cpfb = cpf.substring(0, 3) + "." + cpf.substring(3, 6) + "." + cpf.substring(6, 9) + "-" + cpf.substring(9);
        }
        return cpfb;
    }

    /**
     * feedbackLoadSuccess or feedbackLoadError answers loadFeedback, and feedbackViewsSuccess or
     * feedbackViewsNoFeedback follows buildFeedbackViews. After that come onFeedbackNext for each
     * forward step, onFeedbackBack on leaving before the first question, and onFeedbackSubmit at
     * the end.
     */
    public interface FeedbackListener {

        void feedbackLoadSuccess(List<Data> data);

        void feedbackLoadError();

        void feedbackViewsNoFeedback();

        void feedbackViewsSuccess();

        void onFeedbackBack();

        /**
         * Holds the objects built by sendFeedback; it is empty when nothing was answered.
         */
        void onFeedbackSubmit(JsonArray answers);

        void onFeedbackNext(TYPE type);
    }

}
