/*
 * Builds the screen of the current event from its tool: shownTabs keeps the tool's tabs that
 * fragmentFor can show, buildTabs puts the first BOTTOM_BAR_TABS of them plus MORE in the bottom
 * bar, and showTab swaps the chosen fragment into the container. onCreate first sends the user
 * back to MainActivity when there is no authenticated user or current event, builds the tabs from
 * the stored tool when it belongs to this event, then registers on the default EventBus and posts
 * loads of the tool, the event, its tags and an ad. onToolLoaded rebuilds the bar with the fresh
 * tool, and shownType and tabChosen, shared by the bar listeners and buildTabs, let a rebuild keep
 * the user's choice.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.fragment.AccessControllerFragment;
import com.dalmeria.inevent.fragment.FeedFragment;
import com.dalmeria.inevent.fragment.FeedbackFragment;
import com.dalmeria.inevent.fragment.FlightFragment;
import com.dalmeria.inevent.fragment.GamingTasksFragment;
import com.dalmeria.inevent.fragment.ItineraryFragment;
import com.dalmeria.inevent.fragment.LodgingRoomsFragment;
import com.dalmeria.inevent.fragment.MaterialsFragment;
import com.dalmeria.inevent.fragment.MenuFragment;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.fragment.PhotoFragment;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.helper.BundleHelper;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.BackPressedListener;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.service.AdvertisementService;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The current event: its tool's tabs in a bottom bar (those that do not fit are in the MORE tab),
 * each tab's fragment in the container.
 */
public class EventActivity extends ToolbarActivity implements ActionPermission {
    /**
     * When the DIALOG_EXTRA extra is true, onCreate shows the DIALOG_EXTRA_MSG extra in a dialog
     * with an OK button.
     */
    public static final String DIALOG_EXTRA = "DIALOG_EXTRA";
    public static final String DIALOG_EXTRA_MSG = "DIALOG_EXTRA_MSG";
    /**
     * Tool tabs that get their own bar item; MORE follows them, so the bar holds at most five
     * items and the rest are listed by getMoreTabs.
     */
    private static final int BOTTOM_BAR_TABS = 4;
    /**
     * The tab types this app has a screen for.
     */
    private static final EnumSet<Tab.Type> SCREENS = EnumSet.of(Tab.Type.FEED, Tab.Type.PHOTO, Tab.Type.NETWORKING, Tab.Type.MATERIAL,
            Tab.Type.LODGING, Tab.Type.FLIGHT, Tab.Type.ITINERARY, Tab.Type.FORM, Tab.Type.GAMIFICATION, Tab.Type.CHECKIN,
            Tab.Type.ACCESSCONTROL, Tab.Type.SCHEDULE, Tab.Type.MYSCHEDULE, Tab.Type.GENERALSCHEDULE);

    /**
     * Handed out through getPermissionManager and given every permission result in
     * onRequestPermissionsResult.
     */
    private final PermissionsManager permissionsManager = new PermissionsManager();
    private AppBarLayout appBarLayout;
    private Event event;
    /**
     * The shown tabs of the current tool, in tool order; refilled in place by each buildTabs, and
     * getMoreTabs returns a view of its tail.
     */
    private final List<Tab> tabs = new ArrayList<>();
    /**
     * Type of the fragment last shown; set only by showTab when a fragment exists, null before the
     * first.
     */
    private Tab.Type shownType;
    /**
     * Becomes true on the first bar selection and is never reset; it lets buildTabs restore
     * shownType instead of going to the first tab.
     */
    private boolean tabChosen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        Person user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        // Without these the screen cannot be built, so it goes to MainActivity and finishes before
        // any layout is set.
        if (user == null || event == null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_event);
        appBarLayout = findViewById(R.id.appBarLayout);
        // The floating buttons are looked up here because showTab hides them on each switch.
        fab = findViewById(R.id.fab);
        fabWheel = findViewById(R.id.fabWheel);

        bottomBarNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                tabChosen = true;
                // Returning true marks the item as selected even when showTab finds no fragment
                // for its type and changes nothing.
                showTab(Tab.Type.findTypeByTabId(item.getItemId()));
                return true;
            }
        });
        bottomBarNav.setOnNavigationItemReselectedListener(new BottomNavigationView.OnNavigationItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(@NonNull MenuItem item) {
                // MORE shows its list again over a screen chosen from it.
                if (item.getItemId() == Tab.Type.MORE.getTabId() && shownType != Tab.Type.MORE) {
                    showTab(Tab.Type.MORE);
                } else if (currentFragment instanceof InEventTab) {
                    ((InEventTab) currentFragment).onTabReSelect();
                }
            }
        });
        // The tool kept last may be another event's: only this event's own builds the tabs; until
        // it is there, MORE alone (the profile and the way back).
        Tool tool = GlobalContents.getTool(this);
        buildTabs(tool.getEventID() == event.getEventID() ? tool : new Tool());

        // Registered before the loads are posted so their replies find this subscriber.
        EventBusHelper.register(EventBus.getDefault(), this);
        // The reply reaches onToolLoaded, which reads the tool back from GlobalContents rather
        // than from the event.
        EventBus.getDefault().post(new CompanyService.LoadToolEvent(this, event.getEventID()));
        EventBus.getDefault().post(new EventService.LoadEvent(user, event));
        // The placeholder is refreshed by a direct call, not through the bus.
        Placeholder.refreshPlaceholder(user.getTokenID(), event.getEventID(), this);
        EventBus.getDefault().post(new EventService.LoadTagsEvent(user, event, getApplicationContext()));
        // A loaded ad opens AdActivity on top of this screen (onAdLoaded).
        EventBus.getDefault().post(new AdvertisementService.LoadAdEvent(user, event));

        if (getIntent().getBooleanExtra(DIALOG_EXTRA, false)) {
            new AlertDialog.Builder(this)
                    .setMessage(getIntent().getStringExtra(DIALOG_EXTRA_MSG))
                    .setPositiveButton(R.string.buttonOk, null)
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // tracking may be null here; when set, it is dispatched each time the screen is left.
        if (tracking != null) {
            tracking.dispatch();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolLoaded(CompanyService.ToolLoadedEvent ev) {
        Tool tool = GlobalContents.getTool(this);
        // A stored tool of another event is ignored, the same test as in onCreate.
        if (tool.getEventID() == event.getEventID()) {
            buildTabs(tool);
        }
    }

    /**
     * The event reloaded as it opens: a person no longer in it (403 "Not enrolled") has their
     * access to it closed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventReloaded(EventService.EventLoaded ev) {
        // Any other status, errors included, leaves the screen as it is.
        if (ev.response.code() == 403) {
            EventBus.getDefault().post(new InEvent.OnExitEvent());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdLoaded(AdvertisementService.AdLoadedEvent ev) {
        // Opens AdActivity for each ad reply; the reply's content is not read here.
        startActivity(new Intent(this, AdActivity.class));
    }

    /**
     * The tool's tabs that have a screen here, in order; MORE closes the bottom bar.
     */
    public static List<Tab> shownTabs(Tool tool) {
        // MORE is dropped because buildTabs always appends its own; e.g. tool tabs FEED, MORE,
        // PHOTO and one of a type outside SCREENS give FEED, PHOTO.
        List<Tab> shown = new ArrayList<>();
        for (Tab tab : tool.getTabs()) {
            if (tab.type != Tab.Type.MORE && SCREENS.contains(tab.type)) {
                shown.add(tab);
            }
        }
        return shown;
    }

    private void buildTabs(Tool tool) {
        // The list and the menu are rebuilt from scratch each time.
        tabs.clear();
        tabs.addAll(shownTabs(tool));

        Menu menu = bottomBarNav.getMenu();
        menu.clear();
        // With six shown tabs the first four get items, and the fifth and sixth are reached only
        // through the MORE list.
        for (int i = 0; i < tabs.size() && i < BOTTOM_BAR_TABS; i++) {
            addItem(menu, tabs.get(i), tool);
        }
        // MORE is always the last item, even when the tool has no shown tabs, so the bar is never
        // empty.
        addItem(menu, new Tab(Tab.Type.MORE), tool);

        // A rebuilt bar keeps the tab the user chose when it is still there, else shows the first.
        Tab.Type first = tabs.isEmpty() ? Tab.Type.MORE : tabs.get(0).type;
        // Traced: the user chose PHOTO and the new tool has no PHOTO, so findItem returns null and
        // the first tab is shown; the same happens for a shownType that is not a bar item, such as
        // a tab listed under MORE.
        Tab.Type selected = tabChosen ? shownType : first;
        if (selected == null || menu.findItem(selected.getTabId()) == null) {
            selected = first;
        }
        // The fragment is replaced only when the selection changes, so a rebuild that keeps the
        // same tab keeps the current fragment.
        if (selected != shownType) {
            showTab(selected);
        }
        // selected always has an item here, since first is either the first bar item or MORE.
        menu.findItem(selected.getTabId()).setChecked(true);
    }

    private void addItem(Menu menu, Tab tab, Tool tool) {
        // The title is the tool's text for tab.ref, else the type's string resource; the item ID
        // is the type's tab ID, which the selection listener maps back to a type.
        String title = tool.getTabText(tab.ref, getString(Tab.Type.findTitleByTypeTab(tab.ref)));
        menu.add(Menu.NONE, tab.type.getTabId(), Menu.NONE, title).setIcon(Tab.Type.findIconByTypeTab(tab.ref));
    }

    /**
     * The tabs that do not fit in the bottom bar (MenuFragment lists them).
     */
    public List<Tab> getMoreTabs() {
        // Four or fewer tabs give a new empty list; more give a view of tabs from index four on,
        // e.g. six tabs give the fifth and sixth.
        return tabs.size() > BOTTOM_BAR_TABS ? tabs.subList(BOTTOM_BAR_TABS, tabs.size()) : new ArrayList<Tab>();
    }

    public void showTab(Tab.Type type) {
        Fragment fragment = fragmentFor(type);
        // Types with no fragment leave the screen unchanged.
        if (fragment == null) {
            return;
        }
        // Each screen starts with the toolbar expanded and the floating buttons and tab layout
        // hidden, so none of the previous screen's are left showing.
        uncollapseToolbar();
        fab.setVisibility(View.GONE);
        fabWheel.setVisibility(View.GONE);
        tablayout.setVisibility(View.GONE);
        // The title comes from the tool stored in GlobalContents.
        screenTabTitle(GlobalContents.getTool(this), type, this);
        shownType = type;
        currentFragment = fragment;
        // commitAllowingStateLoss lets the swap run even after the state has been saved, e.g. when
        // a tool reply arrives late; the swap is then not kept in the saved state.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    /**
     * The screen of a tab type, or null when this app has none for it.
     */
    private Fragment fragmentFor(Tab.Type type) {
        // Each call makes a new fragment, so showing a type again starts its screen afresh.
        switch (type) {
            case FEED:
                return new FeedFragment();
            case PHOTO:
                return new PhotoFragment();
            case NETWORKING:
                return NetworkingFragment.instantiate(true, false);
            case MATERIAL:
                return new MaterialsFragment();
            case LODGING:
                return new LodgingRoomsFragment();
            case FLIGHT:
                return new FlightFragment();
            case ITINERARY:
                return new ItineraryFragment();
            case FORM:
                // FORM opens the feedback form in enrollment mode for this event; onBackPressed
                // treats this fragment specially.
                Fragment form = new FeedbackFragment();
                form.setArguments(BundleHelper.init().put("enrollment", true)
                        .put("eventID", event.getEventID()).create());
                return form;
            case GAMIFICATION:
                return new GamingTasksFragment();
            case CHECKIN:
                return AccessControllerFragment.newInstance(BundleHelper.init().put("type", AccessControllerActivity.TYPE.checkIn).create());
            case ACCESSCONTROL:
                return AccessControllerFragment.newInstance(BundleHelper.init().put("type", AccessControllerActivity.TYPE.accessControl).create());
            case SCHEDULE:
            // SCHEDULE and GENERALSCHEDULE share the schedule with enrolled false; MYSCHEDULE
            // shows it with enrolled true.
            case GENERALSCHEDULE:
                return ScheduleFragment.newInstance(BundleHelper.init().put("enrolled", false).create());
            case MYSCHEDULE:
                return ScheduleFragment.newInstance(BundleHelper.init().put("enrolled", true).create());
            case MORE:
                return new MenuFragment();
            // Reached by every type outside SCREENS and MORE.
            default:
                return null;
        }
    }

    /**
     * Titles the screen with the tool's text for the tab, else the tab type's own title.
     */
    public static void screenTabTitle(Tool tool, Tab.Type type, ToolbarActivity activity) {
        // Without an action bar nothing is set.
        if (activity.getSupportActionBar() != null) {
            // The ref is the type's name in lower case, e.g. MYSCHEDULE gives "myschedule".
            String ref = type.name().toLowerCase();
            activity.getSupportActionBar().setTitle(tool.getTabText(ref, activity.getString(Tab.Type.findTitleByTypeTab(ref))));
        }
    }

    public void collapseToolbar() {
        // The second argument animates the collapse.
        appBarLayout.setExpanded(false, true);
    }

    public void uncollapseToolbar() {
        appBarLayout.setExpanded(true, true);
    }

    /**
     * A tab that handles back itself goes first; the enrollment form closes the screen itself, and
     * only once it validates.
     */
    @Override
    public void onBackPressed() {
        // Traced: a fragment whose onBackPressed returns true stops here; the feedback form stops
        // here whatever it returns; any other fragment falls through to the default back.
        if (currentFragment instanceof BackPressedListener
                && (((BackPressedListener) currentFragment).onBackPressed() || currentFragment instanceof FeedbackFragment)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public PermissionsManager getPermissionManager() {
        return permissionsManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded after the default handling so pending permission requests get their answers.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
