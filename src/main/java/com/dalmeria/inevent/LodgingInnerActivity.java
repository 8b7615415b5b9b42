package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.LodgingService;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One lodging room (extra "lodgingID"): enrolling in it, or putting another person in it.
 * RESULT_OK once done.
 */
public class LodgingInnerActivity extends ToolbarActivity {
    private static final int REQ_PERSON = 1;
    private Lodging lodging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            lodging = ContentHelper.getDbHelper(this).getLodgingDao().queryForId(getIntent().getIntExtra("lodgingID", 0));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (lodging == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_lodging_inner);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(lodging.getName());
        ((TextView) findViewById(R.id.description)).setText(lodging.getDescription());
        ((TextView) findViewById(R.id.vacancies)).setText(getString(R.string.lodging_vacancies, lodging.getOccupants(), lodging.getCapacity()));

        findViewById(R.id.buttonEnroll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new LodgingService.LodgingEnrollEvent(
                        GlobalContents.getGlobalContents(LodgingInnerActivity.this).getAuthenticatedUser().getTokenID(),
                        lodging.getLodgingID(), null));
            }
        });
        findViewById(R.id.buttonAddPerson).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LodgingInnerActivity.this, LodgingActivity.class);
                intent.putExtra("lodgingID", lodging.getLodgingID());
                startActivityForResult(intent, REQ_PERSON);
            }
        });
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_PERSON && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEnrolled(LodgingService.LodgingEnrolledEvent ev) {
        if (ev.response.code() == 200) {
            setResult(RESULT_OK);
            finish();
        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.lodging_full);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(LodgingService.LodgingErrorEvent ev) {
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
