/*
 * Shows the authenticated user's itinerary message as plain text in an event tab, with a
 * placeholder when the message is blank. It also sets the host's action bar title and hides the
 * event activity's floating buttons.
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

public class ItineraryFragment extends InEventFragment implements InEventTab{
	private ToolbarActivity activity;
	private View layoutNoContent;

	@Override public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast makes a ToolbarActivity host a precondition, and onViewCreated relies on it for
		// the title and for GlobalContents.
		activity = (ToolbarActivity)getActivity();
	}

	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_itinerary, container, false);
	}

	@Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// The title is the tool's tab text for "itinerary", with the itinerary title string passed
		// as the second argument.
		activity.getSupportActionBar().setTitle(
			GlobalContents.getTool(getActivity()).getTabText("itinerary", getString(R.string.itineraryTitle)));

		TextView itinerary = view.findViewById(R.id.itinerary);
		itinerary.setText(GlobalContents.getGlobalContents(activity).getAuthenticatedUser().getMessage());

		// trim() makes a message of only spaces or line breaks count as empty, so "  " shows the
		// placeholder; the text view still receives the blank message just above.
		if(GlobalContents.getGlobalContents(activity).getAuthenticatedUser().getMessage().trim().length() == 0){
			layoutNoContent = view.findViewById(R.id.layoutNoContent);
			ImageView imagePlaceholder = view.findViewById(R.id.imagePlaceholder);
			TextView textTitle = view.findViewById(R.id.textTitle);
			TextView textMessage = view.findViewById(R.id.textMessage);
			imagePlaceholder.setBackgroundResource(R.drawable.tickets);
			textTitle.setText(R.string.itineraryTitle);
			textMessage.setText(R.string.text_empty_itinerary);
			layoutNoContent.setVisibility(View.VISIBLE);
		}

		if (getActivity() instanceof EventActivity) {
			EventActivity eventActivity = (EventActivity) getActivity();

			// Each button is checked for null on its own; if the host is not an EventActivity,
			// nothing here changes.
			if (eventActivity.fab != null)
				eventActivity.fab.setVisibility(View.GONE);
			if (eventActivity.fabWheel != null)
				eventActivity.fabWheel.setVisibility(View.GONE);

		}

	}

	@Override public void onResume() {
		super.onResume();
	}

	@Override public void onPause() {
		super.onPause();
	}

	@Override public Tab.Type getType() {
		return Tab.Type.ITINERARY;
	}

	/**
	 * Empty: selecting this tab again has no list to scroll and nothing to reload.
	 */
	@Override public void onTabReSelect() {

	}
}
