/*
 * Binds Feed posts to the single adapter_feed layout, turning its parts on and off instead of
 * using separate view types. ViewType.parseType maps a post's type string to its source, which
 * decides the author label, the "via" network strip and which URL is the main picture. Whether the
 * title, picture, video or external URL is empty decides what else appears. Each ViewHolder wires
 * its clickable views once through listen(), which tags each view with a number and forwards taps,
 * with the adapter position at tap time, to the matching method of the listener set by
 * setOnClickListener.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FeedCommentActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.TimeHelper;

import java.util.Date;

/**
 * Rows of the feed (layout adapter_feed). Every tap is handed to the OnClickListener with the row's
 * position.
 */
public class FeedAdapter extends BaseRecyclerAdapter<Feed, FeedAdapter.ViewHolder> {

    /**
     * Where a post came from, by Feed.getType().
     */
    public enum ViewType {
        /**
         * The string in each constant is the value Feed.getType() carries for that source.
         */
        FEED("feed"), PHOTO("photo"), MATERIAL("material"), TWITTER("tw"), FACEBOOK("fb"), INSTAGRAM("is"), CHATTER("ch");

        private final String type;

        ViewType(String type) {
            this.type = type;
        }

        /**
         * An unknown type is a plain post.
         */
        public static ViewType parseType(String type) {
            // Linear scan, matching on equals, so "is" gives INSTAGRAM and "video" gives FEED. A
            // null type matches nothing and also gives FEED.
            for (ViewType viewType : values()) {
                if (viewType.type.equals(type)) {
                    return viewType;
                }
            }
            return FEED;
        }
    }

