/*
 * Shows the people who liked a feed item, one JsonObject per row holding name, image, facebookID
 * and personID, as a picture, a name and a chat button. The signed-in user and a Tool object are
 * read once in the constructor and decide, per row, whether the chat button shows. Clicks on the
 * picture, the name or chat go through the holder's clickListener, which onBindViewHolder copies
 * from the adapter on every bind.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tool;
import com.google.gson.JsonObject;

public class FeedLikeAdapter extends BaseRecyclerAdapter<JsonObject, FeedLikeAdapter.ViewHolder> {

    private FeedLikeAdapter.OnClickListener adapterClickListener;
    private GlobalContents globalContents;
    private Tool tool;
    private Person user;

    public FeedLikeAdapter(Context context) {
        this.globalContents = GlobalContents.getGlobalContents(context);
        // Captured once. Binding reads its person ID without a null check, so an authenticated
        // user has to exist when this adapter is built.
        this.user = globalContents.getAuthenticatedUser();
        this.tool = GlobalContents.getTool(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.adapter_feed_likes, parent, false
                )
        );
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Copied on every bind, so a listener set through setAdapterClickListener after rows exist
        // reaches them at their next bind.
        holder.clickListener = adapterClickListener;

        JsonObject personLike = dataList.get(position);
        holder.personLike = personLike;

        String imageUrl;
        String name = getWithEh(personLike, "name");
        String image = getWithEh(personLike, "image");
        String facebookID = getWithEh(personLike, "facebookID");
        // Stays 0 when personID is missing or not an integer.
        int personID = 0;

        try {
            personID = Integer.parseInt(getWithEh(personLike, "personID"));
        } catch (Exception ignored) {}

        // Picture source order: a non-empty image value first, then the Graph picture URL for a
        // non-empty facebookID at 150 by 150, and otherwise the empty image string.
        if (image != null && !image.equals("")) {
            imageUrl = image;
        } else if (!facebookID.equals("")) {
            imageUrl = "http://graph.facebook.com/" + facebookID + "/picture?width=150&height=150";
        } else {
            imageUrl = image;
        }

        holder.name.setText(name);
        // The person's name is passed to the loader along with the URL and the target view.
        globalContents.getImageLoader(imageUrl, holder.image, name);

        // Chat shows only on other people's rows and only when the tool does not block chats. A
        // row whose personID failed to parse (0) counts as another person unless the user's own ID
        // is also 0.
        if (user.getPersonID() != personID && !tool.isBlockChats()) {
            holder.chat.setVisibility(View.VISIBLE);
        } else {
            holder.chat.setVisibility(View.GONE);
        }
    }

    /**
     * Returns "" instead of throwing when the key is absent, the value is JSON null, or it cannot
     * be read as a string; a numeric personID of 12 comes back as "12".
     */
    private String getWithEh(JsonObject personLike, String key) {
        String value = "";
        try {
            value = personLike.get(key).getAsString();
        } catch (Exception ignored) {}
        return value;
    }


    public void setAdapterClickListener(FeedLikeAdapter.OnClickListener adapterClickListener) {
        this.adapterClickListener = adapterClickListener;
    }

    public interface OnClickListener {
        void onPersonClick(JsonObject personLike);
        void onChatClick(JsonObject personLike);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public FeedLikeAdapter.OnClickListener clickListener;
        public ImageView image;
        public TextView name;
        public View chat;
        public JsonObject personLike;
        public Context context;

        //Construtor que detecta qual o item da lista foi clicado
        public ViewHolder(View view) {
            super(view);

            image = (ImageView) view.findViewById(R.id.image);
            name = (TextView) view.findViewById(R.id.name);
            chat = view.findViewById(R.id.chat);

            // These listeners read clickListener and personLike when they fire, not at
            // construction, so they follow the latest bind and rely on onBindViewHolder having set
            // clickListener.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onPersonClick(personLike);
                }
            });

            // The name uses a touch listener instead of a click listener. It fires on finger up
            // and returns false, so the event is not consumed and the view's own handling still
            // runs.
            name.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        clickListener.onPersonClick(personLike);
                    }
                    return false;
                }
            });

            chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onChatClick(personLike);
                }
            });

            context = view.getContext();
        }

        public Context getContext() {
            return this.context;
        }

    }

}
