/*
 * Builds the event's overflow menu as a plain text list whose rows are the activity's extra tabs,
 * then Profile, then a way back to the event list, and maps a tapped row back to its action by
 * position. Leaving clears the session's current event, records an exit when an event is known,
 * and restarts the app at MainActivity on a fresh task.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.Tracking;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The MORE tab: the event's tabs that do not fit in the bottom bar, the profile, and the way back
 * to the event list.
 */
public class MenuFragment extends Fragment {

    /**
     * Leaves the event: it is no longer kept for the session, and the event list opens.
     */
    public static void backToEventList(GlobalContents globalContents, Event event, Activity activity) {
        // Cleared before MainActivity starts, so the event is no longer kept for the session when
        // the list opens.
        globalContents.destroyCurrentEventForSession();
        if (event != null) {
            // The exit is tracked only when an event is known, stamped with the current time in
            // milliseconds.
            Tracking.getInstance(activity).track(new Tracking.Data(event.getEventID(), "action/event/exit", 0, new Date().getTime()));
        }
        Intent intent = new Intent(activity, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK drops the old task's activities, so Back from the
        // event list cannot return into the event.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        final EventActivity activity = (EventActivity) getActivity();
        // A copy, so row positions stay matched to this list even if the activity's own list
        // changes later.
        final List<Tab> tabs = new ArrayList<>(activity.getMoreTabs());
        Tool tool = GlobalContents.getTool(activity);

        List<String> items = new ArrayList<>();
        for (Tab tab : tabs) {
            // Each row shows the tool's localized title for the tab, falling back to the app's
            // built-in title for that tab ref.
            items.add(tool.getTabText(tab.ref, getString(Tab.Type.findTitleByTypeTab(tab.ref))));
        }
        items.add(getString(R.string.Profile));
        items.add(getString(R.string.action_back_to_events));

        ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions follow the order the rows were added: with 3 tabs, 0 to 2 open tabs, 3
                // opens Profile and 4 leaves the event.
                if (position < tabs.size()) {
                    activity.showTab(tabs.get(position).type);
                } else if (position == tabs.size()) {
                    startActivity(new Intent(activity, ProfileActivity.class));
                } else {
                    GlobalContents globalContents = GlobalContents.getGlobalContents(activity);
                    backToEventList(globalContents, globalContents.getCurrentEvent(), activity);
                }
            }
        });
        return view;
    }
}