    /**
     * Receives the tapped view, its holder and the holder's adapter position.
     */
    public interface OnClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int pos);

        void onPersonClick(View view, RecyclerView.ViewHolder viewHolder, int pos);

        void onPersonPictureClick(View view, RecyclerView.ViewHolder viewHolder, int pos);

        void onFeedOptionsClick(View view, RecyclerView.ViewHolder viewHolder, int pos);

        void onPictureClick(View view, RecyclerView.ViewHolder viewHolder, int pos);

        void onExternalLayoutClick(View view, RecyclerView.ViewHolder viewHolder, int pos);

        void onReportClick(View view, RecyclerView.ViewHolder viewHolder, int pos);

        void onButtonActionClick(View view, RecyclerView.ViewHolder viewHolder, int pos);

        void onLikeClick(View view, RecyclerView.ViewHolder viewHolder, int pos);

        void onShareClick(View view, RecyclerView.ViewHolder viewHolder, int pos);

        void onLayoutViaSocialMediaClick(View view, RecyclerView.ViewHolder viewHolder, int pos);

        void onCommentsClick(View view, RecyclerView.ViewHolder viewHolder, int pos);

        void onLikedTextClick(View view, RecyclerView.ViewHolder viewHolder, int pos);
    }

    private final Context context;
    private final GlobalContents globalContents;
    /**
     * Null until setOnClickListener is called; taps are ignored while it is null.
     */
    private OnClickListener feedClickListener;

    public FeedAdapter(Context context) {
        this.context = context;
        this.globalContents = GlobalContents.getGlobalContents(context);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.feedClickListener = onClickListener;
    }

    /**
     * Only changes dataList. No notify call is made here, so the caller must notify the adapter
     * for the row to disappear.
     */
    public void remove(Feed feed) {
        dataList.remove(feed);
    }

    /**
     * The picture shown for the post's author: the person's image, else the social network's.
     */
    public static String handlePersonImage(Feed feed) {
        // Order of preference is image, then photo, then extraImage, the last returned even when
        // empty. Image "" and photo "p.jpg" give "p.jpg".
        if (!feed.getImage().equals("")) {
            return feed.getImage();
        }
        if (!feed.getPhoto().equals("")) {
            return feed.getPhoto();
        }
        return feed.getExtraImage();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Feed feed = getItem(position);
        ViewType type = ViewType.parseType(feed.getType());

        globalContents.getImageLoader(handlePersonImage(feed), holder.image, feed.getName());
        // Twitter and Facebook posts show "@" plus the username; Instagram, Chatter and the rest
        // show the name.
        holder.name.setText(type == ViewType.TWITTER || type == ViewType.FACEBOOK ? "@" + feed.getUsername() : feed.getName());
        holder.layoutViaSocialMedia.setVisibility(type == ViewType.TWITTER || type == ViewType.FACEBOOK
                || type == ViewType.INSTAGRAM || type == ViewType.CHATTER ? View.VISIBLE : View.GONE);
        // Every type other than Twitter or Facebook gets the on_instagram label, Chatter included.
        // The strip is visible only for the four social types.
        holder.feedSocialMediaName.setText(type == ViewType.TWITTER ? R.string.on_twitter
                : type == ViewType.FACEBOOK ? R.string.on_facebook : R.string.on_instagram);

        holder.title.setVisibility(feed.getTitle().equals("") ? View.GONE : View.VISIBLE);
        holder.title.setText(feed.getTitle());
        holder.text.setText(feed.getText());
        // The date is seconds as a string, with 0 passed as parseLong's fallback, then scaled to
        // milliseconds. "1500" becomes 1500000 ms.
        holder.date.setText(TimeHelper.fromNow(new Date(Feed.parseLong(feed.getDate(), 0) * 1000), context));

        // Photo posts show their URL as the main picture; all other types use getPicture().
        String picture = type == ViewType.PHOTO ? feed.getUrl() : feed.getPicture();
        holder.picture.setVisibility(picture.equals("") ? View.GONE : View.VISIBLE);
        // The loader is called even for an empty picture, so a recycled view does not keep the
        // previous post's image.
        globalContents.getImageLoader(picture, holder.picture);
        holder.videoFrame.setVisibility(feed.getVideo().equals("") ? View.GONE : View.VISIBLE);
        // The video frame shows whenever there is a video. The placeholder appears only when there
        // is a video and no picture to stand in for it.
        holder.videoPlaceholder.setVisibility(picture.equals("") && !feed.getVideo().equals("") ? View.VISIBLE : View.GONE);

        holder.externalLayout.setVisibility(feed.getExternalUrl().equals("") ? View.GONE : View.VISIBLE);
        holder.externalTitle.setText(feed.getExternalTitle());
        holder.externalUrl.setText(feed.getExternalUrl());
        globalContents.getImageLoader(feed.getExternalPicture(), holder.externalPicture);

        // Posts waiting for approval offer the organiser's approve button; materials a download.
        boolean pending = !feed.isApproved();
        Person user = globalContents.getAuthenticatedUser();
        // Needs a signed-in admin. A null user means nothing can be approved.
        boolean approvable = pending && user != null && user.isAdmin();
        holder.waitingForApproval.setVisibility(pending ? View.VISIBLE : View.GONE);
        // The action row appears for posts an admin can approve and for every material post.
        holder.layoutAction.setVisibility(approvable || type == ViewType.MATERIAL ? View.VISIBLE : View.GONE);

        // A post with eventID 0 hides like and comment and their counts. The share count is still
        // filled in.
        boolean eventPost = feed.getEventID() != 0;
        int eventControls = eventPost ? View.VISIBLE : View.GONE;
        holder.like.setVisibility(eventControls);
        holder.comment.setVisibility(eventControls);
        holder.txtLikeCount.setVisibility(eventControls);
        holder.txtCommentCount.setVisibility(eventControls);
        holder.like.setText(feed.isLiked() ? R.string.md_favorite : R.string.md_favorite_outline);
        holder.txtLikeCount.setText(String.valueOf(feed.getLikes()));
        holder.txtCommentCount.setText(String.valueOf(feed.getComments()));
        holder.txtShareCount.setText(String.valueOf(feed.getShares()));
        FeedCommentActivity.formatLikedText(context, holder.likesLayout, holder.txtLikesText, feed);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView name;
        public TextView headline;
        public TextView title;
        public TextView text;
        public TextView date;
        public ImageView picture;
        public View videoPlaceholder;
        public TextView videoFrame;
        public View externalLayout;
        public ImageView externalPicture;
        public TextView externalTitle;
        public TextView externalUrl;
        public View layoutAction;
        public Button buttonAction;
        public View layoutViaSocialMedia;
        public TextView waitingForApproval;
        public View buttonFeedOptions;
        public TextView feedSocialMediaName;
        public TextView txtLikeCount;
        public TextView txtCommentCount;
        public TextView txtShareCount;
        public TextView like;
        public TextView comment;
        public TextView share;
        public View likesLayout;
        public TextView txtLikesText;

        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.name);
            headline = itemView.findViewById(R.id.headline);
            title = itemView.findViewById(R.id.title);
            text = itemView.findViewById(R.id.text);
            date = itemView.findViewById(R.id.date);
            picture = itemView.findViewById(R.id.picture);
            videoPlaceholder = itemView.findViewById(R.id.videoPlaceholder);
            videoFrame = itemView.findViewById(R.id.videoFrame);
            externalLayout = itemView.findViewById(R.id.externalLayout);
            externalPicture = itemView.findViewById(R.id.externalPicture);
            externalTitle = itemView.findViewById(R.id.externalTitle);
            externalUrl = itemView.findViewById(R.id.externalUrl);
            layoutAction = itemView.findViewById(R.id.layoutAction);
            buttonAction = itemView.findViewById(R.id.buttonAction);
            layoutViaSocialMedia = itemView.findViewById(R.id.layoutViaSocialMedia);
            waitingForApproval = itemView.findViewById(R.id.waitingForApproval);
            buttonFeedOptions = itemView.findViewById(R.id.buttonFeedOptions);
            feedSocialMediaName = itemView.findViewById(R.id.feedSocialMediaName);
            txtLikeCount = itemView.findViewById(R.id.txtLikeCount);
            txtCommentCount = itemView.findViewById(R.id.txtCommentCount);
            txtShareCount = itemView.findViewById(R.id.txtShareCount);
            like = itemView.findViewById(R.id.like);
            comment = itemView.findViewById(R.id.comment);
            share = itemView.findViewById(R.id.share);
            likesLayout = itemView.findViewById(R.id.likesLayout);
            txtLikesText = itemView.findViewById(R.id.txtLikesText);

            // Headline is never bound here, so it stays hidden for every row.
            headline.setVisibility(View.GONE);
            // Tag numbers pick the callback in the switch below. Picture and videoPlaceholder
            // share 4, and 6 is not used.
            listen(itemView, 0);
            listen(name, 1);
            listen(image, 2);
            listen(buttonFeedOptions, 3);
            listen(picture, 4);
            listen(videoPlaceholder, 4);
            listen(externalLayout, 5);
            listen(buttonAction, 7);
            listen(like, 8);
            listen(share, 9);
            listen(layoutViaSocialMedia, 10);
            listen(comment, 11);
            listen(txtLikesText, 12);
        }

        /**
         * The position is read at tap time, not at bind time, so it stays right after rows move.
         * NO_POSITION, as while the row is being removed, drops the tap.
         */
        private void listen(View view, final int which) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    if (feedClickListener == null || pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    switch (which) {
                        case 0: feedClickListener.onItemClick(v, ViewHolder.this, pos); break;
                        case 1: feedClickListener.onPersonClick(v, ViewHolder.this, pos); break;
                        case 2: feedClickListener.onPersonPictureClick(v, ViewHolder.this, pos); break;
                        case 3: feedClickListener.onFeedOptionsClick(v, ViewHolder.this, pos); break;
                        case 4: feedClickListener.onPictureClick(v, ViewHolder.this, pos); break;
                        case 5: feedClickListener.onExternalLayoutClick(v, ViewHolder.this, pos); break;
                        case 7: feedClickListener.onButtonActionClick(v, ViewHolder.this, pos); break;
                        case 8: feedClickListener.onLikeClick(v, ViewHolder.this, pos); break;
                        case 9: feedClickListener.onShareClick(v, ViewHolder.this, pos); break;
                        case 10: feedClickListener.onLayoutViaSocialMediaClick(v, ViewHolder.this, pos); break;
                        case 11: feedClickListener.onCommentsClick(v, ViewHolder.this, pos); break;
                        // 12 and any number without its own case land here and call
                        // onLikedTextClick.
                        default: feedClickListener.onLikedTextClick(v, ViewHolder.this, pos); break;
                    }
                }
            });
        }
    }
}
