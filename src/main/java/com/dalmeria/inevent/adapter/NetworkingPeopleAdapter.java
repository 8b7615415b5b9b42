/*
 * Binds people to RecyclerView rows in one of two modes fixed at construction. The full mode shows
 * a private indicator, a "me" or "1st" badge, the headline, up to two coloured tags and a
 * favourite icon. The simplified mode hides all of these except the badge. There the badge only
 * marks people whose NFC value is non-empty. Each ViewHolder forwards row clicks, with itself, to
 * the inherited listener it received at creation. The holder's data field holds the bound Person.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;

import java.util.List;

/**
 * This class provides views of networking people to RecyclerView.
 */
public class NetworkingPeopleAdapter extends NetworkingBaseAdapter<Person, NetworkingPeopleAdapter.ViewHolder> {

    private GlobalContents globalContents;
    /**
     * Fixed for the adapter's life; every visibility rule in onBindViewHolder checks it.
     */
    private boolean simplified;
    private Person user;

    public NetworkingPeopleAdapter(Activity activity, boolean simplified) {
        this.globalContents = GlobalContents.getGlobalContents(activity);
        // Its ID is compared with each row's person to show the "me" badge.
        this.user = globalContents.getAuthenticatedUser();
        this.simplified = simplified;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_networking_people,parent,false);
        return new ViewHolder(v,onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Person person = dataList.get(position);

        holder.data = person;

        // Resets the picture first so a reused row starts from the default image, not the previous
        // person's.
        holder.personPicture.setImageResource(R.drawable.default_picture);
        globalContents.getImageLoader(
                person.getImage(),
                holder.personPicture,
                person.getName());

        // The private indicator shows only in full mode.
        if (person.isPrivate() && !simplified) {
            holder.invisibleIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.invisibleIndicator.setVisibility(View.GONE);
        }

        // Simplified mode reuses the badge to flag a non-empty NFC value; getNfc must return
        // non-null.
        if (simplified) {
            if (!person.getNfc().equals("")) {
                holder.allyIndicator.setVisibility(View.VISIBLE);
                holder.allyIndicator.setText(R.string.nfc);
            } else {
                holder.allyIndicator.setVisibility(View.GONE);
            }
        } else {
            // In full mode the user's own row says "me". Other rows get "1st" text, shown only for
            // allies, so a non-ally row keeps the text but hides it.
            if (person.getPersonID() == user.getPersonID()) {
                holder.allyIndicator.setVisibility(View.VISIBLE);
                holder.allyIndicator.setText(R.string.me);
            } else {
                holder.allyIndicator.setText("1st");
                if (person.isAlly()) {
                    holder.allyIndicator.setVisibility(View.VISIBLE);
                } else {
                    holder.allyIndicator.setVisibility(View.GONE);
                }
            }
        }

        holder.personName.setText(person.getName());

        holder.personHeadline.setText(person.getHeadline());
        // The text is always set but is shown only when non-empty in full mode; getHeadline must
        // return non-null.
        if (!person.getHeadline().equals("") && !simplified) {
            holder.personHeadline.setVisibility(View.VISIBLE);
        } else {
            holder.personHeadline.setVisibility(View.GONE);
        }

        List<Tag> dataTags = person.getTags();
        GradientDrawable background;

        // Only the first two tags appear, and simplified mode hides both; getTags must return
        // non-null.
        if (dataTags.size() > 0 && !simplified) {
            holder.personTag1.setText(dataTags.get(0).getName());
            holder.personTag1.setVisibility(View.VISIBLE);
            // Tag colours are written into each tag's own, mutated background drawable. Hidden
            // tags keep their old colour until they are shown and set again.
            background = (GradientDrawable)holder.personTag1.getBackground().mutate();
            background.setColor(Color.parseColor(dataTags.get(0).getColor()));
            background.setStroke(1,Color.parseColor(dataTags.get(0).getColor()));
        } else {
            holder.personTag1.setVisibility(View.GONE);
        }

        if (dataTags.size() > 1 && !simplified) {
            holder.personTag2.setText(dataTags.get(1).getName());
            holder.personTag2.setVisibility(View.VISIBLE);
            background = (GradientDrawable)holder.personTag2.getBackground().mutate();
            background.setColor(Color.parseColor(dataTags.get(1).getColor()));
            background.setStroke(1,Color.parseColor(dataTags.get(1).getColor()));
        } else {
            holder.personTag2.setVisibility(View.GONE);
        }

        // Favourite icon appears only in full mode.
        if (person.isFavorite() && !simplified) {
            holder.iconFavorite.setVisibility(View.VISIBLE);
        } else {
            holder.iconFavorite.setVisibility(View.GONE);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Kept only so getContext can reach the row's context.
         */
        private View rootView;
        public ImageView personPicture;
        public TextView personName;
        public TextView personHeadline;
        public TextView personTag1;
        public TextView personTag2;
        public ImageView iconFavorite;
        public Person data;
        private BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener;
        public View invisibleIndicator;
        public TextView allyIndicator;

        public ViewHolder(View rootView, BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener) {
            super(rootView);

            this.rootView = rootView;
            rootView.setOnClickListener(this);
            this.onClickListener = onClickListener;

            this.personPicture = (ImageView) rootView.findViewById(R.id.personPicture);
            this.personName = (TextView) rootView.findViewById(R.id.name);
            this.personHeadline = (TextView) rootView.findViewById(R.id.headline);
            this.personTag1 = (TextView) rootView.findViewById(R.id.personTag1);
            this.personTag2 = (TextView) rootView.findViewById(R.id.personTag2);
            this.iconFavorite = (ImageView) rootView.findViewById(R.id.iconFavorite);
            this.invisibleIndicator = rootView.findViewById(R.id.invisibleIndicator);
            this.allyIndicator = (TextView) rootView.findViewById(R.id.allyIndicator);
        }

        /**
         * Hands the tapped view and this holder to the shared listener, if one was given.
         */
        @Override
        public void onClick(View v) {
            if (onClickListener != null) {
                onClickListener.onItemClick(v, this);
            }
        }

        public Context getContext() {
            return rootView.getContext();
        }
    }
}
