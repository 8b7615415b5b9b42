/*
 * Lets the user write a post and sends it for the current event: send checks the text, shows a
 * progress dialog and posts CreateFeedEvent on the default EventBus. onFeedCreated and
 * onFeedError, delivered on the main thread, both dismiss the dialog. A reply with a body ends the
 * screen with RESULT_OK for the caller; otherwise the text stays in place for another try.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.FeedService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Writes a new post in the current event's feed.
 */
public class FeedNewActivity extends ToolbarActivity {
    private EditText editText;
    /**
     * Made by send and dismissed by both handlers, which rely on send having run first.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_new);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.feed_new_title);
        editText = findViewById(R.id.editText);
        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    private void send() {
        String text = editText.getText().toString().trim();
        // Whitespace-only text counts as empty: the field shows an error and nothing is sent.
        if (text.isEmpty()) {
            editText.setError(getString(R.string.errTextTooShort));
            return;
        }
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        // The dialog is indeterminate and stays until a reply or an error arrives.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_please_wait), true);
        EventBus.getDefault().post(new FeedService.CreateFeedEvent(globalContents.getAuthenticatedUser(), globalContents.getCurrentEvent(), text));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedCreated(FeedService.FeedCreatedEvent ev) {
        progressDialog.dismiss();
        // A reply without a body keeps the screen open with the text unchanged.
        if (ev.response.body() != null) {
            setResult(RESULT_OK);
            finish();
        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.toastSomethingWentWrong);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedError(FeedService.BasicFeedNetworkError ev) {
        progressDialog.dismiss();
        // The text stays so the user can send again.
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
