package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.MeetingFragment;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;

import java.sql.SQLException;

/**
 * One meeting (extra "meetingID", as stored): who, when, where, and its guests' check-in.
 */
public class MeetingSingleActivity extends ToolbarActivity {
    public GlobalContents globalContents;
    public Person user;
    public Meeting meeting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        try {
            meeting = ContentHelper.getDbHelper(this).getMeetingDao().queryForId(getIntent().getIntExtra("meetingID", 0));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (meeting == null || user == null) {
            ToastHelper.make(R.string.toastSomethingWentWrong, this);
            finish();
            return;
        }

        setContentView(R.layout.activity_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.meeting_title);
        if (savedInstanceState == null) {
            currentFragment = new MeetingFragment();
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
