package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.inevent.fragment.GamingTasksFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * The event's missions on their own screen (the fragment brings its toolbar).
 */
public class GamingActivity extends ToolbarActivity {

    /**
     * Fills a tag: an icon-font glyph (a string resource, or -1 for none) and a text.
     */
    public static void createTag(LinearLayout tag, int iconRes, String text) {
        tag.removeAllViews();
        tag.setVisibility(View.VISIBLE);
        int color = ContextCompat.getColor(tag.getContext(), R.color.actionBarBackground);
        if (iconRes != -1) {
            TextView icon = new TextView(tag.getContext());
            icon.setText(iconRes);
            icon.setTextColor(color);
            icon.setPadding(0, 0, 8, 0);
            tag.addView(icon);
        }
        TextView label = new TextView(tag.getContext());
        label.setText(text);
        label.setTextColor(color);
        tag.addView(label);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gaming);
        if (savedInstanceState == null) {
            currentFragment = new GamingTasksFragment();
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
