/*
 * Recycler adapter for a flat list of Data items, where a SECTION_HEADER type marks a header row
 * and any other type marks an action row. getItemViewType picks the layout from the item's type,
 * and onBindViewHolder fills the title and text, hiding an empty text. Each ViewHolder keeps its
 * bound Data so its click handler can skip headers and pass action taps to the listener given to
 * the constructor.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;

/**
 * The access-control menu: section headers, and the actions under them (a tap on an action goes
 * to the listener).
 */
public class AccessControllerAdapter extends BaseRecyclerAdapter<AccessControllerAdapter.Data, AccessControllerAdapter.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ACTION = 1;

    public static class Data {
        /**
         * The scanner type this action stands for. SECTION_HEADER makes the row a header.
         */
        public final QrCodeScannerHelper.TYPE type;
        public final String title;
        /**
         * Must not be null, since binding calls isEmpty() on it. An empty string hides the text
         * view.
         */
        public final String text;

        public Data(QrCodeScannerHelper.TYPE type, String title, String text) {
            this.type = type;
            this.title = title;
            this.text = text;
        }
    }

    @SuppressWarnings("unchecked")
    public AccessControllerAdapter(BaseRecyclerAdapter.OnClickListener onClickListener) {
        setOnClickListener(onClickListener);
    }

    @Override
    public int getItemViewType(int position) {
        // An item of type SECTION_HEADER gives TYPE_HEADER and the header layout; every other type
        // gives TYPE_ACTION.
        return getItem(position).type == QrCodeScannerHelper.TYPE.SECTION_HEADER ? TYPE_HEADER : TYPE_ACTION;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.adapter_access_controller_header : R.layout.adapter_access_controller;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Data data = getItem(position);
        holder.data = data;
        holder.title.setText(data.title);
        holder.text.setText(data.text);
        // Visibility is set on every bind, because a recycled holder may carry GONE or VISIBLE
        // from a previous item.
        holder.text.setVisibility(data.text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on each bind. The click handler reads the type of whatever item the holder currently
         * shows.
         */
        public Data data;
        final TextView title;
        final TextView text;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            text = itemView.findViewById(R.id.text);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Header rows and a missing listener both swallow the tap.
                    if (onClickListener != null && data.type != QrCodeScannerHelper.TYPE.SECTION_HEADER) {
                        onClickListener.onItemClick(v, ViewHolder.this);
                    }
                }
            });
        }
    }
}
