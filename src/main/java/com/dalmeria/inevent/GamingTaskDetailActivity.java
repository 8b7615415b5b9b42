package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GamificationTask;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.GamingService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One mission (extra "gamificationID"): what it asks, who did it, and doing it.
 */
public class GamingTaskDetailActivity extends ToolbarActivity {
    public static final String SELECTION_DONE = "done";

    private Person user;
    private GamificationTask task;
    private ListView listPeople;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
        try {
            task = ContentHelper.getDbHelper(this).getGamificationDao().queryForId(getIntent().getIntExtra("gamificationID", 0));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (task == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_gaming_task_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(task.getName());
        ((TextView) findViewById(R.id.description)).setText(task.getDescription());
        ((TextView) findViewById(R.id.points)).setText(getString(R.string.mission_points, task.getPoints()));
        listPeople = findViewById(R.id.listPeople);

        View buttonDo = findViewById(R.id.buttonDo);
        buttonDo.setVisibility(user.isAdmin() || task.isDone() || task.isConfirmed() ? View.GONE : View.VISIBLE);
        buttonDo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new GamingService.BindGamingTask(user, task));
            }
        });

        EventBusHelper.register(EventBus.getDefault(), this);
        EventBus.getDefault().post(new GamingService.LoadGamingTaskPersons(user, task, SELECTION_DONE));
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPeopleLoaded(GamingService.LoadTaskPersonLoaded ev) {
        List<String> names = new ArrayList<>();
        if (ev.personList.body() != null) {
            for (Person person : ev.personList.body()) {
                names.add(person.getName());
            }
        }
        listPeople.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskBinded(GamingService.GamingTaskBinded ev) {
        if (ev.response.code() == 200) {
            findViewById(R.id.buttonDo).setVisibility(View.GONE);
            SnackbarHelper.success(coordinatorLayout, R.string.mission_sent);
            EventBus.getDefault().post(new GamingService.LoadGamingTaskPersons(user, task, SELECTION_DONE));
        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.toastSomethingWentWrong);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(GamingService.GamingTaskBindedError ev) {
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
