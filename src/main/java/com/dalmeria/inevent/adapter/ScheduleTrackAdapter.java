/*
 * Adapts a list of tags for a single-choice list, placing a grey placeholder tag built from the
 * no_tag_selected string at position 0, before the given tags. getItemPosition maps a tag back to
 * its row so the current choice can be checked.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the tag filter dialog: first "no tag" (a Tag with id -1), then the tags.
 */
public class ScheduleTrackAdapter extends BaseAdapter {
    private final Context context;
    private final List<Tag> tags = new ArrayList<>();

    public ScheduleTrackAdapter(Context context, List<Tag> tagList) {
        this.context = context;
        // The placeholder always sits at position 0, so the given tags start at position 1.
        tags.add(new Tag(-1, 0, context.getString(R.string.no_tag_selected), "#9E9E9E", Tag.TYPE.activity));
        tags.addAll(tagList);
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public Tag getItem(int position) {
        return tags.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the tag ids, so the placeholder row has id -1.
        return tags.get(position).getId();
    }

    public int getItemPosition(Tag tag) {
        // indexOf compares with equals and returns -1 for a tag not in the list, which Math.max
        // turns into 0, the placeholder row; the third given tag returns 3.
        return Math.max(0, tags.indexOf(tag));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView != null ? (TextView) convertView
                : (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        view.setText(tags.get(position).getName());
        return view;
    }
}
