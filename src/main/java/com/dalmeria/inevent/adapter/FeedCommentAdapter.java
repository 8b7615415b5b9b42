/*
 * Shows a feed post followed by its comments in one RecyclerView. When a header row has been set,
 * it takes position 0 and every comment sits one position later than its index in the inherited
 * data list. Data wraps either the header view or a comment, and makeList turns a list of comments
 * into rows. CommentHolder builds each comment row and forwards taps on the options button, the
 * name and the picture to the listener given to setAdapterClickListener, passing the comment it
 * was last bound to.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.FeedComment;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.TimeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The post (a header row, its view given by setFirstView) and then its comments.
 */
public class FeedCommentAdapter extends BaseRecyclerAdapter<FeedCommentAdapter.Data, RecyclerView.ViewHolder> {
    /**
     * View types returned by getItemViewType and read back in onCreateViewHolder; TYPE_HEADER only
     * ever applies to position 0.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_COMMENT = 1;

    /**
     * A row: the header view, or a comment.
     */
    public static class Data {
        /**
         * Exactly one of these two fields is non-null, depending on which constructor built the
         * row.
         */
        public final View headerView;
        public final FeedComment feedComment;

        public Data(View headerView) {
            this.headerView = headerView;
            this.feedComment = null;
        }

        public Data(FeedComment feedComment) {
            this.headerView = null;
            this.feedComment = feedComment;
        }

        /**
         * Wraps each comment in its own row, keeping their order; an empty list gives an empty
         * list. The header row is not added here but is supplied separately through setFirstView.
         */
        public static List<Data> makeList(List<FeedComment> feedComments) {
            List<Data> list = new ArrayList<>();
            for (FeedComment feedComment : feedComments) {
                list.add(new Data(feedComment));
            }
            return list;
        }
    }

    public interface OnClickListener {
        void onOptionsClick(FeedComment feedComment, View options);

        void onPersonClick(FeedComment feedComment);

        void onPersonPictureClick(FeedComment feedComment);
    }

    private final Context context;
    /**
     * Row shown above the comments; null means no header, and both the row count and the position
     * offset in onBindViewHolder depend on it.
     */
    private Data firstView;
    private OnClickListener adapterClickListener;

    public FeedCommentAdapter(Context context) {
        this.context = context;
    }

    public void setFirstView(Data firstView) {
        this.firstView = firstView;
        // A full refresh is needed because adding or removing the header shifts every comment's
        // position by one.
        notifyDataSetChanged();
    }

    public void setAdapterClickListener(OnClickListener adapterClickListener) {
        this.adapterClickListener = adapterClickListener;
    }

    @Override
    public void removeFromDataList(Data data) {
        dataList.remove(data);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Example: three comments with a header give four rows; without a header, three.
        return super.getItemCount() + (firstView == null ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        return firstView != null && position == 0 ? TYPE_HEADER : TYPE_COMMENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The same header View instance is given to the holder, so it is first detached from
            // any former parent; a View can have only one parent, and adding it to the
            // RecyclerView while it is still attached elsewhere throws.
            View header = firstView.headerView;
            if (header.getParent() != null) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
            // Inflated without a parent, the post's header has no layout parameters: the list's width.
            header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // An anonymous holder is enough, because the header arrives fully built and
            // onBindViewHolder binds nothing to it.
            return new RecyclerView.ViewHolder(header) {
            };
        }
        return new CommentHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only comment rows need binding. The position is shifted back by one when a header
        // occupies row 0, so row 1 shows comment 0.
        if (holder instanceof CommentHolder) {
            ((CommentHolder) holder).bind(getItem(position - (firstView == null ? 0 : 1)).feedComment);
        }
    }

    private class CommentHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView text;
        final TextView date;
        final View options;
        /**
         * Set on each bind, so the click listeners created once in the constructor always report
         * the comment this recycled holder currently shows.
         */
        FeedComment feedComment;

        CommentHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.name);
            text = itemView.findViewById(R.id.text);
            date = itemView.findViewById(R.id.date);
            options = itemView.findViewById(R.id.buttonOptions);
            options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after the holders were
                    // created still receives the clicks; while none is set, taps are ignored.
                    if (adapterClickListener != null) {
                        adapterClickListener.onOptionsClick(feedComment, options);
                    }
                }
            });
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapterClickListener != null) {
                        adapterClickListener.onPersonClick(feedComment);
                    }
                }
            });
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapterClickListener != null) {
                        adapterClickListener.onPersonPictureClick(feedComment);
                    }
                }
            });
        }

        void bind(FeedComment feedComment) {
            this.feedComment = feedComment;
            name.setText(feedComment.getName());
            text.setText(feedComment.getText());
            // getDate is multiplied by 1000 because Date takes milliseconds, so the stored value
            // is treated as seconds since the epoch: 60 becomes 60000 ms, one minute after the
            // epoch.
            date.setText(TimeHelper.fromNow(new Date(feedComment.getDate() * 1000), context));
            GlobalContents.getGlobalContents(context).getImageLoader(feedComment.getImage(), image, feedComment.getName());
        }
    }
}
