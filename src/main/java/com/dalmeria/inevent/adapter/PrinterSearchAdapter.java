/*
 * Shows a list of Person entries, each row with a photo, name and email over a background that
 * blurs the given root layout. onCreateViewHolder builds the row and its blur once per holder, and
 * onBindViewHolder fills it from dataList for each position. A tap on a row goes to the inherited
 * onClickListener along with the holder, whose person field holds the entry that was last bound.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

import eightbitlab.com.blurview.BlurView;

public class PrinterSearchAdapter extends BaseRecyclerAdapter<Person, PrinterSearchAdapter.ViewHolder> {

    private GlobalContents globalContents;
    /**
     * The view that each row's BlurView samples and blurs behind itself.
     */
    private FrameLayout root;
    private Context context;

    public PrinterSearchAdapter(Context context, FrameLayout root) {
        globalContents = GlobalContents.getGlobalContents(context);
        this.root = root;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_printer_search, parent, false);
        final BlurView blurView = (BlurView) rootView.findViewById(R.id.itemAdapter);
        // The blur is set up once per created row rather than on every bind, with radius 20 and a
        // fixed transformation matrix, drawing from root.
        blurView.setupWith(root)
                .blurAlgorithm(new SupportRenderScriptBlur(context))
                .blurRadius(20f)
                .setHasFixedTransformationMatrix(true);
        // onClickListener comes from the base adapter and is handed to each holder, so a tap
        // reaches whoever set it on the adapter.
        return new ViewHolder(rootView, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Person person = dataList.get(i);
        // The click handler gets this holder, so the bound person travels with it to the listener.
        viewHolder.person = person;

        // A recycled row still holds the previous person's picture, so the default is shown until
        // the loader puts in the new image.
        viewHolder.image.setImageResource(R.drawable.default_picture);
        // The loader gets the image address, the target view and the person's name.
        globalContents.getImageLoader(person.getImage(), viewHolder.image, person.getName());
        viewHolder.name.setText(person.getName());
        viewHolder.email.setText(person.getEmail());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView image;
        public TextView name;
        public TextView email;
        public Person person;
        private View rootView;
        private OnClickListener<ViewHolder> onClickListener;

        public ViewHolder(View rootView, OnClickListener<ViewHolder> onClickListener) {
            super(rootView);
            rootView.setOnClickListener(this);
            this.onClickListener = onClickListener;
            image = (ImageView) rootView.findViewById(R.id.image);
            name = (TextView) rootView.findViewById(R.id.name);
            email = (TextView) rootView.findViewById(R.id.email);
            this.rootView = rootView;
        }

        @Override
        public void onClick(View v) {
            // With no listener set, a tap is simply ignored.
            if (onClickListener != null) {
                onClickListener.onItemClick(v, this);
            }
        }

        public Context getContext() {
            return rootView.getContext();
        }
    }

}
