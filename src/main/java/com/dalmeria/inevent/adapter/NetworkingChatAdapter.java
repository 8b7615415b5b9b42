/*
 * Binds chat summaries to RecyclerView rows. Each row shows the other person's picture and name, a
 * preview of the last message and its age, a sent marker when the signed-in user wrote last, an
 * unread count, and a favourite icon. Rows are read from the inherited dataList. Each ViewHolder
 * is handed the inherited onClickListener when it is created and forwards row clicks to it with
 * itself. Listeners read the holder's data field to know which PersonChat was tapped.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * This class provides views of networking people's chat to RecyclerView.
 */
public class NetworkingChatAdapter extends NetworkingBaseAdapter<PersonChat, NetworkingChatAdapter.ViewHolder> {

    /**
     * Null-checked before the picture load, so a missing instance only skips images.
     */
    private GlobalContents globalContents;
    private Person user;

    /**
     * Read once; its ID is compared with the last message's sender to decide the sent marker.
     */
    public NetworkingChatAdapter(Activity activity) {
        this.globalContents = GlobalContents.getGlobalContents(activity);
        this.user = globalContents.getAuthenticatedUser();
    }

    @Override
    public NetworkingChatAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_networking_chat,parent,false);
        // Each holder keeps the listener current at its creation; holders built earlier do not
        // pick up a later change.
        return new ViewHolder(v,onClickListener);
    }

    @Override
    public void onBindViewHolder(NetworkingChatAdapter.ViewHolder holder, int position) {
        PersonChat personChat = dataList.get(position);

        // A null chat or a null person skips all binding for this position.
        if (personChat != null) {
            holder.data = personChat;

            Person person = personChat.getPerson();

            if (person != null) {
                if (globalContents != null) {
                    globalContents.getImageLoader(
                            person.getImage(),
                            holder.personPicture,
                            person.getName());
                }

                holder.personName.setText(person.getName());

                // Preview text
                holder.chatMessage.setText(personChat.getLastChat().getMessage());

                // Time
                Calendar time = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                // The stored date is in seconds, so it is multiplied by 1000; getTimeInMillis is
                // absolute epoch time, so the UTC zone does not change the difference.
                time.setTime(new Timestamp(personChat.getLastChat().getDate() * 1000L));
                long timeDiference = (System.currentTimeMillis() - (time.getTimeInMillis()));
                // Buckets truncate toward zero; e.g. 45,000 ms gives "45sec" and 5,400,000 ms (90
                // minutes) gives "1hor".
                if (timeDiference < 60000) { // less than a minute
                    holder.chatTime.setText((int) (timeDiference / 1000)  + "sec");
                } else if (timeDiference < 3600000) { // less than a hour
                    holder.chatTime.setText((int) (timeDiference / 60000)  + "min");
                } else if (timeDiference < 86400000) { // less than a day
                    holder.chatTime.setText((int) (timeDiference / 3600000)  + "hor");
                } else {
                    holder.chatTime.setText((int) (timeDiference / 86400000)  + "d");
                }

                // Sent
                boolean sent;
                // Any exception while reaching the sender counts as not sent, as does a null user.
                try {
                    sent = user != null && user.getPersonID() == personChat.getLastChat().getSender().getPersonID();
                } catch(Exception e) {
                    sent = false;
                }
                if (sent) {
                    holder.chatSent.setVisibility(View.VISIBLE);
                } else {
                    holder.chatSent.setVisibility(View.GONE);
                }

                // New message
                if (!personChat.getLastChat().isViewed() && !sent && personChat.getLastChat().getUnreadMessages() > 0) {
                    holder.newMessage.setVisibility(View.VISIBLE);
                    holder.unreadCount.setVisibility(View.VISIBLE);
                    holder.unreadCount.setText(String.valueOf(personChat.getLastChat().getUnreadMessages()));
                    holder.unreadCount.setText(String.valueOf(personChat.getLastChat().getUnreadMessages()));
                } else {
                    holder.newMessage.setVisibility(View.GONE);
                    holder.unreadCount.setVisibility(View.GONE);
                }

                // Favorite
                if (person.isFavorite()) {
                    holder.iconFavorite.setVisibility(View.VISIBLE);
                } else {
                    holder.iconFavorite.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Inner (non-static) holder; data is set on each bind so a click handler can read the row's
     * chat.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View rootView;
        public ImageView personPicture;
        public TextView personName;
        public TextView chatTime;
        public TextView chatMessage;
        public View newMessage;
        public TextView chatSent;
        public TextView unreadCount;
        public ImageView iconFavorite;
        public PersonChat data;
        /**
         * May be null, in which case clicks are ignored.
         */
        private BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener;

        public ViewHolder(View rootView, BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener) {
            super(rootView);

            this.rootView = rootView;
            rootView.setOnClickListener(this);
            this.onClickListener = onClickListener;

            this.personPicture = (ImageView) rootView.findViewById(R.id.personPicture);
            this.personName = (TextView) rootView.findViewById(R.id.name);
            this.chatTime = (TextView) rootView.findViewById(R.id.chatTime);
            this.chatMessage = (TextView) rootView.findViewById(R.id.chatMessage);
            this.chatSent = (TextView) rootView.findViewById(R.id.chatSent);
            this.newMessage = rootView.findViewById(R.id.newMessage);
            this.iconFavorite = (ImageView) rootView.findViewById(R.id.iconFavorite);
            this.unreadCount = (TextView) rootView.findViewById(R.id.unreadCount);
        }

        @Override
        public void onClick(View v) {
            if (onClickListener != null) {
                onClickListener.onItemClick(v, this);
            }
        }

        /**
         * Gives click handlers a context from the row itself.
         */
        public Context getContext() {
            return rootView.getContext();
        }
    }
}
