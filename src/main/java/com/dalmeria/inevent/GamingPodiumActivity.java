package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalmeria.inevent.content.AbstractModel;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.GamingService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The missions' leaderboard: people by points.
 */
public class GamingPodiumActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.Ranking);
        EventBusHelper.register(EventBus.getDefault(), this);
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        EventBus.getDefault().post(new GamingService.LoadGamificationLeaderboard(globalContents.getAuthenticatedUser(), globalContents.getCurrentEvent()));
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLeaderboard(GamingService.GamificationLeaderboardLoaded ev) {
        List<String> rows = new ArrayList<>();
        if (ev.response.body() != null) {
            for (JsonResponse record : ev.response.body()) {
                rows.add((rows.size() + 1) + ". " + AbstractModel.getWithEH(record.self, "name")
                        + " - " + getString(R.string.mission_points, AbstractModel.parseInt(AbstractModel.getWithEH(record.self, "points"), 0)));
            }
        }
        ((ListView) findViewById(R.id.listView)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(GamingService.LoadGamificationLeaderboardError ev) {
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
