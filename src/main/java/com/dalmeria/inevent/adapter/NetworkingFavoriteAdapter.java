/*
 * Shows favourite people as rows with picture, name and headline, on top of
 * NetworkingBaseAdapter's tag filtering. Two kinds of tap are reported to the listener given to
 * setOnClickListener: the row itself through onItemClick and the star icon through onStarClick.
 * Both receive the holder, whose data field names the person.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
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
 * The user's favourite people; the star takes a person off the list.
 */
public class NetworkingFavoriteAdapter extends NetworkingBaseAdapter<Person, NetworkingFavoriteAdapter.ViewHolder> {

    /**
     * Extends the inherited listener with a star callback, so one object handles both kinds of
     * tap.
     */
    public interface OnClickListener<T extends RecyclerView.ViewHolder> extends BaseRecyclerAdapter.OnClickListener<T> {
        void onStarClick(View view, T viewHolder);
    }

    private final GlobalContents globalContents;
    /**
     * Kept with its own, wider type because the inherited listener type only declares onItemClick,
     * while onStarClick needs this reference.
     */
    private OnClickListener<ViewHolder> favoriteClickListener;

    public NetworkingFavoriteAdapter(Activity activity) {
        this.globalContents = GlobalContents.getGlobalContents(activity);
    }

    public void setOnClickListener(OnClickListener<ViewHolder> onClickListener) {
        // Stored both in the base class and here; the holder's taps below go through the copy held
        // here.
        super.setOnClickListener(onClickListener);
        this.favoriteClickListener = onClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_networking_favorite, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // dataList holds the rows left after the base class's tag filter, so positions follow the
        // rows currently shown.
        Person person = dataList.get(position);
        // Saved so the click handlers, which only get the holder, know which person was tapped.
        holder.data = person;
        holder.name.setText(person.getName());
        holder.headline.setText(person.getHeadline());
        globalContents.getImageLoader(person.getImage(), holder.personPicture, person.getName());
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public Person data;
        public final ImageView personPicture;
        public final TextView name;
        public final TextView headline;

        public ViewHolder(View itemView) {
            super(itemView);
            personPicture = itemView.findViewById(R.id.personPicture);
            name = itemView.findViewById(R.id.name);
            headline = itemView.findViewById(R.id.headline);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (favoriteClickListener != null) {
                        favoriteClickListener.onItemClick(v, ViewHolder.this);
                    }
                }
            });
            // The star has its own listener, so a tap on it calls onStarClick rather than the
            // row's onItemClick.
            itemView.findViewById(R.id.iconFavorite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (favoriteClickListener != null) {
                        favoriteClickListener.onStarClick(v, ViewHolder.this);
                    }
                }
            });
        }
    }
}
