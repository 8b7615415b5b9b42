/*
 * Holds a growing list of devices, each with a name and an address, and shows them in a ListView
 * using Android's two-line list item, with the name on top and the address below. addToDataList
 * ignores a device whose address is already listed.
 */
package com.dalmeria.inevent.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The paired Bluetooth devices a badge printer can be chosen from; each device once.
 */
public class PrintersAdapter extends BaseAdapter {

    public static class Data {
        public final String address;
        public final String name;

        public Data(String address, String name) {
            this.address = address;
            this.name = name;
        }
    }

    /**
     * Only grows, as nothing here removes entries, so each device's position is its index in this
     * list.
     */
    private final List<Data> dataList = new ArrayList<>();

    public void addToDataList(Data data) {
        // Linear scan by address: for two devices with the same address but different names, the
        // first one is kept. Listed addresses must not be null.
        for (Data listed : dataList) {
            if (listed.address.equals(data.address)) {
                return;
            }
        }
        dataList.add(data);
        // Refreshes only when a device was really added.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // simple_list_item_2 provides the text1 and text2 views used below; a recycled view
        // already has that layout.
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        Data data = dataList.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(data.name);
        ((TextView) view.findViewById(android.R.id.text2)).setText(data.address);
        return view;
    }
}
