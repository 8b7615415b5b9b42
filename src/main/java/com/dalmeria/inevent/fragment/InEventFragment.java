/*
 * Base for the app's fragments that logs a screen view once the view of a fragment implementing
 * InEventTab is created. It looks up the tab for the fragment's tab type in the current tool, then
 * records a "screen/link" entry with the event id, that tab's eventTabID and the current time in
 * milliseconds.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.InEventTab;

import java.util.Date;

public class InEventFragment extends Fragment {
	/**
	 * Subclasses that override onViewCreated must call super for this tracking to run.
	 */
	@Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		boolean isTracking = this instanceof InEventTab;
		if (isTracking) {
			InEventTab inEventTab = (InEventTab) this;
			FragmentActivity fragmentActivity = getActivity();
			if (fragmentActivity != null) {
				Tracking tracking = Tracking.getInstance(fragmentActivity);
				GlobalContents globalContents = GlobalContents.getGlobalContents(fragmentActivity);
				Event currentEvent = globalContents.getCurrentEvent();
				Tool tool = GlobalContents.getTool(fragmentActivity);
				// Each lookup may come back empty; a missing tracker, event, tool, tab or
				// eventTabID skips tracking without any error.
				if (tracking != null && currentEvent != null && tool != null) {
					Tab.Type type = inEventTab.getType();
					Tab tab = Tab.getTabForTabId(tool, type.getTabId());
					if (tab != null && tab.eventTabID != null) {
						tracking.track(
							new Tracking.Data(
								currentEvent.getEventID(),
								"screen/link",
								tab.eventTabID,
								new Date().getTime()
							)
						);
					}
				}
			}
		}
	}

}
