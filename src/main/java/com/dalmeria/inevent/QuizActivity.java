/*
 * Hosts a QuizFragment in the shared activity_fragment container. The title is the current
 * lecture's name from GlobalContents, so a current lecture must be set before this activity
 * starts, because getName() is called on it directly.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.QuizFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * The quizzes of the current lecture.
 */
public class QuizActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(GlobalContents.getGlobalContents(this).getCurrentLecture().getName());
        // Only on first creation, since after recreation the fragment manager restores the
        // fragment and a second add would stack a copy.
        if (savedInstanceState == null) {
            currentFragment = new QuizFragment();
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
