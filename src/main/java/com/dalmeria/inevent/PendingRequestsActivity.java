/*
 * Lists the requests waiting in the ApplicationSubscribers queue and lets the user ask for them to
 * be sent. onCreate wires the send button to post a SendPendingRequestsEvent on the default
 * EventBus, registers this activity, and draws the list once. Each PendingRequestsChangedEvent,
 * delivered on the main thread, makes show() rebuild every row from getPendingRequests, so the
 * screen follows the queue as it drains. Registration lasts from onCreate to onDestroy, so changes
 * made while the screen is hidden still refresh it.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.ApplicationSubscribers;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The requests waiting to be sent (made without a connection), and sending them now.
 */
public class PendingRequestsActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_requests);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.offline_sync_title);
        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent here. The bus subscriber for SendPendingRequestsEvent does the
                // work, and the list updates only through the change event.
                EventBus.getDefault().post(new ApplicationSubscribers.SendPendingRequestsEvent());
            }
        });
        EventBusHelper.register(EventBus.getDefault(), this);
        show();
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPendingRequestsChanged(ApplicationSubscribers.PendingRequestsChangedEvent ev) {
        show();
    }

    private void show() {
        List<String> rows = new ArrayList<>();
        // Each row reads "<class name after the last '$'> <JSON>". "Outer$Inner" becomes "Inner".
        // A name with no '$' gives lastIndexOf -1, so substring(0) keeps the whole name.
        for (ApplicationSubscribers.PendingRequest pending : ApplicationSubscribers.getPendingRequests(this)) {
            String className = pending.getClassName();
            // The request as it is for (action, person, activity), without the staff member's token.
            JsonObject request = new JsonParser().parse(pending.getJson()).getAsJsonObject();
            // The key is removed from a freshly parsed object, so only the displayed text changes,
            // not the stored JSON string.
            request.remove("tokenID");
            rows.add(className.substring(className.lastIndexOf('$') + 1) + " " + request);
        }
        ((ListView) findViewById(R.id.listView)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        ((TextView) findViewById(R.id.textCount)).setText(getResources().getQuantityString(R.plurals.pending_requests, rows.size(), rows.size()));
        // With an empty queue the button is disabled, so there is nothing to send.
        findViewById(R.id.buttonSend).setEnabled(!rows.isEmpty());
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
