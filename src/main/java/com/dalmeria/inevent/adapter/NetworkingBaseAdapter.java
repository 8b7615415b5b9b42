package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the networking lists (people, chats, favourites): it keeps the whole list, and the tag
 * filter shows only the rows whose person carries one of the chosen tags.
 */
public abstract class NetworkingBaseAdapter<I, VH extends RecyclerView.ViewHolder> extends BaseRecyclerAdapter<I, VH> {
    /**
     * Every row, unfiltered. dataList holds only the rows passing the tag filter, and it is always
     * recomputed from this list.
     */
    private List<I> allItems = new ArrayList<>();
    private List<Tag> tagFilter;

    @Override
    public void setDataList(List<I> dataList) {
        // Null becomes an empty list, so filter never iterates null.
        allItems = dataList == null ? new ArrayList<I>() : dataList;
        super.setDataList(filter(allItems));
    }

    @Override
    public void appendToDataList(List<I> data) {
        // A copy, so the list given to setDataList is never modified.
        List<I> all = new ArrayList<>(allItems);
        all.addAll(data);
        allItems = all;
        dataList = filter(allItems);
    }

    /**
     * An empty or null list of tags shows every row again.
     */
    public void setTagFilter(List<Tag> tags, Activity activity) {
        tagFilter = tags;
        super.setDataList(filter(allItems));
    }

    public void clear() {
        allItems = new ArrayList<>();
        super.setDataList(new ArrayList<I>());
    }

    private List<I> filter(List<I> items) {
        if (tagFilter == null || tagFilter.isEmpty()) {
            // With no filter, the same list object is returned, not a copy.
            return items;
        }
        List<I> filtered = new ArrayList<>();
        for (I item : items) {
            // Only Person and PersonChat rows can match; rows of any other type are hidden while a
            // filter is active.
            Person person = item instanceof PersonChat ? ((PersonChat) item).getPerson() : item instanceof Person ? (Person) item : null;
            if (person == null) {
                continue;
            }
            for (Tag tag : person.getTags()) {
                // One shared tag is enough; contains relies on Tag.equals.
                if (tagFilter.contains(tag)) {
                    filtered.add(item);
                    break;
                }
            }
        }
        return filtered;
    }
}
