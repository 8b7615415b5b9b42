/*
 * Shows the current event's statistics in a list: onCreate sets up the RecyclerView, registers on
 * the default EventBus and posts one LoadStatisticsEvent for the authenticated user and the
 * current event. onStatistics turns each response record into a row from its "target" and "amount"
 * values and replaces the adapter's data, while a network error only shows a snackbar and leaves
 * the list alone.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.dalmeria.inevent.adapter.EventStatisticsAdapter;
import com.dalmeria.inevent.content.AbstractModel;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.EventService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The current event's check-in figures.
 */
public class EventStatisticsActivity extends ToolbarActivity {
    /**
     * Created in onCreate before the request is posted, so onStatistics always has it.
     */
    private EventStatisticsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.qrcode_title_event_statistics);
        adapter = new EventStatisticsAdapter();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Registered before the post so the reply finds this subscriber.
        EventBusHelper.register(EventBus.getDefault(), this);
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        EventBus.getDefault().post(new EventService.LoadStatisticsEvent(globalContents.getAuthenticatedUser(), globalContents.getCurrentEvent()));
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatistics(EventService.StatisticsEvent ev) {
        List<EventStatisticsAdapter.Data> rows = new ArrayList<>();
        // A reply without a body yields an empty row list, so the list is cleared; e.g. three
        // records give three rows.
        if (ev.response.body() != null) {
            for (JsonResponse record : ev.response.body()) {
                // Both values are read from the record's own JSON object through getWithEH.
                rows.add(new EventStatisticsAdapter.Data(AbstractModel.getWithEH(record.self, "target"), AbstractModel.getWithEH(record.self, "amount")));
            }
        }
        adapter.setDataList(rows);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(EventService.EventErrorEvent ev) {
        // Errors leave the rows as they are.
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
