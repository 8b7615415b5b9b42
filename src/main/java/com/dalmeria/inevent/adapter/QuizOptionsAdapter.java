/*
 * Shows the options of a quiz as selectable cards, each with text and an optional image that opens
 * full screen on tap. While answers are hidden, tapping a card calls the listener and moves the
 * highlight through selectPosition. Once setShowAnswers(true) is set, taps are ignored, and each
 * bind shows the option's share of all votes as text and a progress bar, with the user's answer
 * highlighted. setAnswer and setShowAnswers do not notify the adapter themselves, so rows already
 * on screen change only when they are rebound.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class QuizOptionsAdapter extends BaseRecyclerAdapter<QuizOptionsAdapter.Data, QuizOptionsAdapter.ViewHolder> {

    /**
     * Pairs one option with the quiz it belongs to. The option supplies the text, image, id and
     * vote count used in binding.
     */
    public static class Data {
        public Data(Quiz.Option option, Quiz quiz) {
            this.option = option;
            this.quiz = quiz;
        }

        public Quiz.Option option;
        public Quiz quiz;
    }

    /**
     * Position of the row highlighted by a tap. It stays NO_POSITION until the first tap.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private boolean showAnswers = false;
    /**
     * The user's chosen option. setAnswer records it and adds its vote, and binding matches it by
     * optionID.
     */
    private Quiz.Option answer = null;
    private OnClickListener onClickListener;
    private GlobalContents globalContents;

    public QuizOptionsAdapter(OnClickListener onClickListener, ToolbarActivity toolbarActivity) {
        this.onClickListener = onClickListener;
        globalContents = GlobalContents.getGlobalContents(toolbarActivity);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.quiz_with_images_item, parent, false);
        return new ViewHolder(rootView, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Data data = dataList.get(i);

        boolean selected = selectedPosition == i;

        viewHolder.data = data;
        // The highlight follows the position, so a reused row loses any highlight it had from an
        // earlier bind.
        viewHolder.itemView.setSelected(selected);
        if (viewHolder.photo != null) {
            // The image is hidden when there is no loader, no option, or a null or empty image
            // address.
            if (globalContents == null || viewHolder.data.option == null || viewHolder.data.option.image == null || viewHolder.data.option.image.isEmpty()) {
                viewHolder.photo.setVisibility(View.GONE);
            } else {
                viewHolder.photo.setVisibility(View.VISIBLE);
                globalContents.getImageLoader(viewHolder.data.option.image, viewHolder.photo, 5f);
            }
        }

        viewHolder.text.setText(data.option.text);

        Context context = viewHolder.text.getContext();
        if (context != null) {
            // The tapped row's text takes the actionBarBackground color, and all others take
            // textRegular.
            viewHolder.text.setTextColor(ContextCompat.getColor(context, selected ? R.color.actionBarBackground : R.color.textRegular));
        }

        if (showAnswers) {
            viewHolder.barPercentage.setVisibility(View.VISIBLE);
            int percentage = 0;
            // A total of zero leaves the share at 0 instead of dividing by zero. Integer division
            // rounds down, so counts of 1 and 2 give 33% and 66%.
            if (getTotalVotes() > 0) {
                percentage = (data.option.count * 100 / getTotalVotes());
            }
            // This replaces the text set earlier with the same text plus the percentage.
            viewHolder.text.setText(data.option.text + " (" + percentage + "%)");
            viewHolder.barPercentage.setProgress(percentage);

            // The answer is matched by id rather than reference, so this works even if it is a
            // different object than the entry in dataList.
            if (answer != null && answer.optionID == data.option.optionID) {
                viewHolder.itemView.setSelected(true);
            }
        } else {
            viewHolder.barPercentage.setVisibility(View.GONE);
            viewHolder.text.setText(data.option.text);
        }
    }

    /**
     * Sums the vote counts across all entries. It is computed again on each call.
     */
    private int getTotalVotes() {
        int total = 0;
        for (Data data : dataList) {
            total += data.option.count;
        }
        return total;
    }

    public Quiz.Option getAnswer() {
        return answer;
    }

    /**
     * Each call with a non-null option adds one vote to every entry whose optionID matches, so
     * calling it again with the same option adds another vote.
     */
    public void setAnswer(Quiz.Option answer) {
        this.answer = answer;
        if (answer != null) {
            // Count the user's own answer in the displayed totals
            for (Data data : dataList) {
                if (data.option.optionID == answer.optionID) {
                    data.option.count += 1;
                }
            }
        }
    }

    public boolean isShowAnswers() {
        return showAnswers;
    }

    public void setShowAnswers(boolean showAnswers) {
        this.showAnswers = showAnswers;
    }

    /**
     * Both the old and the new row are redrawn, so the old one loses its highlight and the new one
     * gains it.
     */
    private void selectPosition(int position) {
        notifyItemChanged(selectedPosition);
        selectedPosition = position;
        notifyItemChanged(selectedPosition);
    }

    /**
     * Not static, so a tap can read showAnswers and move the adapter's selection.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView text;
        public ImageView photo;
        public CardView card;
        public FrameLayout innerLayout;
        public ProgressBar barPercentage;
        public Data data;
        private OnClickListener<ViewHolder> onClickListener;

        public ViewHolder(View rootView, OnClickListener<ViewHolder> onClickListener) {
            super(rootView);
            rootView.setOnClickListener(this);
            this.onClickListener = onClickListener;
            text = (TextView) rootView.findViewById(R.id.text);
            photo = (ImageView) rootView.findViewById(R.id.photo);
            card = (CardView) rootView.findViewById(R.id.card);
            innerLayout = (FrameLayout) rootView.findViewById(R.id.innerLayout);
            barPercentage = (ProgressBar) rootView.findViewById(R.id.barPercentage);
            // From Lollipop on, the pressed-state drawable goes on the inner layout; below that,
            // it goes on the card.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                innerLayout.setForeground(ContextCompat.getDrawable(rootView.getContext(), R.drawable.selectable_card_item));
            } else {
                card.setForeground(ContextCompat.getDrawable(rootView.getContext(), R.drawable.selectable_card_item));
            }

            // The image is read from data at click time, so it is the option currently bound to
            // this row.
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (v != null && v.getContext() != null) {
                        final Intent intent = new Intent(v.getContext(), FullScreenSinglePhotoActivity.class);
                        intent.putExtra("photoUrl", data.option.image);
                        intent.putExtra("display", true);
                        v.getContext().startActivity(intent);
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            // Once answers are shown, a tap neither calls the listener nor moves the selection.
            if (!showAnswers) {
                onClickListener.onItemClick(v, this);
                // The listener is called before the highlight moves to this row's current layout
                // position.
                selectPosition(getLayoutPosition());
            }
        }
    }
}
