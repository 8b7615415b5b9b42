package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.fragment.MaterialsFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * The materials of one activity (the current lecture), and uploading a file to it.
 */
public class MaterialsActivity extends ToolbarActivity {
    public Lecture currentLecture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        currentLecture = GlobalContents.getGlobalContents(this).getCurrentLecture();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            currentFragment = new MaterialsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.materials_upload, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_file_upload) {
            // The fragment receives the picked file (request 10).
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            currentFragment.startActivityForResult(intent, 10);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
