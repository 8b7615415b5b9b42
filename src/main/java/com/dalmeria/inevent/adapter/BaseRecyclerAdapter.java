/*
 * Backs a RecyclerView with a list of items and lets subclasses supply only the view holder
 * creation and binding. The add, remove and set methods change dataList and notify the view.
 * getFilter returns a text filter that matches items by lowercase prefix, against either the whole
 * text or any space-separated word. The filter and the mutation methods share originalValues,
 * which is guarded by syncLock. Once a filter pass has run, each mutation updates both the visible
 * list and that snapshot.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Filter;

import com.dalmeria.inevent.listener.ModelFilter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<I, T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T>  {

    protected List<I> dataList;
    /**
     * Stored here for subclasses to call from their holders; this class never invokes it itself.
     */
    protected OnClickListener<T> onClickListener;
    private AdapterFilter filter;
    /**
     * Snapshot of dataList taken on the first filter pass. Items added or removed afterwards are
     * added to or removed from it too, and a new list from setDataList drops it.
     */
    private List<I> originalValues;
    /**
     * Guards originalValues, which performFiltering reads on the Filter's worker thread while the
     * add, remove and set methods change it on the caller's thread.
     */
    private final Object syncLock = new Object();

    public BaseRecyclerAdapter() {
        super();
        dataList = new ArrayList<I>();
    }

    /**
     * While a filter is active, the new item also goes into the snapshot, so it survives the next
     * prefix change. It is shown now even if it does not match the current prefix.
     */
    public void addToDataList(I data){
        dataList.add(data);
        synchronized (syncLock) {
            if (originalValues != null) originalValues.add(data);
        }
        notifyDataSetChanged();
    }
    public void removeFromDataList(I data){
        // The index is read before removal because notifyItemRemoved needs the position the row
        // held.
        int pos = dataList.indexOf(data);
        dataList.remove(data);
        synchronized (syncLock) {
            if (originalValues != null) originalValues.remove(data);
        }
        notifyItemRemoved(pos);
    }

    public void addToDataList(List<I> data) {
        appendToDataList(data);
        notifyDataSetChanged();
    }
    /**
     * Builds a new list of the old items followed by data rather than growing the current one. It
     * sends no notification, so callers must notify, as addToDataList(List) does.
     */
    public void appendToDataList(List<I> data) {
        List<I> newDataList= new ArrayList<I>();
        newDataList.addAll(dataList);
        newDataList.addAll(data);
        dataList = newDataList;
        synchronized (syncLock) {
            if (originalValues != null) originalValues.addAll(data);
        }
    }

    /**
     * Unlike appendToDataList, this grows the current list in place, so a list that was handed to
     * setDataList changes too.
     */
    public void justAddToDataList(List<I> dataList) {
        this.dataList.addAll(dataList);
        synchronized (syncLock) {
            if (originalValues != null) originalValues.addAll(dataList);
        }
        notifyDataSetChanged();
    }

    /**
     * The given list is kept as is, not copied, and null becomes an empty list. Clearing
     * originalValues makes the next filter pass snapshot this new list.
     */
    public void setDataList(List<I> dataList) {
        this.dataList = (dataList == null ? new ArrayList<I>() : dataList);
        synchronized (syncLock) {
            originalValues = null;
        }
        notifyDataSetChanged();
    }

    public List<I> getDataList() {
        return dataList;
    }
    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    public I getItem(int pos){
        return dataList.get(pos);
    }

    /**
     * One filter instance is created on the first call and reused afterwards.
     */
    public Filter getFilter() {
        if (filter == null){
            filter = new AdapterFilter();
        }
        return filter;
    }

    private class AdapterFilter extends Filter {

        @SuppressWarnings("unchecked")
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The first call captures whatever is showing at that moment as the full set. Later
            // prefixes are matched against this snapshot (kept up to date by the add, remove and
            // set methods), not against the filtered dataList.
            if (originalValues == null) {
                synchronized (syncLock) {
                    originalValues = new ArrayList<I>(dataList); // saves the original data in originalValues
                }
            }
            if (prefix == null || prefix.length() == 0) {
                ArrayList<I> list;
                synchronized (syncLock) {
                    list = new ArrayList<I>(originalValues);
                }
                results.values = list;
                results.count = list.size();
            } else {
                // Both the prefix and each item's text are lowercased, so matching ignores case.
                String prefixString = prefix.toString().toLowerCase();
                ArrayList<I> values;
                synchronized (syncLock) {
                    values = new ArrayList<I>(originalValues);
                }
                final int count = values.size();
                final ArrayList<I> newValues = new ArrayList<I>();
                for (int i = 0; i < count; i++) {
                    I value = values.get(i);
                    String valueText;
                    // ModelFilter items are matched on filterField(); any other item is matched on
                    // its toString().
                    if (value instanceof ModelFilter){
                        valueText = ((ModelFilter) value).filterField().toLowerCase();
                    } else {
                        valueText = value.toString().toLowerCase();
                    }

                    // First match against the whole, non-splitted value
                    if (valueText.startsWith(prefixString)) {
                        newValues.add(value);
                    } else {
                        // Example: for the text "main stage" and the prefix "st", the whole text
                        // fails, but the word "stage" matches, so the item is kept. The break adds
                        // each item at most once.
                        final String[] words = valueText.split(" ");
                        final int wordCount = words.length;
                        // Start at index 0, in case valueText starts with space(s)
                        for (int k = 0; k < wordCount; k++) {
                            if (words[k].startsWith(prefixString)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The results list becomes dataList itself, so later add/remove calls change the
            // filtered view, and originalValues with it.
            dataList = (List<I>) results.values;
            notifyDataSetChanged();
        }
    }

    public void setOnClickListener(OnClickListener<T> onClickListener) {
        this.onClickListener = onClickListener;
    }

    public static interface OnClickListener<T extends RecyclerView.ViewHolder> {
        void onItemClick(View view,T viewHolder);
    }
}
