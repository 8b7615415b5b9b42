/*
 * Kiosk screen that loads the event's registration form through FeedbackHelperTotem, renders it
 * into layoutContent, and reports loading and the final answers to an optional listener set by the
 * host. The helper calls back into this fragment as its FeedbackListener, so the load started in
 * reset ends in feedbackLoadSuccess or feedbackLoadError. Back steps through the helper's
 * questions before leaving for the registration screen.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.PrinterActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.helper.FeedbackHelperTotem;
import com.dalmeria.inevent.helper.ToastHelper;
import com.google.gson.JsonArray;

import java.util.List;

/**
 * The walk-up registration form of the event (argument "eventID"), one question at a time; the
 * answers go to the OnFeedbackStatusChangedListener.
 */
public class PrinterFormFragment extends PrinterActivity.PrinterFragment implements FeedbackHelperTotem.FeedbackListener {

    /**
     * Set by the host through the setter; both calls on it are skipped while it is null.
     */
    public interface OnFeedbackStatusChangedListener {
        void onFeedbackLoad();

        void onFeedbackSubmit(JsonArray answers);
    }

    private OnFeedbackStatusChangedListener onFeedbackStatusChangedListener;
    /**
     * Created once and kept across view recreations, since onViewCreated builds it only when
     * missing.
     */
    private FeedbackHelperTotem feedbackHelper;
    private ViewGroup root;
    private ViewGroup layoutContent;

    public void setOnFeedbackStatusChangedListener(OnFeedbackStatusChangedListener onFeedbackStatusChangedListener) {
        this.onFeedbackStatusChangedListener = onFeedbackStatusChangedListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_printer_form, container, false);
        root = view.findViewById(R.id.root);
        layoutContent = view.findViewById(R.id.layoutContent);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (feedbackHelper == null) {
            feedbackHelper = new FeedbackHelperTotem(this);
        }
        // Each time the view is created the form is loaded again from its first question.
        reset();
    }

    /**
     * Starts the form again from its first question; safe before the view exists.
     */
    public void reset() {
        // The event ID comes from the "eventID" argument, which getInt reads as 0 when absent; old
        // question views are removed before the new load adds its own.
        if (feedbackHelper != null && layoutContent != null) {
            layoutContent.removeAllViews();
            feedbackHelper.loadFeedback(FeedbackHelperTotem.SELECTION.form, activity.user, getArguments().getInt("eventID"));
        }
    }

    @Override
    public void feedbackLoadSuccess(List<FeedbackHelperTotem.Data> data) {
        // The view may be gone when the load returns; the listener is still told the form loaded.
        if (layoutContent != null) {
            feedbackHelper.buildFeedbackViews(data, 0, true, false, layoutContent, root);
        }
        if (onFeedbackStatusChangedListener != null) {
            onFeedbackStatusChangedListener.onFeedbackLoad();
        }
    }

    @Override
    public void feedbackLoadError() {
        ToastHelper.make(R.string.toastNoFeedbackAvailable, getActivity());
        // With no form available, the flow goes on as if the form had been submitted with no
        // answers, so the listener still gets its submit callback.
        onFeedbackSubmit(new JsonArray());
    }

    @Override
    public void feedbackViewsNoFeedback() {
    }

    @Override
    public void feedbackViewsSuccess() {
    }

    @Override
    public void onFeedbackNext(FeedbackHelperTotem.TYPE type) {
    }

    @Override
    public void onFeedbackBack() {
        // The second argument is the screen being left, as in the other kiosk fragments' calls.
        activity.loadFragment(PrinterActivity.Screen.Registration, PrinterActivity.Screen.Form);
    }

    @Override
    public void onFeedbackSubmit(JsonArray answers) {
        if (onFeedbackStatusChangedListener != null) {
            onFeedbackStatusChangedListener.onFeedbackSubmit(answers);
        }
    }

    /**
     * Back goes to the previous question, and from the first one to the registration wizard.
     */
    @Override
    public boolean onBackPressed() {
        // back() returning false means there is no earlier question, and only then does the screen
        // leave; the method returns true either way.
        if (!feedbackHelper.back()) {
            onFeedbackBack();
        }
        return true;
    }
}
