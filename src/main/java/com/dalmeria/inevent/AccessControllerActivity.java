/*
 * Shows one of three screens in a single container: a presence list, a lecture picker built from
 * ScheduleFragment in selector mode, or the access-control screen. The mode fields `type` and
 * `scannerType` come from the launching intent on first creation and from saved state after
 * recreation. The first fragment is chosen from these and from the intent's presence extra. Back
 * navigation swaps the picker or presence list for the access-control screen, and otherwise
 * depends on the user's roles. Picking a lecture makes it the current lecture and opens
 * ScannerActivity with the scanner mode and lecture ID.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.fragment.AccessControllerFragment;
import com.dalmeria.inevent.fragment.MenuFragment;
import com.dalmeria.inevent.fragment.PresenceFragment;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.helper.BundleHelper;
import com.dalmeria.inevent.helper.PresenceFor;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;

import java.util.List;

public class AccessControllerActivity extends ToolbarActivity implements ScheduleFragment.OnScheduleItemSelected {

    /**
     * Passed to AccessControllerFragment under the "type" argument key, both on first display and
     * when back rebuilds that screen.
     */
    public enum TYPE {
        checkIn,
        accessControl,
        both
    }

    /**
     * Decides the first screen in onCreate and what onItemSelected does with a picked lecture;
     * GENERIC unless the intent or saved state says otherwise.
     */
    private QrCodeScannerHelper.TYPE scannerType = QrCodeScannerHelper.TYPE.GENERIC;
    /**
     * Set in onCreate and then dereferenced by onBackPressed and setFragment, so both rely on
     * onCreate having run first.
     */
    private Person user;
    private AccessControllerActivity.TYPE type = AccessControllerActivity.TYPE.accessControl;

    @Override
    public void onBackPressed() {
        // Only the first fragment in the manager's list is examined; a null or empty list leaves
        // `fragment` null, so the role checks below decide.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

        Fragment fragment = null;
        if (fragmentList != null && fragmentList.size() > 0)
            fragment = fragmentList.get(0);

        // From the picker or presence list, back rebuilds the access-control screen with the
        // current `type` instead of leaving the activity.
        if (fragment instanceof ScheduleFragment || fragment instanceof PresenceFragment) {
            AccessControllerFragment acfragment = new AccessControllerFragment();

            Bundle args = new Bundle();
            args.putSerializable("type", type);
            acfragment.setArguments(args);

            setFragment(acfragment);
        } else if (!user.isCheckInController()) {
            GlobalContents globalContents = GlobalContents.getGlobalContents(this);
            Person authenticatedUser = globalContents.getAuthenticatedUser();
            if (authenticatedUser.isSponsorController()) {
                MenuFragment.backToEventList(globalContents, globalContents.getCurrentEvent(), this);
            } else {
                super.onBackPressed();
            }
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_controller);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();

        // Check-in controllers start without the up arrow; setFragment recomputes it for each
        // fragment shown.
        if (!user.isCheckInController()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                // An absent key sets the field to null, while a value of another class throws and
                // is swallowed; a field assigned before the throw keeps its new value.
                try {
                    this.type = (AccessControllerActivity.TYPE) intent.getExtras().getSerializable("type");
                    this.scannerType = (QrCodeScannerHelper.TYPE) intent.getExtras().getSerializable("scannerType");
                } catch (Exception e) {}
            }
        } else {
            try {
                // Reads the same keys onSaveInstanceState writes.
                this.type = (AccessControllerActivity.TYPE) savedInstanceState.getSerializable("type");
                this.scannerType = (QrCodeScannerHelper.TYPE) savedInstanceState.getSerializable("scannerType");
            } catch (Exception e) {}
        }

        // Activity check-in and check-out need a lecture chosen first, so they open the schedule
        // picker; every other mode goes straight to the access-control screen.
        // A scanner's presence list (extra "presenceFor") is shown here too.
        PresenceFor presenceFor = (PresenceFor) getIntent().getSerializableExtra(PresenceFragment.PRESENCE_FOR);
        // The intent is read again after recreation too, and setFragment replaces whatever
        // fragment was restored.
        if (presenceFor != null) {
            Fragment fragment = new PresenceFragment();
            fragment.setArguments(BundleHelper.init().put(PresenceFragment.PRESENCE_FOR, presenceFor).create());
            setFragment(fragment);
        } else if (scannerType == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY || scannerType == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY) {
            ScheduleFragment fragment = getScheduleFragment();
            setFragment(fragment);
        } else {
            // Example: scannerType GENERIC with type checkIn and no presence extra gives an
            // AccessControllerFragment whose "type" argument is checkIn.
            Fragment fragment = AccessControllerFragment.newInstance(BundleHelper.init()
                    .put("type", this.type)
                    .create()
            );
            setFragment(fragment);
        }
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must stay in step with the reads in onCreate.
        outState.putSerializable("type", type);
        outState.putSerializable("scannerType", scannerType);
    }

    /**
     * Replaces the container without adding to the back stack, so back is handled by
     * onBackPressed. The up arrow is hidden only when the fragment is an AccessControllerFragment
     * and the user is a check-in controller. For that user a ScheduleFragment shows the arrow and
     * the access-control screen hides it. Any exception while setting the arrow is swallowed.
     */
    public void setFragment(Fragment fragment) {
        ((TabLayout) findViewById(R.id.tablayout)).setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();

        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(!(fragment instanceof AccessControllerFragment) || !user.isCheckInController());

            }
        } catch (Exception e) {
        }
    }

    /**
     * Selections made in this picker come back through onItemSelected.
     */
    public ScheduleFragment getScheduleFragment() {
        return ScheduleFragment.newInstance(BundleHelper.init()
                .put("activitySelectorMode", true)
                .put("activityTitle", getString(R.string.ActivitySelector))
                .create());
    }

    /**
     * The new scanner mode is set after the swap, and it is what onItemSelected reads when a
     * lecture is picked.
     */
    public void setFragmentAndType(Fragment fragment, QrCodeScannerHelper.TYPE type) {
        setFragment(fragment);
        this.scannerType = type;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home is routed to the same back logic; super is still called, and its result is
        // returned.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(SortableModel model) {
        // In GENERIC mode a pick only triggers back, which, with the picker showing, returns to
        // the access-control screen.
        if (scannerType == QrCodeScannerHelper.TYPE.GENERIC) {
            onBackPressed();
        } else if (model instanceof Lecture) {
            GlobalContents globalContents = GlobalContents.getGlobalContents(this);
            globalContents.setCurrentLecture((Lecture) model);

            Intent intent = new Intent(this, ScannerActivity.class);
            intent.putExtra("type", scannerType);
            intent.putExtra("lectureID", ((Lecture) model).getActivityID());
            startActivity(intent);
        }
    }

}
