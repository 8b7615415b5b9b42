package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.EventsAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.fragment.SignInFormFragment;
import com.dalmeria.inevent.helper.BundleHelper;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FragmentManagerHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.PersonService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The launcher: the sign-in form when nobody is signed in, else the user's events. A restart with
 * "eventID", or an event kept for the session, opens that event.
 */
public class MainActivity extends ToolbarActivity {
    private EventsAdapter adapter;
    private int eventID;
    private boolean signInWaiting;
    private boolean toolArrived;
    private boolean textsArrived;
    private boolean recoveryAsked;
    private Event opening;
    private boolean eventToolAsked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ContentHelper.getNonWlCompanyID(this) != -1) {
            Constants.COMPANY_ID = ContentHelper.getNonWlCompanyID(this);
        } else if (!Constants.EXPORT_WHITELABEL) {
            startActivity(new Intent(this, CompanySelectorActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        EventBus.getDefault().post(new CompanyService.LoadToolEvent(this));
        EventBus.getDefault().post(new CompanyService.LoadPlaceholderEvent(this, Constants.COMPANY_ID));

        eventID = getIntent().getIntExtra("eventID", 0);
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        Person user = globalContents.getAuthenticatedUser();

        if (user == null) {
            showSignIn();
        } else if (globalContents.getCurrentEvent() != null) {
            openEvent(globalContents.getCurrentEvent());
        } else {
            showEvents(user);
        }
    }

    /**
     * The form reads the company's tool and texts as it is built: it is added once they have
     * arrived, or once their request has failed, and while the screen can take it (else when it
     * resumes). A screen recreated before that waits for them again.
     */
    private void showSignIn() {
        findViewById(R.id.recyclerView).setVisibility(View.GONE);
        if (getSupportFragmentManager().findFragmentByTag(SignInFormFragment.TAG) == null) {
            signInWaiting = true;
            recoveryAsked = getIntent().getBooleanExtra("forRecovery", false);
            EventBusHelper.register(EventBus.getDefault(), this);
        }
    }

    private void addSignInForm() {
        if (!signInWaiting || !toolArrived || !textsArrived || isFinishing() || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        signInWaiting = false;
        getSupportFragmentManager().beginTransaction()
                .add(R.id.layoutSplitFragment, SignInFormFragment.newInstance(BundleHelper.init().put("eventID", eventID).create()),
                        SignInFormFragment.TAG)
                .commitNow();
        EventBusHelper.unregister(EventBus.getDefault(), this);
        openRecovery();
    }

    /**
     * The recovery form goes over the sign-in form once that has resumed (its onResume shows
     * itself and hides the container the recovery form is in).
     */
    private void openRecovery() {
        Fragment signIn = getSupportFragmentManager().findFragmentByTag(SignInFormFragment.TAG);
        if (recoveryAsked && signIn != null && signIn.isResumed()) {
            recoveryAsked = false;
            SignInFormFragment.openForgotPasswordForm(this, signIn, "");
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        addSignInForm();
        openRecovery();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolLoaded(CompanyService.ToolLoadedEvent ev) {
        toolArrived = true;
        addSignInForm();
        eventToolArrived();
    }

    private void eventToolArrived() {
        if (opening != null && eventToolAsked) {
            open(AccessControllerActivity.class);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextsLoaded(CompanyService.PlaceholdersLoadedEvent ev) {
        // Placeholder keeps them on another thread; the form reads them as soon as it is added.
        if (ev.response.body() != null) {
            GlobalContents.setPlaceholder(new Placeholder(ev.response.body()), this);
        }
        textsArrived = true;
        addSignInForm();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCompanyError(CompanyService.CompanyErrorEvent ev) {
        toolArrived = true;
        textsArrived = true;
        addSignInForm();
        eventToolArrived();
    }

    private void showEvents(Person user) {
        findViewById(R.id.layoutSplitFragment).setVisibility(View.GONE);
        findViewById(R.id.container).setVisibility(View.GONE);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new EventsAdapter(this);
        adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<EventsAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, EventsAdapter.ViewHolder viewHolder) {
                openEvent(viewHolder.event);
            }
        });
        recyclerView.setAdapter(adapter);

        EventBusHelper.register(EventBus.getDefault(), this);
        EventBus.getDefault().post(new EventService.LoadEventListEvent(user));
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    /**
     * Makes the event current for the session and opens it once the user is reloaded as the event
     * sees them (their roles there): a check-in controller gets the access control, with the
     * event's tool loaded first, anyone else the event.
     */
    private void openEvent(Event event) {
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        globalContents.setCurrentEvent(event);
        globalContents.storeCurrentEventForSession();

        Person user = globalContents.getAuthenticatedUser();
        if (user == null) {
            open(EventActivity.class);
            return;
        }
        opening = event;
        EventBusHelper.register(EventBus.getDefault(), this);
        user.refresh(event, this);
    }

    private void open(Class<?> screen) {
        opening = null;
        startActivity(new Intent(this, screen));
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserRefreshed(PersonService.PersonEvent ev) {
        userArrived();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserRefreshError(PersonService.PersonErrorEvent ev) {
        userArrived();
    }

    private void userArrived() {
        if (opening == null || eventToolAsked) {
            return;
        }
        if (GlobalContents.getGlobalContents(this).getAuthenticatedUser().isCheckInController()) {
            eventToolAsked = true;
            EventBus.getDefault().post(new CompanyService.LoadToolEvent(this, opening.getEventID()));
        } else {
            open(EventActivity.class);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventList(EventService.EventListEvent ev) {
        if (ev.response.body() == null) {
            SnackbarHelper.make(coordinatorLayout, R.string.toastNetworkError);
            return;
        }
        for (Event event : ev.response.body()) {
            event.saveToBD(this);
            if (event.getEventID() == eventID) {
                openEvent(event);
                return;
            }
        }
        adapter.setDataList(ev.response.body());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventListError(EventService.EventErrorEvent ev) {
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (GlobalContents.getGlobalContents(this).getAuthenticatedUser() != null) {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_profile) {
            startActivity(new Intent(this, ProfileActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManagerHelper.popBackStackAndResume(getSupportFragmentManager());
        } else {
            super.onBackPressed();
        }
    }
}
