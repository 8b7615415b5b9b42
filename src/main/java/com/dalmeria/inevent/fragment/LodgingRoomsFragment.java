/*
 * Shows the current event's lodging list in a pull-to-refresh RecyclerView, filled from the local
 * Lodging table or from a fresh request sent over the EventBus. onResume registers for events and
 * chooses between onRefresh and onLodgingLoadFromDB. onRefresh posts a LodgingListEvent tagged
 * with this class name, and only results carrying that same source are handled. A non-empty result
 * clears the table, fills the adapter and posts a LodgingSaveDBEvent, which this fragment handles
 * on a background thread to store each row. On a load error the cached rows are tried once, and
 * choosing a room opens a detail screen whose OK result finishes the host activity.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.LodgingInnerActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.LodgingAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.LodgingService;
import com.dalmeria.view.DividerItemDecoration;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LodgingRoomsFragment extends InEventFragment implements RecyclerRefreshLayout.OnRefreshListener, InEventTab {

    /**
     * Request code for the room detail screen; onActivityResult matches it and finishes the host
     * activity when the detail screen returns RESULT_OK.
     */
    public static final int REQ_ENROLLED = 12;

    private RecyclerView recyclerView;
    private RecyclerRefreshLayout pullToRefreshLayout;
    private View layoutNoContent;

    private LodgingAdapter lodgingAdapter;
    /** Set once the cache was tried after a failed load, so a failing refresh does not loop. */
    private boolean triedOffline = false;

    /**
     * Shared app state that supplies the current event ID, the auth token and dp-to-pixel
     * conversion; it is fetched in onCreate and again in onViewCreated.
     */
    private GlobalContents globalContents;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        globalContents = GlobalContents.getGlobalContents(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lodging, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        final ToolbarActivity mainActivity = (ToolbarActivity) getActivity();
        EventActivity.screenTabTitle(GlobalContents.getTool(mainActivity), Tab.Type.LODGING, mainActivity);

        lodgingAdapter = new LodgingAdapter();

        layoutNoContent = view.findViewById(R.id.layoutNoContent);
        ImageView imagePlaceholder = (ImageView) view.findViewById(R.id.imagePlaceholder);
        TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) view.findViewById(R.id.textMessage);

        imagePlaceholder.setBackgroundResource(R.drawable.accommodation_empty);
        textTitle.setText(R.string.lodging_toolbar_title_rooms);
        textMessage.setText(R.string.lodging_introduction_text);

        pullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);
        pullToRefreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, R.drawable.divider));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(lodgingAdapter);

        // Each row tap passes that row's lodgingID to LodgingInnerActivity and waits for its
        // result under REQ_ENROLLED.
        lodgingAdapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<LodgingAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, LodgingAdapter.ViewHolder vh) {

                Intent intent = new Intent(getActivity(), LodgingInnerActivity.class);
                intent.putExtra("lodgingID", vh.lodging.getLodgingID());
                startActivityForResult(intent, REQ_ENROLLED);
            }
        });

        globalContents = GlobalContents.getGlobalContents(mainActivity);

        // Adds 50dp of bottom padding, converted to pixels by dipToPixels, only when the host is
        // EventActivity and the layout has a layoutContent view.
        if (getActivity() instanceof EventActivity) {
            View layoutContent = view.findViewById(R.id.layoutContent);
            if (layoutContent != null) {
                layoutContent.setPadding(0,0,0,globalContents.dipToPixels(50.0F));
            }
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is registered only between onResume and onPause, so results posted while it
        // is paused never reach these handlers.
        EventBusHelper.register(EventBus.getDefault(), this);

        // UpdateManager decides, under the "lodging" key, whether to fetch again; otherwise the
        // cached table is shown without a request.
        if (UpdateManager.shouldUpdate("lodging", getActivity())) {
            onRefresh();
        } else {
            onLodgingLoadFromDB();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadLodgingList(LodgingService.LodgingListResultEvent ev) {
        // onRefresh puts this class name in the request as its source, and results meant for other
        // requesters are skipped here.
        if (ev.source.equals(getClass().getName())) {
            if (ev.response.code() == 200 && ev.response.body() != null) {
                List<Lodging> lodgings = ev.response.body();
                triedOffline = false;


                // An empty download leaves the cached table untouched and only shows the
                // empty-state layout.
                if (!lodgings.isEmpty()) {

                    try {
                        Log.d(LodgingRoomsFragment.class.getName(), "Downloaded " + lodgings.size() + " cleaning database");
                        DatabaseHelper dh = ContentHelper.getDbHelper(getActivity());
                        Dao<Lodging, Integer> dao = dh.getLodgingDao();
                        // Deletes every row of the Lodging table before the new list is saved, so
                        // rows from a previous event do not remain; if the delete fails, it is
                        // only logged and the list is still shown and saved.
                        dao.deleteBuilder().delete();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    lodgingAdapter.setDataList(lodgings);

                    if (lodgings.size() == 0) {
                        layoutNoContent.setVisibility(View.VISIBLE);
                    } else {
                        layoutNoContent.setVisibility(View.GONE);
                    }

                    // The rows are written in onLodgingSave on a background thread
                    // (ThreadMode.ASYNC), so the list is shown before the writes finish.
                    EventBus.getDefault().post(new LodgingSaveDBEvent(lodgings));
                } else {
                    layoutNoContent.setVisibility(View.VISIBLE);
                }
            } else {
                //No network
                SnackbarHelper.make(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_network_error);
            }

            // The spinner is stopped for both a good and a failed response, but only for results
            // addressed to this fragment.
            if (pullToRefreshLayout != null) {
                pullToRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadLodgingError(LodgingService.LodgingErrorEvent ev) {
        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setRefreshing(false);
        }

        SnackbarHelper.make(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_network_error);

        //Try Offline, once until a list arrives: rows of another event start a refresh
        if (lodgingAdapter.getItemCount() == 0 && !triedOffline) {
            // The flag is set before loading because onLodgingLoadFromDB may call onRefresh; if
            // that refresh fails again, the flag stops another cache-and-refresh round.
            triedOffline = true;
            onLodgingLoadFromDB();
        }
    }

    /**
     * Runs on a background thread, so each saveToBD call stays off the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingSave(LodgingSaveDBEvent ev) {
        List<Lodging> lodgingList = ev.lodgingList;

        for (Lodging lodging : lodgingList) {
            lodging.saveToBD(getActivity());
        }
    }

    /**
     * Shows the cached rows unless the first cached row belongs to another event; for example, a
     * cache from event 7 while event 9 is current triggers onRefresh and leaves the adapter as it
     * was. The empty-state view still follows the cached row count in either case.
     */
    public void onLodgingLoadFromDB() {
        try {
            Dao<Lodging, Integer> lodgingDao = ContentHelper.getDbHelper(getActivity()).getLodgingDao();
            List<Lodging> lodgingList = lodgingDao.queryForAll();


            // Only the first row's eventID is compared, because each non-empty download clears the
            // table before saving, so the rows are expected to share one event.
            if (lodgingList.size() > 0 && lodgingList.get(0).getEventID() != globalContents.getCurrentEvent().getEventID()) {
                onRefresh();
            } else {
                lodgingAdapter.setDataList(lodgingList);
            }

            if (lodgingList.size() == 0) {
                layoutNoContent.setVisibility(View.VISIBLE);
            } else {
                layoutNoContent.setVisibility(View.GONE);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        pullToRefreshLayout.setRefreshing(true);
        EventBus.getDefault().post(
                new LodgingService.LodgingListEvent(
                        globalContents.getAuthenticatedUser().getTokenID(),
                        globalContents.getCurrentEvent().getEventID(),
                        getClass().getName()
                )
        );
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.LODGING;
    }

    @Override
    public void onTabReSelect() {
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Carries the downloaded list from onLoadLodgingList to onLodgingSave; it wraps the same list
     * that was passed to setDataList.
     */
    public static class LodgingSaveDBEvent {
        List<Lodging> lodgingList;

        public LodgingSaveDBEvent(List<Lodging> lodgings) {
            this.lodgingList = lodgings;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        if(requestCode == LodgingRoomsFragment.REQ_ENROLLED){
            if(resultCode == Activity.RESULT_OK){
                getActivity().finish();
            }
        }
    }

}
