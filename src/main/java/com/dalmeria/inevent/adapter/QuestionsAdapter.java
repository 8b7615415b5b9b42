/*
 * Lists single-choice answer options as rows over a blurred background and reports the tapped one.
 * Row count and text come from optionList, not from dataList. Each option's checked flag drives
 * its check mark on every bind. checkOptions collects the check-mark image of each holder as it is
 * created, so that a tap can hide the marks on all of them before showing its own. After the
 * checked flags are updated, the chosen option's value is passed to the AnswerListener.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.R;
import com.dalmeria.view.RadioListView;
import com.google.gson.JsonObject;

import eightbitlab.com.blurview.BlurView;

import java.util.ArrayList;
import java.util.List;

public class QuestionsAdapter extends BaseRecyclerAdapter<JsonObject, QuestionsAdapter.ViewHolder> {

    private Context ctx;
    private AnswerListener listener;
    /**
     * Source of the rows. Its checked flags are what keep the selection across rebinds, since
     * views are reused.
     */
    private List<RadioListView.Option> optionList;
    private ViewGroup root;
    /**
     * Check-mark images of every holder created so far. The ViewHolder constructor adds to it, and
     * a tap reads it.
     */
    private List<ImageView> checkOptions = new ArrayList<>();

    public QuestionsAdapter(Context ctx, List<RadioListView.Option> optionList, AnswerListener listener, ViewGroup root) {
        this.ctx = ctx;
        this.listener = listener;
        this.optionList = optionList;
        this.root = root;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_options, parent, false);
        final BlurView blurView = (BlurView) v.findViewById(R.id.ctnBlur);

        // Each created row blurs what root draws behind it, with radius 20.
        blurView.setupWith(root)
                .blurAlgorithm(new SupportRenderScriptBlur(ctx))
                .blurRadius(20f)
                .setHasFixedTransformationMatrix(true);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.txtAdapterOption.setText(optionList.get(position).text);
        // The listener is replaced on every bind, so it always captures the position of the option
        // currently shown in this row.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one option can show the check mark at a time, and the option list keeps it
                for (ImageView checkOption : checkOptions) {
                    checkOption.setVisibility(View.INVISIBLE);
                }
                // Options are compared by reference, so exactly the tapped entry is set. For
                // example, tapping position 2 of four leaves 0, 1 and 3 false and 2 true.
                for (RadioListView.Option option : optionList) {
                    option.checked = option == optionList.get(position);
                }
                holder.imgChecked.setVisibility(View.VISIBLE);
                // The listener receives the option's value, not its position or text.
                listener.answer(optionList.get(position).value);
            }
        });
        // The check mark follows the option, also on a row left from an earlier bind.
        if (optionList.get(position).checked) {
            holder.imgChecked.setVisibility(View.VISIBLE);
        } else {
            holder.imgChecked.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return optionList.size();
    }


    /**
     * Not static, so its constructor can add the check mark to the adapter's checkOptions.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView txtAdapterOption;
        public View view;
        public ImageView imgChecked;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            imgChecked = (ImageView) itemView.findViewById(R.id.imgChecked);
            txtAdapterOption = (TextView) itemView.findViewById(R.id.txtAdapterOption);
            checkOptions.add(imgChecked);
        }
    }

    public interface AnswerListener {
        void answer(String value);
    }

}
