/*
 * Hosts a FeedFragment in the container under a toolbar whose up arrow closes the screen.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.fragment.FeedFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * The feed on its own screen (outside an event's tabs).
 */
public class FeedActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);
        fab = findViewById(R.id.fab);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Added only on first creation; after a recreation the fragment manager brings back the
        // one it had, so none is added twice.
        if (savedInstanceState == null) {
            currentFragment = new FeedFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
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
