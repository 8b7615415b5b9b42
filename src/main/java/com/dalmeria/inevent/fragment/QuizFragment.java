/*
 * Lists the quizzes of the lecture held in GlobalContents, fetched through QuizService over
 * EventBus: a load event is posted, and the list or error event comes back to the subscribers here
 * on the main thread. The list is loaded on each resume and again after the answer dialog returns
 * a quiz ID.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalmeria.inevent.QuizActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.QuizAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.service.QuizService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The quizzes of the current lecture; answering one happens in DialogQuizActivity, which comes
 * back with RESULT_QUIZ and its "quizID".
 */
public class QuizFragment extends Fragment {
    /**
     * Request code for starting the answer dialog and the result code it returns; onActivityResult
     * reloads only when both match.
     */
    public static final int REQUEST_QUIZ = 100;
    public static final int RESULT_QUIZ = 101;

    private ListView listView;
    private View textEmpty;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quiz, container, false);
        listView = view.findViewById(R.id.listView);
        textEmpty = view.findViewById(R.id.textEmpty);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the load is posted, so the reply finds this subscriber; unregistering
        // in onPause stops updates while the fragment is hidden.
        EventBusHelper.register(EventBus.getDefault(), this);
        load();
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    private void load() {
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        // Uses the authenticated user and the current lecture as GlobalContents holds them at this
        // moment.
        EventBus.getDefault().post(new QuizService.LoadQuizListEvent(globalContents.getAuthenticatedUser(), globalContents.getCurrentLecture()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuizList(QuizService.QuizListEvent ev) {
        // A null body is shown as an empty list, with the empty-state text visible, rather than as
        // an error.
        List<Quiz> quizzes = ev.response.body() != null ? ev.response.body() : new ArrayList<Quiz>();
        textEmpty.setVisibility(quizzes.isEmpty() ? View.VISIBLE : View.GONE);
        // The adapter is rebuilt on every list event and needs the host to be a QuizActivity.
        listView.setAdapter(new QuizAdapter((QuizActivity) getActivity(), quizzes, this));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuizError(QuizService.GetQuizErrorEvent ev) {
        SnackbarHelper.make(getView(), R.string.snackbar_text_network_error);
    }

    /**
     * A quiz answered (or seen) in the dialog: the list is loaded again with its votes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without the "quizID" extra, or with another code, leaves the list as it is.
        if (requestCode == REQUEST_QUIZ && resultCode == RESULT_QUIZ && data != null && data.hasExtra("quizID")) {
            load();
        }
    }
}
