/*
 * Lists lodging rooms in a RecyclerView, showing each room's name, description and an occupancy
 * line built from its occupants and capacity. Tapping a row passes the view and its holder to the
 * inherited click listener, and the holder's lodging field tells the listener which room was
 * tapped.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Lodging;

/**
 * The event's lodging rooms.
 */
public class LodgingAdapter extends BaseRecyclerAdapter<Lodging, LodgingAdapter.ViewHolder> {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_lodging, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Lodging lodging = getItem(position);
        // Stored on the holder so the click handler, which only receives the holder, can find the
        // room bound to this recycled row.
        holder.lodging = lodging;
        holder.name.setText(lodging.getName());
        holder.description.setText(lodging.getDescription());
        // Occupants and capacity fill the two format arguments of the vacancies string, in that
        // order.
        holder.vacancies.setText(holder.itemView.getContext().getString(R.string.lodging_vacancies,
                lodging.getOccupants(), lodging.getCapacity()));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public Lodging lodging;
        final TextView name;
        final TextView description;
        final TextView vacancies;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            description = itemView.findViewById(R.id.description);
            vacancies = itemView.findViewById(R.id.vacancies);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at tap time, so taps are ignored while no listener is set.
                    if (onClickListener != null) {
                        onClickListener.onItemClick(v, ViewHolder.this);
                    }
                }
            });
        }
    }
}
