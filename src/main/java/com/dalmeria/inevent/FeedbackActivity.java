package com.dalmeria.inevent;

import android.os.Bundle;

import com.dalmeria.inevent.fragment.FeedbackFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.BackPressedListener;

/**
 * A feedback form: of the event, an activity or a meeting (extras eventID, activityID, meetingID,
 * or one form by feedbackID).
 */
public class FeedbackActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        if (savedInstanceState == null) {
            currentFragment = new FeedbackFragment();
            // The intent's extras go to the form unchanged. An empty Bundle is used when there are
            // none, so the form always has arguments.
            currentFragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        } else {
            // After a recreation the fragment manager has restored the form. It is looked up again
            // so back still reaches it.
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    /**
     * The form closes the screen itself, once it may be left.
     */
    @Override
    public void onBackPressed() {
        ((BackPressedListener) currentFragment).onBackPressed();
    }
}
