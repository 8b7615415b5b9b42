/*
 * Shows the authenticated user's message text as an itinerary in the flight tab. When that text is
 * blank, a placeholder with a plane image and an empty-state message is shown instead. It also
 * hides the floating buttons of an `EventActivity` host, and it keeps no state beyond the cached
 * activity.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;

public class FlightFragment extends InEventFragment implements InEventTab {

    private ToolbarActivity activity;
    private View layoutNoContent;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is cached for `onViewCreated`; the host must be a `ToolbarActivity`, or
        // this cast throws.
        activity = (ToolbarActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_itinerary, container,false);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        activity.getSupportActionBar().setTitle(GlobalContents.getTool(getActivity()).getTabText("flight", getString(R.string.flightTitle)));
        TextView itinerary = (TextView) view.findViewById(R.id.itinerary);
        // `getMessage()` must not be null, since it is trimmed on the next line.
        itinerary.setText(GlobalContents.getGlobalContents(activity).getAuthenticatedUser().getMessage());
        // Whitespace-only text counts as empty: "  " trims to length 0, so the placeholder is
        // shown. The raw text is still set on the itinerary view behind it.
        if (GlobalContents.getGlobalContents(activity).getAuthenticatedUser().getMessage().trim().length() == 0) {
            layoutNoContent = view.findViewById(R.id.layoutNoContent);
            ImageView imagePlaceholder = (ImageView) view.findViewById(R.id.imagePlaceholder);
            TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
            TextView textMessage = (TextView) view.findViewById(R.id.textMessage);
            imagePlaceholder.setBackgroundResource(R.drawable.airplane);
            textTitle.setText(R.string.flightTitle);
            textMessage.setText(R.string.text_empty_fly);

            layoutNoContent.setVisibility(View.VISIBLE);
        }

        // Only an `EventActivity` host carries the floating buttons; each one is checked for null
        // on its own before it is hidden.
        if (getActivity() instanceof EventActivity) {
            EventActivity eventActivity = (EventActivity) getActivity();
            if (eventActivity.fab != null) eventActivity.fab.setVisibility(View.GONE);
            if (eventActivity.fabWheel != null) eventActivity.fabWheel.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.FLIGHT;
    }

    @Override
    public void onTabReSelect() {
    }
}
