package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Brings the event's people, with their NFC badge IDs, onto this device.
 */
public class NfcSyncActivity extends ToolbarActivity {
    private TextView textStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_sync);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.nfc_sync_title);
        textStatus = findViewById(R.id.textStatus);
        findViewById(R.id.buttonSync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                textStatus.setText(R.string.pre_cache_message_connecting);
                GlobalContents globalContents = GlobalContents.getGlobalContents(NfcSyncActivity.this);
                EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(globalContents.getAuthenticatedUser(),
                        globalContents.getCurrentEvent(), null, Integer.MAX_VALUE, 0, 0, getApplicationContext()));
            }
        });
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgress(PersonService.StreamPreCache ev) {
        textStatus.setText(getString(R.string.pre_cache_saving_format, ev.amount, ev.total));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFinished(PersonService.PreCacheFinished ev) {
        textStatus.setText(getResources().getQuantityString(R.plurals.nfc_synced, ev.total, ev.total));
        findViewById(R.id.buttonSync).setEnabled(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailed(PersonService.PreCacheFailed ev) {
        textStatus.setText(R.string.snackbar_text_network_error);
        findViewById(R.id.buttonSync).setEnabled(true);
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
