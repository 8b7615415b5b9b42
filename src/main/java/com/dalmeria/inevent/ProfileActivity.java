/*
 * Hosts a ProfileFragment in the shared activity_fragment container, with an up arrow that closes
 * the activity.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.fragment.ProfileFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * The signed-in user's profile.
 */
public class ProfileActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only on first creation. After recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            currentFragment = new ProfileFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just finishes this activity, returning to whatever screen opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
