/*
 * A form for the signed-in user's own profile at the current event. FIELDS and KEYS are parallel
 * arrays. The EditText at FIELDS[i] is filled from the user's matching value, and its trimmed text
 * is sent under KEYS[i]. save() posts a PersonEventEditEvent. A 200 reply posts a refresh of the
 * authenticated person and finishes with RESULT_OK. Any other reply leaves the form open with a
 * snackbar.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Edits the signed-in person's profile at the current event.
 */
public class ProfileEditActivity extends ToolbarActivity {
    /**
     * Index order must match KEYS and the values array in onCreate: name, headline, email,
     * telephone, city, summary. A new field needs an entry at the same index in all three.
     */
    private static final int[] FIELDS = {R.id.editName, R.id.editHeadline, R.id.editEmail, R.id.editTelephone, R.id.editCity, R.id.editSummary};
    private static final String[] KEYS = {"name", "headline", "email", "telephone", "city", "summary"};

    private Person user;
    private Event event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.action_edit);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        // Same order as FIELDS, so values[i] lands in the view FIELDS[i].
        String[] values = {user.getName(), user.getHeadline(), user.getEmail(), user.getTelephone(), user.getCity(), user.getSummary()};
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) findViewById(FIELDS[i])).setText(values[i]);
        }

        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    private void save() {
        String[] values = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            // Trimmed, so "  Lisbon " is sent as "Lisbon", and a field of only spaces is sent as
            // an empty string.
            values[i] = ((EditText) findViewById(FIELDS[i])).getText().toString().trim();
        }
        // All six keys are sent every time, changed or not, with the user's own ID as the person
        // to edit.
        EventBus.getDefault().post(new PersonService.PersonEventEditEvent(user, user.getPersonID(), event, Arrays.asList(KEYS), Arrays.asList(values)));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonEdited(PersonService.PersonEditedEvent ev) {
        // Only an exact 200 counts as saved; any other code, other 2xx included, shows the generic
        // error.
        if (ev.response.code() == 200) {
            // Passes the application context rather than this activity, which finishes right
            // after.
            EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(user, event, getApplicationContext()));
            // Tells the caller the profile changed.
            setResult(RESULT_OK);
            finish();
        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.toastSomethingWentWrong);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonError(PersonService.PersonErrorEvent ev) {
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
