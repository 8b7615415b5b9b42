/*
 * Feeds a ListView with quizzes, one row per quiz showing its text. If the quiz has been answered,
 * the row shows the chosen option's text and a button for seeing answers; otherwise it shows an
 * answer button. Both buttons open DialogQuizActivity for that quiz's id. The activity is started
 * through the given fragment with QuizFragment.REQUEST_QUIZ, followed by a slide transition. Rows
 * are reused, and the ViewHolder stored as the view's tag saves looking the views up again.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.inevent.DialogQuizActivity;
import com.dalmeria.inevent.QuizActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.fragment.QuizFragment;

import java.util.List;

public class QuizAdapter extends BaseAdapter {

    public List<Quiz> data;
    private Activity activity;
    /**
     * Static, so it is shared by all instances, and each new adapter overwrites it with one
     * obtained from its own activity.
     */
    private static LayoutInflater inflater = null;
    private QuizFragment fragment;

    public QuizAdapter(QuizActivity activity, List<Quiz> data, QuizFragment fragment) {
        this.activity = activity;
        this.data = data;
        this.fragment = fragment;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return data == null ? 0 : data.size();
    }

    @Override
    public View getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Adds up the vote counts of the quiz's options. For example, counts 3, 5 and 0 give 8.
     */
    private int getTotalVotes(Quiz quiz) {
        int total = 0;
        for (Quiz.Option option : quiz.getOptionList()) {
            total += option.count;
        }
        return total;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi;

        final ViewHolder holder;

        // Only a freshly inflated row looks up its views. A reused row gets its holder back from
        // the tag set further down.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.adapter_quiz, null);
            holder = new ViewHolder();
            holder.quizText = (TextView) vi.findViewById(R.id.quizText);
            holder.quizAnswer = (TextView) vi.findViewById(R.id.quizAnswer);
            holder.buttonAnswer = (Button) vi.findViewById(R.id.buttonAnswer);
            holder.buttonSeeAnswers = (Button) vi.findViewById(R.id.buttonSeeAnswers);
        } else {
            vi = convertView;
            holder = (ViewHolder) vi.getTag();
        }

        // The quiz is stored on the holder on every bind, so the click listeners read the quiz
        // shown at click time, not the one shown when the row was first made.
        holder.quiz = data.get(position);
        holder.quizText.setText(holder.quiz.getText());

        if (holder.quiz.hasAnswered()) {
            // The first option whose id equals the person's answer supplies the text, and the
            // search stops there.
            for (Quiz.Option option : holder.quiz.getOptionList()) {
                if (option.optionID == holder.quiz.getPersonAnswer()) {
                    // The text is the text_your_answer string, a space, and then the option's
                    // text.
                    holder.quizAnswer.setText(activity.getString(R.string.text_your_answer) + " " + option.text);
                    break;
                }
            }
            holder.quizAnswer.setVisibility(View.VISIBLE);
            holder.buttonAnswer.setVisibility(View.GONE);
            holder.buttonSeeAnswers.setVisibility(View.VISIBLE);
        } else {
            holder.quizAnswer.setVisibility(View.GONE);
            holder.buttonAnswer.setVisibility(View.VISIBLE);
            holder.buttonSeeAnswers.setVisibility(View.GONE);
        }

        // The tag is set on each bind, which also covers a newly inflated row before it is ever
        // reused.
        vi.setTag(holder);

        // The listener captures the holder, not the position, so it opens whichever quiz the row
        // shows at the moment of the tap.
        holder.buttonAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(activity, DialogQuizActivity.class);
                intent.putExtra("quizID", holder.quiz.getQuizID());
                // The request is started from the fragment, so its result goes to the fragment's
                // onActivityResult.
                fragment.startActivityForResult(intent, QuizFragment.REQUEST_QUIZ);
                // The transition begins right after the activity is started, on the hosting
                // activity.
                GlobalContents.slideTransitionBegin(activity);
            }
        });

        // Identical to the answer button. The dialog is opened with the same quiz id and request
        // code.
        holder.buttonSeeAnswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(activity, DialogQuizActivity.class);
                intent.putExtra("quizID", holder.quiz.getQuizID());
                fragment.startActivityForResult(intent, QuizFragment.REQUEST_QUIZ);
                GlobalContents.slideTransitionBegin(activity);
            }
        });

        return vi;
    }

    /**
     * Keeps one row's views together with the quiz last bound to it.
     */
    public static class ViewHolder {
        public Quiz quiz;
        public TextView quizText;
        public TextView quizAnswer;
        public Button buttonAnswer;
        public Button buttonSeeAnswers;
    }

}
