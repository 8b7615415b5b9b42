/*
 * Supplies ListView rows for event materials, each showing the name, the URL, the upper-cased
 * extension, up to two coloured tags and a download button. The download button opens the
 * material's URL in another app and sends a tracking record. The adapter holds two lists:
 * dataListRaw with everything loaded, and dataList, which backs every row. dataList is either the
 * same object as dataListRaw or a filtered copy of it. setSelectedTag rebuilds dataList, and both
 * setDataList and addDataList call it again so the chosen tag still applies after new data
 * arrives. getCount, getItem, getItemId and getView all read dataList.
 */
package com.dalmeria.inevent.adapter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Material;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class provides views of materials to ListView.
 */
public class MaterialsAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, to start the view intent and to reach its tracking helper.
     */
    private ToolbarActivity activity;
    private List<Material> dataList;
    /**
     * Every loaded material, unfiltered; when no tag is selected dataList points at this same
     * object.
     */
    private List<Material> dataListRaw;
    private Person user;
    private Event event;

    /**
     * Null means no filter, so every material is listed.
     */
    private Tag selectedTag = null;

    /**
     * The event is read once here, and its ID goes into every download tracking record; both lists
     * start empty, so getCount is 0 until data is set.
     */
    public MaterialsAdapter(ToolbarActivity activity) {
        GlobalContents globalContents = GlobalContents.getGlobalContents(activity);

        this.activity = activity;
        this.user = globalContents.getAuthenticatedUser();
        this.event = globalContents.getCurrentEvent();

        this.dataList = new ArrayList<>();
        this.dataListRaw = new ArrayList<>();
    }

    /**
     * Both fields take the given list itself, not a copy, so later addDataList calls append to the
     * caller's list; re-applying the tag also triggers notifyDataSetChanged.
     */
    public void setDataList(List<Material> dataList) {
        this.dataList = dataList;
        this.dataListRaw = dataList;
        setSelectedTag(selectedTag);
    }

    /**
     * Appends to the raw list, then filters again from scratch; e.g. with a tag selected, 3 loaded
     * and 2 added of which 1 matches, dataList is rebuilt from all 5.
     */
    public void addDataList(List<Material> addList) {
        this.dataListRaw.addAll(addList);
        setSelectedTag(selectedTag);
    }

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    public static class ViewHolder {
        public TextView materialName;
        public TextView materialUrl;
        public TextView materialExt;
        public ImageView materialIcon;
        public TextView tag1;
        public TextView tag2;
        public View buttonDownload;
        public View layoutTags;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;

        // Inflates and builds a holder only when ListView gives no recycled row; the holder rides
        // in the view's tag and is read back on reuse.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_materials, null);

            viewHolder = new ViewHolder();
            viewHolder.materialName = (TextView) convertView.findViewById(R.id.materialName);
            viewHolder.materialUrl = (TextView) convertView.findViewById(R.id.materialUrl);
            viewHolder.materialExt = (TextView) convertView.findViewById(R.id.materialExt);
            viewHolder.materialIcon = (ImageView) convertView.findViewById(R.id.materialIcon);
            viewHolder.buttonDownload = convertView.findViewById(R.id.buttonDownload);
            viewHolder.layoutTags = convertView.findViewById(R.id.layoutTags);
            viewHolder.tag1 = (TextView) convertView.findViewById(R.id.tag1);
            viewHolder.tag2 = (TextView) convertView.findViewById(R.id.tag2);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Material data = dataList.get(position);

        viewHolder.materialName.setText(data.getName());
        viewHolder.materialUrl.setText(data.getUrl());
        // E.g. " pdf " becomes "PDF"; getExtension must return non-null.
        String materialExt = data.getExtension().trim().toUpperCase();
        viewHolder.materialExt.setText(materialExt);

        // The bound material is kept on the button's tag and the listener is replaced on every
        // bind, so a click always acts on the row's current item.
        viewHolder.buttonDownload.setTag(data);
        viewHolder.buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Material material = (Material) v.getTag();
                // If no installed app handles the URL, the exception is only logged and the click
                // still goes on to tracking.
                try {
                    Intent newIntent = new Intent(Intent.ACTION_VIEW);
                    newIntent.setData(Uri.parse(material.getUrl()));
                    activity.startActivity(newIntent);
                } catch (ActivityNotFoundException e) {
                    Log.d(MaterialsAdapter.class.getName(), "No Intent.ACTION_VIEW found");
                }

                // Records the event ID, the action path, the material ID and the current time in
                // milliseconds, whether or not an app opened.
                activity.tracking
                        .track(new Tracking.Data(MaterialsAdapter.this.event.getEventID(),
                                "action/material/download",
                                material.getMaterialID(),
                                new Date().getTime()));
            }
        });

        // Only the first two tags are shown; both branches set visibility because a recycled row
        // keeps the state of its previous item.
        List<Tag> dataTags = data.getTagList();
        if (dataTags.size() > 0) {
            viewHolder.tag1.setText(dataTags.get(0).getName());
            viewHolder.tag1.setVisibility(View.VISIBLE);
            viewHolder.layoutTags.setVisibility(View.VISIBLE);
            // mutate() gives this row its own drawable so the colour does not spread to other rows
            // sharing it; Color.parseColor throws IllegalArgumentException on a colour string it
            // cannot read.
            GradientDrawable background = (GradientDrawable)viewHolder.tag1.getBackground().mutate();
            background.setColor(Color.parseColor(dataTags.get(0).getColor()));
            background.setStroke(1,Color.parseColor(dataTags.get(0).getColor()));
        } else {
            viewHolder.tag1.setVisibility(View.GONE);
            viewHolder.layoutTags.setVisibility(View.GONE);
        }

        // The tag container's visibility is left as the first-tag check set it; a second tag only
        // shows when a first one exists.
        if (dataTags.size() > 1) {
            viewHolder.tag2.setText(dataTags.get(1).getName());
            viewHolder.tag2.setVisibility(View.VISIBLE);
            GradientDrawable background = (GradientDrawable)viewHolder.tag2.getBackground().mutate();
            background.setColor(Color.parseColor(dataTags.get(1).getColor()));
            background.setStroke(1,Color.parseColor(dataTags.get(1).getColor()));
        } else {
            viewHolder.tag2.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Null restores the full raw list; otherwise a new list keeps, in original order, each
     * material whose hasTag(tag) is true. Notifies the list in both cases.
     */
    public void setSelectedTag(Tag tag) {
        this.selectedTag = tag;
        if (selectedTag == null) {
            dataList = dataListRaw;
        } else {
            dataList = new ArrayList<>();
            for (Material material : dataListRaw) {
                if (material.hasTag(tag)) {
                    dataList.add(material);
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Material getItem(int position) {
        return dataList.get(position);
    }

    /**
     * Uses the material's own ID, so IDs follow the item rather than its filtered position.
     */
    @Override
    public long getItemId(int position) {
        return dataList.get(position).getMaterialID();
    }
}
