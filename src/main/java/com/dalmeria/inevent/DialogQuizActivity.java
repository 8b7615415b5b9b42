/*
 * Shows one quiz, named by the quizID intent extra, lets the signed-in user pick and submit one
 * option, and then shows the answers. Each onResume registers on the default EventBus and posts a
 * GetQuizEvent. onGotQuizEvent turns the reply into a Quiz for displayQuiz, which fills the option
 * list. Tapping an option stores its data as the Submit button's tag, and Submit posts a
 * RespondQuizEvent. Once the answer is accepted, onRespondedQuizEvent replaces Submit with Next,
 * which returns the quiz ID to the caller with QuizFragment.RESULT_QUIZ. One loading-dialog field
 * serves both the load and the submit.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.QuizOptionsAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.fragment.QuizFragment;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.QuizService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DialogQuizActivity extends ToolbarActivity
{
    private RecyclerView recyclerView;

    /**
     * Shows the name of the lecture the quiz belongs to, when that lecture is found in the local
     * database.
     */
    private TextView toolbarDescription;
    private TextView txtQuestion;

    private Button btnNext;

    private QuizOptionsAdapter quizOptionsAdapter;

    private Button btnSubmit;
    /**
     * Option sent with the last submit, kept so the adapter can mark it once the server accepts
     * the answer.
     */
    private Quiz.Option answer = null;
    /**
     * Reused for the initial load and for each submit; each new dialog replaces the reference to
     * the previous one.
     */
    private ProgressDialog progressDialogLoading;

    private GlobalContents globalContents;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quiz_with_images_layout);

        globalContents = GlobalContents.getGlobalContents(this);

        // The toolbar shows only the up arrow, which onOptionsItemSelected handles, and no title.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnNext = (Button) findViewById(R.id.btnNext);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        toolbarDescription = (TextView) findViewById(R.id.toolbarDescription);
        txtQuestion = (TextView) findViewById(R.id.txtQuestion);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);

        // -1 is the fallback for a missing extra and means there is no quiz to show.
        final int quizID = getIntent().getIntExtra("quizID", -1);

        if (quizID == -1)
        {
            //Not a valid quiz
            finish();
            return;
        }

        // A quiz can be loaded only for a signed-in user, because the request carries the
        // authenticated user.
        if (globalContents.getAuthenticatedUser() == null)
        {
            ToastHelper.make(R.string.toastPleaseSignIn, this);
            finish();
        }
        else
        {
            progressDialogLoading = new ProgressDialog(this);
            progressDialogLoading.setMessage(getString(R.string.progress_please_wait));
            progressDialogLoading.show();

            // Posted on every resume, so returning to this screen reloads the quiz and rebuilds
            // the list.
            EventBus.getDefault().post(new QuizService.GetQuizEvent(globalContents.getAuthenticatedUser(), quizID));
        }

        // Next puts the quiz ID in the result intent with the RESULT_QUIZ code and closes the
        // screen.
        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("quizID", quizID);
                setResult(QuizFragment.RESULT_QUIZ, returnIntent);
                finish();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tag stays null until an option is tapped in the list, so submitting with no
                // choice shows the choose-one-option snackbar.
                if (v != null && v.getTag() != null && v.getTag() instanceof QuizOptionsAdapter.Data)
                {
                    final QuizOptionsAdapter.Data data = (QuizOptionsAdapter.Data) v.getTag();

                    if (data.quiz != null && data.option != null)
                    {
                        if (v.getContext() != null)
                        {
                            progressDialogLoading = new ProgressDialog(v.getContext());
                            progressDialogLoading.setMessage(getString(R.string.progress_please_wait));
                            progressDialogLoading.show();
                        }

                        // Stored before the request so onRespondedQuizEvent can mark this option
                        // when the reply is 200.
                        answer = data.option;

                        EventBus.getDefault().post(
                                new QuizService.RespondQuizEvent(
                                        globalContents.getAuthenticatedUser(),
                                        data.quiz,
                                        data.option.optionID));
                    }
                    else
                    {
                        SnackbarHelper.make(recyclerView, getString(R.string.choose_one_option));
                    }
                }
                else
                {
                    SnackbarHelper.make(recyclerView, getString(R.string.choose_one_option));
                }
            }
        });
    }

    @Override
    protected void onStop()
    {
        // Unregistering in onStop rather than onPause keeps replies arriving while the screen is
        // only partly hidden.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotQuizEvent(final QuizService.GotQuizEvent gotQuizEvent)
    {
        // Only a 200 reply with a body and a self object displays the quiz; 404 closes the screen
        // with a not-found toast.
        if (gotQuizEvent.response.code() == 200)
        {
            if (gotQuizEvent.response.body() != null && gotQuizEvent.response.body().self != null)
            {
                displayQuiz(new Quiz(gotQuizEvent.response.body().self));
            }
            else
            {
                ToastHelper.make(R.string.toastSomethingWentWrong, this);
                finish();
            }
        }
        else if (gotQuizEvent.response.code() == 404)
        {
            ToastHelper.make(R.string.toastQuizNotFound, this);
            finish();
        }
        else
        {
            // Any other status is re-posted as a GetQuizErrorEvent, so it reaches onQuizErrorEvent
            // and ends like a failed request, with the network toast and finish.
            EventBus.getDefault().post(new QuizService.GetQuizErrorEvent(new Exception()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuizErrorEvent(final QuizService.GetQuizErrorEvent getQuizErrorEvent)
    {
        ToastHelper.make(R.string.toastNetworkError, this);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRespondedQuizEvent(final QuizService.RespondedQuizEvent respondedQuizEvent)
    {
        // The submit dialog is closed before the status is examined, whatever the code.
        if (progressDialogLoading != null && progressDialogLoading.isShowing())
        {
            progressDialogLoading.dismiss();
        }

        switch (respondedQuizEvent.response.code())
        {
            case 200:
                ToastHelper.make(R.string.toastThanksQuiz, this);

                // On 200 the list switches to showing answers with the submitted option marked,
                // and Next replaces Submit; if the adapter has not been built yet, only the toast
                // appears.
                if (quizOptionsAdapter != null)
                {
                    quizOptionsAdapter.setAnswer(answer);
                    quizOptionsAdapter.setShowAnswers(true);
                    quizOptionsAdapter.notifyDataSetChanged();

                    btnSubmit.setVisibility(View.GONE);
                    btnNext.setVisibility(View.VISIBLE);
                }

                break;
            // The rejections 401, 403 and 406 each map to their own toast and leave the screen
            // open with Submit still shown.
            case 401:
                ToastHelper.make(R.string.toastOrganizerCannotAnswer, this);
                break;
            case 403:
                ToastHelper.make(R.string.notEnroledLecture, this);
                break;
            case 406:
                ToastHelper.make(R.string.toastAlreadyAnsweredQuiz, this);
                break;
            default:
                ToastHelper.make(R.string.toastNetworkError, this);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRespondErrorEvent(final QuizService.RespondQuizErrorEvent respondQuizErrorEvent)
    {
        // A failed submit request closes the screen after the network toast.
        ToastHelper.make(R.string.toastNetworkError, this);
        finish();
    }

    private void displayQuiz(final Quiz quiz)
    {
        txtQuestion.setText(quiz.getText());

        // A SQLException or a missing lecture row leaves the toolbar description unchanged.
        Lecture lecture = null;
        try {
            lecture = ContentHelper.getDbHelper(this).getLectureDao().queryForId(quiz.getActivityID());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (lecture != null && lecture.getName() != null)
        {
            toolbarDescription.setText(lecture.getName());
        }

        // Tapping an option only records its data on the Submit button; nothing is sent until
        // Submit is pressed.
        quizOptionsAdapter = new QuizOptionsAdapter(new BaseRecyclerAdapter.OnClickListener()
        {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder)
            {
                final QuizOptionsAdapter.ViewHolder quizOptionViewHolder = (QuizOptionsAdapter.ViewHolder) viewHolder;
                btnSubmit.setTag(quizOptionViewHolder.data);
            }
        }, this);

        List<QuizOptionsAdapter.Data> dataList = new ArrayList<>();

        // This local is separate from the answer field and only serves an answer given earlier.
        // For example, if the person's recorded answer is option 12 among options 10, 11 and 12,
        // the third option is marked.
        Quiz.Option answer = null;
        for (final Quiz.Option option : quiz.getOptionList())
        {
            final QuizOptionsAdapter.Data data = new QuizOptionsAdapter.Data(option, quiz);
            dataList.add(data);

            if (quiz.hasAnswered() && option.optionID == quiz.getPersonAnswer())
            {
                answer = option;
            }
        }

        quizOptionsAdapter.setDataList(dataList);

        // A quiz that was already answered opens straight in answer mode with only Next shown, so
        // it cannot be submitted again from here.
        if (quiz.hasAnswered())
        {
            quizOptionsAdapter.setShowAnswers(true);
            quizOptionsAdapter.setAnswer(answer);

            btnSubmit.setVisibility(View.GONE);
            btnNext.setVisibility(View.VISIBLE);
        }
        else
        {
            btnSubmit.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.GONE);
        }

        recyclerView.setAdapter(quizOptionsAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Closes the loading dialog opened in onResume once the list is in place.
        if (progressDialogLoading != null && progressDialogLoading.isShowing())
        {
            progressDialogLoading.dismiss();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Runs after super.onBackPressed, so the slide animation applies to the closing screen.
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            // The up arrow goes through onBackPressed so it gets the same slide transition; any
            // other item returns false and is left unhandled.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                break;
        }

        return result;
    }
}
