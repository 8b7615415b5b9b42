/*
 * Lists attendees with picture, name and a presence label, green with the present text or red with
 * the absent one. Tapping the label passes the person and the status to request to the
 * OnToggleClick given at construction. The adapter does not change the person itself, so the label
 * only changes once the data is updated and the row is bound again.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

/**
 * Attendees with their presence; the toggle asks to check the person in ("1") when absent, out
 * ("0") when present.
 */
public class PresenceAdapter extends BaseRecyclerAdapter<Person, PresenceAdapter.ViewHolder> {

    public interface OnToggleClick {
        void click(Person person, String badgeStatus);
    }

    private final GlobalContents globalContents;
    private final OnToggleClick onToggleClick;

    /**
     * onToggleClick is called without a null check, so it must not be null.
     */
    public PresenceAdapter(GlobalContents globalContents, OnToggleClick onToggleClick) {
        this.globalContents = globalContents;
        this.onToggleClick = onToggleClick;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_presence, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Person person = getItem(position);
        holder.name.setText(person.getName());
        globalContents.getImageLoader(person.getImage(), holder.personPicture, person.getName());
        holder.toggle.setText(person.isPresent() ? R.string.present : R.string.absent);
        holder.toggle.setBackgroundResource(person.isPresent() ? R.drawable.label_rounded_green : R.drawable.label_rounded_red);
        // Set on every bind so the click acts on the person this recycled row now shows.
        holder.toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is computed when tapped rather than when bound, so it follows the
                // person's state at that moment.
                onToggleClick.click(person, person.isPresent() ? "0" : "1");
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView personPicture;
        final TextView name;
        final TextView toggle;

        public ViewHolder(View itemView) {
            super(itemView);
            personPicture = itemView.findViewById(R.id.personPicture);
            name = itemView.findViewById(R.id.name);
            toggle = itemView.findViewById(R.id.toggle);
        }
    }
}
