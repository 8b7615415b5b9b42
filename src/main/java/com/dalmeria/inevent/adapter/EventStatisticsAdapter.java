/*
 * Lists event statistics as rows of a target label and an amount, using the
 * adapter_event_statistics layout. Items are supplied through the base adapter's add and set
 * methods.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;

public class EventStatisticsAdapter extends BaseRecyclerAdapter<EventStatisticsAdapter.Data, EventStatisticsAdapter.ViewHolder> {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies the parent's layout params and leaves
        // attaching the view to RecyclerView.
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_event_statistics, parent, false);
        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Data data = dataList.get(position);
        holder.textTarget.setText(data.target);
        // amount is already a String, so String.valueOf returns the same text, or "null" when
        // amount is null.
        holder.textAmount.setText(String.valueOf(data.amount));
    }

    public static class Data{
        public String target;
        public String amount;

        public Data(String target, String amount) {
            this.target = target;
            this.amount = amount;
        }
    }

    /**
     * Inner rather than static, so it can only be created through an adapter instance, as
     * onCreateViewHolder does.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        public TextView textTarget;
        public TextView textAmount;

        public ViewHolder(View rootView){
            super(rootView);
            textTarget = (TextView) rootView.findViewById(R.id.textTarget);
            textAmount = (TextView) rootView.findViewById(R.id.textAmount);
        }
    }
}
