/*
 * Shows each Photo's image in a RecyclerView cell, passing its URL and the event cover drawable to
 * the shared image loader. A tap on a cell opens FullScreenSinglePhotoActivity with that photo's
 * URL.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Photo;

/**
 * The gallery's grid of photos; a tap opens the photo on the whole screen.
 */
public class PhotosAdapter extends BaseRecyclerAdapter<Photo, PhotosAdapter.ViewHolder> {
    private final Context context;

    public PhotosAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_photo, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Stored on the holder because the click handler is created once per holder and must open
        // the photo currently bound to it.
        holder.photo = getItem(position);
        GlobalContents.getGlobalContents(context).getImageLoader(holder.photo.getUrl(), holder.image, R.drawable.event_cover);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public Photo photo;

        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Started from the adapter's own Context. The URL travels in the "photoUrl"
                    // extra, which the full-screen screen has to read under that same key.
                    Intent intent = new Intent(context, FullScreenSinglePhotoActivity.class);
                    intent.putExtra("photoUrl", photo.getUrl());
                    context.startActivity(intent);
                }
            });
        }
    }
}
