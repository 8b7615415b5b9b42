/*
 * Lists gamification tasks as numbered cards, each with its name, a points tag and, for non-admin
 * users, a status tag. Confirmed tasks get a disabled foreground and a dimmed number; the others
 * get the selectable foreground. A click calls the listener passed to the constructor and then
 * makes that row the single selected one. selectPosition redraws the old and new positions, and
 * onBindViewHolder sets the selected state by comparing each position with selectedPosition.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.inevent.GamingActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GamificationTask;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

public class GamingTaskAdapter extends BaseRecyclerAdapter<GamingTaskAdapter.Data, GamingTaskAdapter.ViewHolder> {

    /**
     * Wraps one task per row.
     */
    public static class Data {
        public GamificationTask gamificationTask;

        public Data(GamificationTask gamificationTask) {
            this.gamificationTask = gamificationTask;
        }
    }

    private BaseRecyclerAdapter.OnClickListener onClickListener;
    /**
     * -1 means no row has been selected yet; at most one position is selected at a time.
     */
    private int selectedPosition = -1;
    private GlobalContents globalContents;

    public GamingTaskAdapter(BaseRecyclerAdapter.OnClickListener listener, Activity activity) {
        onClickListener = listener;
        globalContents = GlobalContents.getGlobalContents(activity);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_gaming_task_items, parent, false);
        return new ViewHolder(convertView, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Data data = dataList.get(position);
        holder.data = data;
        // Set on every bind, so a recycled row drops a selection that belonged to another
        // position.
        holder.itemView.setSelected(selectedPosition == position);
        holder.text.setText(data.gamificationTask.getName());

        if (holder.itemView.getContext() != null) {
            // On API 21 and above the drawable goes on the inner FrameLayout, and on older
            // versions on the CardView; the drawable chosen is the same either way.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                holder.innerLayout.setForeground(ContextCompat.getDrawable(holder. itemView.getContext(),
                        data.gamificationTask.isConfirmed() ? R.drawable.white_card_disabled_item
                                : R.drawable.white_card_selected_item
                ));
            else
                holder.card.setForeground(ContextCompat.getDrawable(holder. itemView.getContext(),
                        data.gamificationTask.isConfirmed() ? R.drawable.white_card_disabled_item
                                : R.drawable.white_card_selected_item
                ));
        }

        Context context = holder.ordering.getContext();
        if (context != null) {
            holder.ordering.setTextColor(
                    ContextCompat.getColor(
                            context,
                            data.gamificationTask.isConfirmed() ? R.color.textDisabled :
                                    R.color.actionBarBackground
                    )
            );

            // Numbering is 1-based from the adapter position, so the first row shows "1".
            holder.ordering.setText(String.valueOf(position + 1));
        }

        // The points tag shows the star icon string with the task's point count.
        GamingActivity.createTag(holder.pointsTag,
                R.string.md_star,
                String.valueOf(data.gamificationTask.getPoints())
        );

        if (globalContents != null) {
            Person user = globalContents.getAuthenticatedUser();
            // Admins and a missing user get no status tag. For others, a confirmed task shows the
            // check icon and "completed", a done but unconfirmed one shows "sent", and the rest
            // show "pending"; the last two pass -1 as the icon argument.
            if (user == null || user.isAdmin()) {
                holder.statusTag.setVisibility(View.GONE);
            } else if (context != null) {
                if (data.gamificationTask.isConfirmed()) {
                    GamingActivity.createTag(holder.statusTag, R.string.md_check,
                            context.getString(R.string.completed));
                } else if (data.gamificationTask.isDone()) {
                    GamingActivity.createTag(holder.statusTag, -1,
                            context.getString(R.string.sent));
                } else {
                    GamingActivity.createTag(holder.statusTag, -1,
                            context.getString(R.string.pending));
                }
            }
        } else {
            holder.statusTag.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the previously selected row so it can clear its state, then stores the new position
     * and redraws that row to set it.
     */
    private void selectPosition(int position) {
        notifyItemChanged(selectedPosition);
        selectedPosition = position;
        notifyItemChanged(selectedPosition);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener;
        public Data data;
        public TextView text;
        public TextView ordering;
        public LinearLayout pointsTag;
        public LinearLayout statusTag;
        public CardView card;
        public FrameLayout innerLayout;

        public ViewHolder(View rowView, BaseRecyclerAdapter.OnClickListener<ViewHolder> itemListener) {
            super(rowView);

            rowView.setOnClickListener(this);
            onClickListener = itemListener;

            text = rowView.findViewById(R.id.text);
            ordering = rowView.findViewById(R.id.ordering);
            pointsTag = rowView.findViewById(R.id.pointsTag);
            statusTag = rowView.findViewById(R.id.statusTag);
            card = rowView.findViewById(R.id.card);
            innerLayout = rowView.findViewById(R.id.innerLayout);
        }

        @Override
        public void onClick(View view) {
            // The listener is called first and without a null check, so the adapter needs a
            // non-null listener; after that, the clicked row's layout position becomes the
            // selection.
            onClickListener.onItemClick(view, this);
            selectPosition(getLayoutPosition());
        }

    }
}
