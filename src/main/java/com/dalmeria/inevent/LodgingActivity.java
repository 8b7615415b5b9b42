package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.LodgingService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Chooses a person of the event (through the networking screen) to put in a lodging room
 * (extra "lodgingID"); RESULT_OK once the person is in.
 */
public class LodgingActivity extends ToolbarActivity {
    private int lodgingID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lodging);
        fab = findViewById(R.id.fab);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.lodging_choose_person);
        lodgingID = getIntent().getIntExtra("lodgingID", 0);
        if (savedInstanceState == null) {
            currentFragment = NetworkingFragment.instantiate(false, true);
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    public void loadSelectionRoomForPerson(Person person) {
        EventBus.getDefault().post(new LodgingService.LodgingEnrollEvent(
                GlobalContents.getGlobalContents(this).getAuthenticatedUser().getTokenID(), lodgingID, person.getPersonID()));
    }

    public void setToolbarTextVisible(boolean visible) {
        getSupportActionBar().setDisplayShowTitleEnabled(visible);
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
