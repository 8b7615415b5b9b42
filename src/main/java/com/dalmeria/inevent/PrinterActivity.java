/*
 * Runs a badge-printing kiosk for the current event by swapping fragments for mode selection, QR
 * scanning, registration with a form, person search and data confirmation; each path ends in
 * printBadge. Requests go out as EventBus events (enrol, answer feedback, print log, lists,
 * placeholders), and replies come back into the @Subscribe methods below, while printer connection
 * and printing run on EventBus async threads. A PrinterHelper kept in a ViewModel holds the
 * printer link across recreation and reports through a status listener that opens the printing
 * dialogs and advances serial printing. registrationData and feedbackData carry answers from
 * registration to form, printedIDs blocks reprints, and screen with lockScreen decides where
 * doOperateAfterJob returns.
 */
package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.fragment.AccessControllerFragment;
import com.dalmeria.inevent.fragment.PrinterCameraFragment;
import com.dalmeria.inevent.fragment.PrinterConfirmDataFragment;
import com.dalmeria.inevent.fragment.PrinterFormFragment;
import com.dalmeria.inevent.fragment.PrinterModeSelectorFragment;
import com.dalmeria.inevent.fragment.PrinterPersonSearchFragment;
import com.dalmeria.inevent.fragment.PrinterPreferenceFragment;
import com.dalmeria.inevent.fragment.PrinterRegistrationFragment;
import com.dalmeria.inevent.fragment.PrinterSettingsFragment;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.FeedbackHelperTotem;
import com.dalmeria.inevent.helper.KeyboardUtils;
import com.dalmeria.inevent.helper.LabelBuilder;
import com.dalmeria.inevent.helper.PreCacheHelper;
import com.dalmeria.inevent.helper.PrinterHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.BackPressedListener;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.FeedbackService;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import eightbitlab.com.blurview.BlurView;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterActivity extends ToolbarActivity {

    public static final String TAG = "NPActivity";
    /**
     * Interval for doRunPrintedLoop: each run asks the server for the printed-label IDs and then
     * schedules itself again after 120000 ms.
     */
    private static final int PRINTED_REFRESH_TIME = 120 * 1000;    // 2 minutes
    /**
     * Delay for posting `runnable` when Camera, Registration or Search opens, unless lockScreen is
     * set; the post is removed on ModeSelector and when settings open.
     */
    public static final int TIME_GO_BACK_MAIN_MENU = 3 * 60 * 1000;  // 3 minutes
    /**
     * When the local person table holds more than this many rows, onCreate skips the automatic
     * pre-cache prompt; the settings menu can still start it.
     */
    public static final long AUTOMATIC_PRE_CACHE_THRESHOLD = 10000;

    /**
     * Both are read from GlobalContents in onCreate; the user's token and the event ID go into
     * almost every service event posted here.
     */
    public Event event;
    public Person user;
    /**
     * Set when the camera detects a person, right before ConfirmData is shown.
     */
    public Person viewHolderPerson;
    /**
     * Filled asynchronously by FeedbackHelperTotem in onCreate; stays null until that load
     * succeeds.
     */
    public List<FeedbackHelperTotem.Data> dataList = null;
    /**
     * Set from EventPrinter.isForm() when the printer configuration loads, and saved and restored
     * with the instance state.
     */
    public boolean form = false;
    /**
     * Kiosk mode: when true, doOperateAfterJob keeps the current flow open after each badge
     * instead of going back to ModeSelector, and the 3-minute timer is not posted.
     */
    public boolean lockScreen = false;
    /**
     * Toggled only through the settings fragment, which gets the current value when it opens.
     */
    public boolean ignorePreCache = false;
    public boolean initCleanRegistration;

    private PrinterCameraFragment.OnCameraDetectedListener onCameraDetectedListener;
    private PrinterFormFragment.OnFeedbackStatusChangedListener onFeedbackStatusChangedListener;
    private PrinterRegistrationFragment.OnRegistrationListener onRegistrationListener;
    private PrinterConfirmDataFragment.OnConfirmedData onConfirmedData;
    private PrinterPersonSearchFragment.OnSearchFound onPersonSearchFound;
    private PrinterHelper.OnStatusUpdateListener onStatusUpdateListener;
    private PreCacheHelper.OnPreCacheUpdateListener onPreCacheUpdateListener;

    /**
     * Screen last passed to loadFragment; saved in onSaveInstanceState and read by
     * doOperateAfterJob to choose the next step.
     */
    private Screen screen;
    private ProgressDialog progressDialog;
    /**
     * The fragment last shown by loadFragment, cast to BackPressedListener, so every fragment
     * loadFragment shows must implement that interface or the cast fails.
     */
    private BackPressedListener fragment;
    /**
     * Built in onCreate with onPreCacheUpdateListener, so setupListeners must run first or the
     * helper gets a null listener.
     */
    private PreCacheHelper preCacheHelper;
    /**
     * printedHandler and printedRunnable form the self-rescheduling refresh of printedIDs; both
     * are created once and reused.
     */
    private Handler printedHandler;
    private Runnable printedRunnable;
    /**
     * One handler for all timed auto-dismissals of result dialogs, created lazily on first use.
     */
    private Handler handlerDialog;

    private Person person;
    private BluetoothDevice device;
    private GlobalContents globalContents;
    /**
     * Registration answers from PrinterRegistrationFragment; onPersonRegistered adds "personID" to
     * it, and doRespondFeedback reads that key with "password".
     */
    private JsonObject registrationData;
    /**
     * Form answers sent with the feedback request; cleared when returning to ModeSelector or
     * Registration.
     */
    private JsonArray feedbackData;
    private ViewGroup container;
    public ImageView cover;
    /**
     * Person IDs that already have a badge; replaced by the server list every refresh and appended
     * by printBadge in between, so a second print is refused.
     */
    private List<Integer> printedIDs = new ArrayList<>();

    /**
     * Placeholder type to value map, null until onPlaceholdersLoaded runs; getTextForKey falls
     * back while it is null.
     */
    private HashMap<String, String> placeholders = null;

    /**
     * Serial printing state: the flag makes the status listener move to the next person instead of
     * showing single-badge dialogs; the iterator walks the local query result and the dialog shows
     * progress.
     */
    private boolean serialPrinting = false;
    private ProgressDialog serialPrintingDialog = null;
    private CloseableIterator<Person> serialPrintingIt = null;
    /**
     * Passed into the settings fragment and written back through its listener.
     */
    public boolean switchCamera = false;
    private Handler handler;
    private ImageView imgMenuSettings, imgBack;
    private TextView txtMenuCloseSettings;

    /**
     * Scheduled TIME_GO_BACK_MAIN_MENU after Camera, Registration or Search opens, and removed
     * when ModeSelector loads or the settings code is accepted.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * showMenuSettings is true while the settings fragment is on the back stack;
     * clickShowMenuSettingsLoading keeps a second password dialog from opening while one is up.
     */
    private boolean showMenuSettings;
    private boolean showInputCode;
    private boolean clickShowMenuSettingsLoading = false;

    /**
     * Toggles the settings screen: when open it pops it and restores the toolbar icons; when
     * closed it asks for the company code and opens settings through checkCode.
     */
    public void clickShowMenuSettings() {
        final FragmentManager fm = getSupportFragmentManager();
        if (showMenuSettings) {

            // Settings cancelled the return timer in checkCode, so closing them re-arms it unless
            // the kiosk is on the mode selector or locked.
            if (!(fragment instanceof PrinterModeSelectorFragment) && !lockScreen) {
                handler.postDelayed(runnable, TIME_GO_BACK_MAIN_MENU);
            }

            // The settings fragment was added with addToBackStack in checkCode, so popping removes
            // it and shows the previous screen again.
            fm.popBackStack();
            txtMenuCloseSettings.setVisibility(View.GONE);
            imgMenuSettings.setVisibility(View.VISIBLE);
            showMenuSettings = false;

            // The camera switch may have changed in settings, so the camera fragment is told to
            // apply it.
            if (fragment != null) {
                if (fragment instanceof PrinterCameraFragment) {
                    ((PrinterCameraFragment) fragment).refreshCameraSwitch ();
                }
            }

        }
        else {

            // Reset by the dismiss listener below, so a later tap can open the dialog again once
            // this one closes in any way.
            if (!clickShowMenuSettingsLoading) {

                clickShowMenuSettingsLoading = true;
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_menu_password, null);
                final EditText inputCompanyID = (EditText) view.findViewById(R.id.inputCompanyID);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(view);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button closes the dialog itself, so null is passed and checkCode has
                        // nothing to dismiss.
                        checkCode(inputCompanyID.getText().toString(), null);
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showMenuSettings = false;
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        clickShowMenuSettingsLoading = false;
                    }
                });
                dialog.show();

                // Hardware Enter also submits: a non-empty code is checked and the dialog
                // dismissed there, and Enter is consumed even when the field is blank, so it adds
                // no newline.
                inputCompanyID.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        boolean closeDialog = false;
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                            if (inputCompanyID.getText().toString().trim().length() > 0) {
                                checkCode(inputCompanyID.getText().toString(), dialog);
                            }
                            closeDialog = true;
                        }

                        return closeDialog;
                    }
                });
            }
        }
    }

    /**
     * Accepts the code only when it equals Constants.COMPANY_ID as decimal text; on a match the
     * return timer is cancelled and PrinterSettingsFragment replaces the container, seeded with
     * the current flags, and writes each change straight back into this activity's fields.
     */
    private void checkCode(String code, AlertDialog dialog) {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard, which is usually up after typing the code, so it goes away
        // before the next screen.
        inputManager.toggleSoftInput(0, 0);

        if (code.equals(Constants.COMPANY_ID + "")) {

            handler.removeCallbacks(runnable);

            showMenuSettings = true;

            // printerHelperModel.get() must be non-null here for the front/back value; it is set
            // in onCreate on supported devices.
            PrinterSettingsFragment printerSetFrag = PrinterSettingsFragment.newInstance(switchCamera ,
                    printerHelperModel.get().isFrontBack(), ignorePreCache, lockScreen);
            printerSetFrag.setListener(new PrinterSettingsFragment.SelectedOptionListener() {
                @Override
                public void fixScreen(boolean isFixedScreen) {
                    lockScreen = isFixedScreen;
                }

                @Override
                public void switchCamera(boolean isSwitchCamera) {
                    switchCamera = isSwitchCamera;
                }

                @Override
                public void frontBack(boolean frontBack) {
                    if (printerHelperModel.get() != null) {
                        printerHelperModel.get().setFrontBack(frontBack);
                    }
                }

                @Override
                public void skipPreCache( boolean ignore ) {
                    ignorePreCache = ignore;
                }

                @Override
                public void customPrint() {
                    showCustomPrintDialog();
                }

                @Override
                public void saveData() {
                    menuPreCacheData();
                }

                @Override
                public void serialPrinting() {
                    menuSerialPrinting();
                }
            });
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, printerSetFrag, "settings");
            ft.addToBackStack(null);
            // Allows the commit even after the state has been saved, at the cost of losing this
            // transaction if the activity is recreated.
            ft.commitAllowingStateLoss();

            txtMenuCloseSettings.setVisibility(View.VISIBLE);
            imgMenuSettings.setVisibility(View.GONE);
        }
        else {
            // A wrong code leaves settings closed; the password dialog is still dismissed below
            // when it was passed in.
            showMenuSettings = false;
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Order matters below: listeners exist before helpers get them, handler exists before
     * loadFragment posts to it, and the printer helper is created only when the ViewModel holds
     * none, so a configuration change reuses the open printer connection.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Creates every callback object once, so the helpers and fragments built below get
        // non-null listeners.
        setupListeners();

        handler = new Handler();
        // The ViewModel survives configuration changes, which is how the PrinterHelper and its
        // connection outlive a rotation.
        printerHelperModel = ViewModelProviders.of(PrinterActivity.this).get(PrinterHelperModel.class);

        setContentView( R.layout.activity_printer );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

        container = (ViewGroup) findViewById(R.id.container);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        imgMenuSettings = (ImageView) findViewById(R.id.imgMenuSettings);
        imgMenuSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickShowMenuSettings();
            }
        });
        txtMenuCloseSettings = (TextView) findViewById(R.id.txtMenuCloseSettings);
        txtMenuCloseSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickShowMenuSettings();
            }
        });

        // Subscribes this activity to the EventBus; onResume registers again and onPause
        // unregisters.
        EventBusHelper.register( EventBus.getDefault(), this );

        globalContents = GlobalContents.getGlobalContents( this );
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

        // First start reads the Bluetooth device from the intent and opens ModeSelector; a restore
        // reads it back from the bundle and keeps the fragments the FragmentManager restored.
        if( savedInstanceState == null ) {
            device = getIntent().getExtras().getParcelable( "device" );
            loadFragment( Screen.ModeSelector, (Screen) null );
        } else {
            device = savedInstanceState.getParcelable( "device" );
            screen = (Screen) savedInstanceState.getSerializable( "screen" );
            // The restore defaults are true, so a bundle without these keys comes back with the
            // form and kiosk lock on.
            form = savedInstanceState.getBoolean( "form", true );
            lockScreen = savedInstanceState.getBoolean( "lockScreen", true );

            // The JSON was saved as strings; parse errors are swallowed and leave both fields
            // unchanged.
            try {
                String stringeredRegistrationData = savedInstanceState.getString( "registrationData", "{}" );
                String stringeredFeedbackData = savedInstanceState.getString( "feedbackData", "[]" );

                JsonParser jsonParser = new JsonParser();
                registrationData = jsonParser.parse( stringeredRegistrationData ).getAsJsonObject();
                feedbackData = jsonParser.parse( stringeredFeedbackData ).getAsJsonArray();
            } catch( Exception e ) {}
        }

        preCacheHelper = new PreCacheHelper( this, onPreCacheUpdateListener, event, user );

        // The last argument is the update interval in milliseconds: 6 hours. The prompt is skipped
        // for large local databases.
        if( UpdateManager.shouldUpdate( "networking/people-pre-cache", this, 21600L * 1000 ) ) {
            boolean canAutomaticPreCache = true;
            try {
                Dao<Person, Integer> personDao = ContentHelper.getDbHelper( this ).getPersonDao();
                if( personDao.countOf() > AUTOMATIC_PRE_CACHE_THRESHOLD )
                    canAutomaticPreCache = false;
            } catch( Exception ex ) {}

            if( canAutomaticPreCache )
                menuPreCacheData();
        }

        // Starts the placeholder request; onPlaceholdersLoaded fills the map later.
        if( this.placeholders == null )
            loadPlaceholders();

        // Starts the printed-IDs refresh right away and then every PRINTED_REFRESH_TIME.
        doRunPrintedLoop();

        // In debug mode this default address is what the PrinterHelper gets; otherwise a missing
        // device ends the activity here, before any printer setup.
        String deviceAddress = "aa:bb:cc:dd:ee";
        if( AccessControllerFragment.DEBUG_MODE ) {
            ToastHelper.make( "DEBUG MODE ENABLED!", this );
        } else {
            if( device == null ) {
                SnackbarHelper.make( coordinatorLayout, R.string.snackbar_text_device_too_old );
                finish();
                return;
            } else {
                deviceAddress = device.getAddress();
            }
        }

        // Printing needs API level 18 (JELLY_BEAN_MR2) or higher; older devices see the snackbar
        // and the activity finishes.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            if( printerHelperModel.get() == null ) {
                // Created and connected only on first creation; on recreation the existing helper
                // just gets this activity's listener.
                printerHelperModel.set(new PrinterHelper(deviceAddress, PrinterActivity.this, onStatusUpdateListener, AccessControllerFragment.DEBUG_MODE));
                doConnectPrinter();
            }
            else {
                printerHelperModel.get().setOnStatusUpdate( onStatusUpdateListener );
            }

            // Printer cover
            cover = (ImageView) findViewById(R.id.cover);
            // The cover image is the event printer background for this event, loaded
            // asynchronously by Picasso.
            String coverSrc = printerHelperModel.get().getEventPrinter().getPrinterBackground( event );
            Picasso.with( this ).load( coverSrc ).into( cover );

            // Asks for the company tool data and refreshes placeholders for the current event.
            refreshTool();

            // Loads the event's form feedback for this user; only the success callback keeps a
            // result, in dataList.
            new FeedbackHelperTotem(new FeedbackHelperTotem.FeedbackListener() {
                @Override
                public void feedbackLoadSuccess( List<FeedbackHelperTotem.Data> dataList ) {
                    PrinterActivity.this.dataList = dataList;
                }

                @Override
                public void feedbackLoadError() {

                }

                @Override
                public void feedbackViewsSuccess() {

                }

                @Override
                public void feedbackViewsNoFeedback() {

                }

                @Override
                public void onFeedbackSubmit( JsonArray feedback ) {

                }

                @Override
                public void onFeedbackBack() {

                }

                @Override
                public void onFeedbackNext( FeedbackHelperTotem.TYPE type ) {
                }

            }).loadFeedback(FeedbackHelperTotem.SELECTION.form,user,event.getEventID());

        } else {
            SnackbarHelper.make( coordinatorLayout, R.string.snackbar_text_device_too_old );
            finish();
        }
    }

    /**
     * Hides the soft keyboard using the coordinator layout's window token; any failure is
     * swallowed.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(coordinatorLayout.getWindowToken(), 0);
        } catch (Exception e) {}
    }

    /**
     * Shows the fragment for a screen, reusing the one already registered under the screen's name
     * as tag, detaching every other fragment and then adding or reattaching it; `from` tells
     * ConfirmData where it came from and lets Registration clear its fields when entered from
     * ModeSelector.
     */
    public void loadFragment( Screen screen, Screen from ) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment newFragment = null;
        String tag = screen.toString();

        switch( screen ) {
            case ModeSelector:
                // Back at the mode selector, the pending return timer is dropped.
                handler.removeCallbacks(runnable);
                newFragment = fm.findFragmentByTag( tag );
                if( newFragment == null ) {
                    newFragment = new PrinterModeSelectorFragment();
                    ((PrinterModeSelectorFragment) newFragment).updateForm();
                }

                hideKeyboard();
                imgBack.setVisibility(View.GONE);

                break;

            case Camera:
                if (!lockScreen) {
                    handler.postDelayed(runnable, TIME_GO_BACK_MAIN_MENU);
                }

                // Camera, Registration and Search reuse an existing fragment, but the listener is
                // set again each time so it points at this activity's current callback.
                newFragment = fm.findFragmentByTag( tag );
                if ( newFragment == null ) {
                    newFragment = new PrinterCameraFragment();
                }

                ((PrinterCameraFragment) newFragment).setOnCameraDetectedListener(onCameraDetectedListener);

                hideKeyboard();
                imgBack.setVisibility(View.VISIBLE);

                break;

            case Registration:
                if (!lockScreen) {
                    handler.postDelayed(runnable, TIME_GO_BACK_MAIN_MENU);
                }

                newFragment = fm.findFragmentByTag( tag );
                if( newFragment == null ) {
                    newFragment = new PrinterRegistrationFragment();
                }

                ((PrinterRegistrationFragment) newFragment).setOnRegistrationListener(onRegistrationListener);

                // Placeholders may still be missing if the first request failed, so entering
                // registration asks again.
                if( this.placeholders == null )
                    loadPlaceholders();

                imgBack.setVisibility(View.VISIBLE);

                break;

            case Form:

                renewTiming();

                newFragment = fm.findFragmentByTag( tag );
                if( newFragment == null ) {
                    newFragment = new PrinterFormFragment();
                    // Arguments are set only on a new fragment; a reused one keeps the bundle it
                    // was created with.
                    newFragment.setArguments( setupFormBundle() );
                }

                ((PrinterFormFragment) newFragment).setOnFeedbackStatusChangedListener(onFeedbackStatusChangedListener);
                ((PrinterFormFragment) newFragment).reset();

                imgBack.setVisibility(View.VISIBLE);

                break;

            case Search:
                if (!lockScreen) {
                    handler.postDelayed(runnable, TIME_GO_BACK_MAIN_MENU);
                }
                newFragment = fm.findFragmentByTag( tag );
                if( newFragment == null ) {
                    newFragment = new PrinterPersonSearchFragment();
                    newFragment.setArguments( setupFormBundle() );
                }

                ((PrinterPersonSearchFragment) newFragment).setOnSearchFound( onPersonSearchFound );

                imgBack.setVisibility(View.VISIBLE);

                break;

            case Preference:
                newFragment = fm.findFragmentByTag( tag );
                if( newFragment == null ) {
                    newFragment = new PrinterPreferenceFragment();
                }

                break;
            case ConfirmData:
                renewTiming();
                // ConfirmData gets its listener and its source screen on each load, whether new or
                // reused.
                newFragment = fm.findFragmentByTag( tag );
                if( newFragment == null ) {
                    newFragment = new PrinterConfirmDataFragment();
                }

                ((PrinterConfirmDataFragment) newFragment).setOnConfirmedData( onConfirmedData );
                ((PrinterConfirmDataFragment) newFragment).setLastScreen( from );

                break;

        }

        // Every fragment in the manager is detached, not removed, so screens keep their instances
        // and tags and can be reattached later.
        FragmentTransaction ft = fm.beginTransaction();

        List<Fragment> fragmentList = fm.getFragments();
        if (fragmentList != null) {
            for (Fragment f : fragmentList) {
                ft.detach(f);
            }
        }

        // Checked by tag before the commit, so a fragment found earlier by tag is attached, and a
        // new one is added under that tag.
        if (fm.findFragmentByTag(tag) == null) {
            ft.add(R.id.container, newFragment, tag);
        }
        else {
            ft.attach(newFragment);
        }
        ft.commitAllowingStateLoss();

        // Kept for back handling and for doOperateAfterJob, which casts it to the fragment type of
        // the current screen.
        fragment = (BackPressedListener) newFragment;
        this.screen = screen;

        // ModeSelector starts a fresh flow, so all collected answers are dropped; Registration
        // keeps nothing from an earlier form.
        if( screen == Screen.ModeSelector ) {
            registrationData = null;
            feedbackData = null;
        } else if( screen == Screen.Registration ) {
            feedbackData = null;
        }

        // Only a fresh entry from ModeSelector clears the registration fields; coming back from
        // Form keeps them.
        if (from == Screen.ModeSelector && screen == Screen.Registration) {
            ((PrinterRegistrationFragment) newFragment).setClearViews();
        }


        // Rebuilds the options menu for the new screen.
        invalidateOptionsMenu();
    }

    public void renewTiming() {
    }

    /**
     * Shows a connecting dialog on the UI thread, then posts EventConnectPrinter so connectPrinter
     * runs on an EventBus background thread; debug mode skips both.
     */
    private void doConnectPrinter() {
        if( !AccessControllerFragment.DEBUG_MODE ) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if( progressDialog != null )
                        progressDialog.dismiss();

                    createProgressDialog( getString( R.string.progress_connecting_to_printer ) );
                }
            });

            EventBus.getDefault().post( new EventConnectPrinter() );
        }
    }

    /**
     * Runs on an EventBus async thread, so the blocking connect and the sleep do not hold up the
     * UI.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void connectPrinter( EventConnectPrinter ev ) throws InterruptedException {

        Log.d(TAG, "connectPrinter ASYNC");

        // A failed connect waits 5 seconds and calls doConnectPrinter again, which posts a new
        // event rather than looping here, so retries continue every 5 seconds until one succeeds.
        if( !printerHelperModel.get().connect() ) {
            Thread.sleep( 5000 );
            doConnectPrinter();
        } else {
            // A reconnect after onDisconnected gets the listener back.
            printerHelperModel.get().setOnStatusUpdate( onStatusUpdateListener );
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                }
            });
        }
    }

    /**
     * Posts the enrolment request built from registrationData, with the progress dialog up;
     * returns false without posting when there is no registration data, and the caller then shows
     * an error and ends the job.
     */
    private boolean doRegisterPerson() {
        boolean job = false;
        if( registrationData == null ) {
            job = false;
        } else {
            createProgressDialog( getString( R.string.progress_please_wait ) );

            // Every key read here must be present in registrationData, since get() on a missing
            // key yields null and getAsString then throws.
            EventBus.getDefault().post( new EventService.EnrollFormPersonEvent(

                    user.getTokenID(),
                    event,

                    registrationData.get( "name" ).getAsString(),
                    registrationData.get( "username" ).getAsString(),
                    registrationData.get( "email" ).getAsString(),
                    registrationData.get( "password" ).getAsString(),
                    registrationData.get( "role" ).getAsString(),
                    registrationData.get( "company" ).getAsString()
            ));

            job = true;
        }

        return job;
    }

    /**
     * Handles the enrolment reply on the main thread: on success the person is kept for printing
     * and its ID is added to registrationData so the feedback answer can be sent; on failure the
     * code picks the message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonRegistered( EventService.PersonEnrolledEvent ev ) {
        dismissProgressDialog();

        if( ev.response.body() != null ) {
            person = ev.response.body();
            // doRespondFeedback reads "personID" from registrationData, so this must come first.
            registrationData.addProperty( "personID", person.getPersonID() );

            // If the feedback request cannot be posted (no form answers), the job ends with an
            // error toast instead of printing.
            if( !doRespondFeedback() ) {
                ToastHelper.make( getString( R.string.toastSomethingWentWrong ), this );
                doOperateAfterJob();
            }
        } else {
            // 404 shows the invite-not-found toast and 406 opens the email-exists dialog, whose
            // dismissal ends the job; any other code shows a generic error.
            if( ev.response.code() == 404 ) {
                ToastHelper.make (getString( R.string.toten_invite_not_found ), this);
                doOperateAfterJob();
            } else if( ev.response.code() == 406 ) {
               emailAlreadyExistsDialog( registrationData.get( "email" ).getAsString() );
            } else {
                ToastHelper.make (getString( R.string.toastSomethingWentWrong ), this);
                doOperateAfterJob();
            }
        }
    }

    /**
     * A failed enrolment request closes the progress dialog and ends the job with an error toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonRegistrationError( EventService.EventErrorEvent ev ) {
        dismissProgressDialog();
        ToastHelper.make( getString( R.string.toastSomethingWentWrong ), this );
        doOperateAfterJob();
    }

    /**
     * Posts the form answers for the enrolled person, sent as a JSON string with the registration
     * password; needs both registrationData, with personID, and feedbackData.
     */
    private boolean doRespondFeedback() {
        boolean job = false;

        if( registrationData == null || feedbackData == null ) {
            job = false;
        } else {
            createProgressDialog( getString( R.string.progress_please_wait ) );

            EventBus.getDefault().post( new FeedbackService.AnswerFeedbackWithPasswordEvent(
                    event.getEventID(),
                    registrationData.get( "personID" ).getAsInt(),
                    registrationData.get( "password" ).getAsString(),
                    feedbackData.toString()) );

            job = true;
        }

        return job;
    }

    /**
     * 200 prints the badge; 406 also prints but tells the person the answers cannot be changed;
     * 403 and anything else end the job with a message and no badge.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedbackRespond( FeedbackService.AnsweredFeedbackEvent ev ) {
        dismissProgressDialog();

        int responseCode = ev.response.code();

        if( responseCode == 200 )
            printBadge( person );
        else if( responseCode == 403 ) {
            ToastHelper.make( getString( R.string.not_enrolled_to_event ), this );
            doOperateAfterJob();
        } else if( responseCode == 406 ) {
            printBadge( person );
            ToastHelper.make( getString( R.string.cant_change_answers ), this );
        }
        else {
            ToastHelper.make( getString( R.string.toastSomethingWentWrong ), this );
            doOperateAfterJob();
        }
    }

    /**
     * A failed feedback request still prints the badge for the enrolled person.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedbackError( FeedbackService.AnswerFeedbackErrorEvent ev ) {
        dismissProgressDialog();
        printBadge( person );
    }

    /**
     * Entry point for all badge prints: an ID already in printedIDs opens the already-printed
     * dialog; otherwise the ID is recorded first, a print log with the current Unix time in
     * seconds is posted (12345678 ms gives "12345"), and EventPrintPerson hands printing to the
     * async print method.
     */
    private void printBadge ( Person person ) {
        Integer personID = person.getPersonID();
        if (printedIDs.indexOf (personID) != -1) {
            displayBadgeAlreadyPrintedDialog ();

        } else {
            // Recorded before printing starts, so a second scan of the same person during printing
            // is already refused.
            printedIDs.add (personID);

            // Update and Post event service
            EventBus.getDefault().post(new PersonService.PrintLogEvent(user.getTokenID(),
                                                                       event.getEventID(),
                                                                       person.getPersonID(),
                                                                       String.valueOf(new Date().getTime() / 1000)));

            EventBus.getDefault().post( new EventPrintPerson( person ) );
        }

    }

    /**
     * Tells the user this badge was printed; it closes on OK or by itself after 4 seconds, and
     * either way the dismiss listener runs doOperateAfterJob.
     */
    private void displayBadgeAlreadyPrintedDialog () {

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_invalid_qr_code, null, false);

        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(R.string.text_badge_already_printed);

        final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(R.string.buttonOk, null)
                .create()
        ;

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                doOperateAfterJob();
            }
        });

        alertDialog.show();

        if( handlerDialog == null ) {
            handlerDialog = new Handler();
        }

        handlerDialog.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked because the user may have closed it already.
                if( alertDialog.isShowing() )
                    alertDialog.dismiss();
            }
        }, 4000);

    }

    /**
     * Welcome dialog shown after a single badge prints; it cannot be cancelled by back or outside
     * taps, closes via the done button or after 4 seconds, and its dismissal ends the job.
     */
    private void badgePrinted( Person person ) {
        View view = LayoutInflater.from( this ).inflate( R.layout.dialog_scanner_print, null, false );

        TextView welcome = (TextView) view.findViewById( R.id.welcome );
        TextView txtBtnDone = (TextView) view.findViewById( R.id.txtBtnDone );
        BlurView ctnPrinting = (BlurView) view.findViewById( R.id.ctnPrinting );

        welcome.setText( String.format( getString( R.string.dialog_scanner_welcome ), person.getName() ) );

        final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder( this )
                .setView( view )
                .setCancelable( false )
                .create();

        // The BlurView inside the dialog blurs the activity's coordinator layout with a 5 px
        // radius.
        ctnPrinting.setupWith(coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(this))
                .blurRadius(5f)
                .setHasFixedTransformationMatrix(true);

        // A transparent window background lets the blurred layout show around the dialog's
        // content.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable( Color.TRANSPARENT ) );

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                doOperateAfterJob();
            }
        });

        alertDialog.show();

        txtBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        if( handlerDialog == null ) {
            handlerDialog = new Handler();
        }

        handlerDialog.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialog.dismiss();
            }
        }, 4000);

    }

    /**
     * Shown when enrolment returns 406 for this email; closes via the done button or after 4.5
     * seconds, and its dismissal ends the job.
     */
    private void emailAlreadyExistsDialog( String email ) {
        View view = LayoutInflater.from( this ).inflate( R.layout.dialog_register_not_acceptable, null, false );

        TextView message = (TextView) view.findViewById( R.id.message );
        TextView txtBtnDone = (TextView) view.findViewById( R.id.txtBtnDone );
        BlurView ctnNotAcceptable = (BlurView) view.findViewById( R.id.ctnNotAcceptable );

        message.setText( String.format( getString( R.string.not_acceptable_message ), email ) );

        final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder( this )
                .setView( view )
                .setCancelable( false )
                .create();

        ctnNotAcceptable.setupWith(coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(this))
                .blurRadius(5f)
                .setHasFixedTransformationMatrix(true);

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable( Color.TRANSPARENT ) );

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                doOperateAfterJob();
            }
        });

        alertDialog.show();

        txtBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        if( handlerDialog == null ) {
            handlerDialog = new Handler();
        }

        handlerDialog.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialog.dismiss();
            }
        }, 4500);

    }

    /**
     * Decides what follows a finished or failed job from the current screen: without lockScreen
     * every handled screen returns to ModeSelector; with it, Registration stays with cleared
     * fields, Form goes to a cleared Registration, Camera resumes scanning and Search clears its
     * views and reopens the keyboard. Screens without a branch here are left as they are.
     */
    private void doOperateAfterJob() {

        if( screen == Screen.Registration ) {
            if( fragment instanceof PrinterRegistrationFragment ) {
                PrinterRegistrationFragment printerRegistrationFragment = (PrinterRegistrationFragment) fragment;
                printerRegistrationFragment.setClearViews();
            }

            if (!lockScreen) {
                loadFragment( Screen.ModeSelector, screen );
            }

        } else if( screen == Screen.Form ) {

            if( !lockScreen ) {
                loadFragment(Screen.ModeSelector, screen);
            }
            else {
                // loadFragment updates `fragment`, so the check below sees the registration
                // fragment just shown.
                loadFragment( Screen.Registration, screen );

                if( fragment instanceof PrinterRegistrationFragment ) {
                    PrinterRegistrationFragment printerRegistrationFragment = (PrinterRegistrationFragment) fragment;
                    printerRegistrationFragment.setClearViews();
                }
            }
        } else if( screen == Screen.Camera ) {

            if( !lockScreen ) {
                loadFragment( Screen.ModeSelector, screen );
            }

            if (lockScreen) {
                if( fragment instanceof PrinterCameraFragment ) {
                    PrinterCameraFragment printerCameraFragment = (PrinterCameraFragment) fragment;
                    printerCameraFragment.qrCodeScannerHelper.resumeCamera ();
                }
            }

        } else if( screen == Screen.Search ) {

            if( fragment instanceof PrinterPersonSearchFragment ) {
                PrinterPersonSearchFragment printerPersonSearchFragment = (PrinterPersonSearchFragment) fragment;
                printerPersonSearchFragment.clearViews();
            }


            if (!lockScreen) {
                loadFragment( Screen.ModeSelector, screen );
            }
            else {
                // Delayed by 250 ms on the main looper so the search view is ready before the
                // keyboard is shown.
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        KeyboardUtils.showKeyboard( PrinterActivity.this );
                    }
                }, 250);
            }
        }
    }

    /**
     * Runs on an EventBus async thread so the blocking print does not hold the UI; used by both
     * single and serial printing.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void print( EventPrintPerson ev ) {
        printerHelperModel.get().printPerson( ev.person, this );
    }

    /**
     * Makes sure only one refresh chain runs: pending posts are removed before posting again, so
     * calling this twice does not double the request rate.
     */
    private void doRunPrintedLoop() {
        if( printedHandler == null )
            printedHandler = new Handler();

        if( printedRunnable == null ) {
            printedRunnable = new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new EventService.LoadPrintedLabels(PrinterActivity.this.user, PrinterActivity.this.event));
                    // Each run reschedules itself, so the chain goes on until onDestroy removes
                    // the callback.
                    printedHandler.postDelayed(printedRunnable, PRINTED_REFRESH_TIME);
                }
            };
        }

        printedHandler.removeCallbacks( printedRunnable );
        printedHandler.post( printedRunnable );
    }

    /**
     * Reads the current event again from GlobalContents rather than using the field.
     */
    private void refreshTool() {
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        Event currentEvent = globalContents.getCurrentEvent();

        EventBus.getDefault().post(new CompanyService.LoadToolEvent(this, currentEvent.getEventID()));
        Placeholder.refreshPlaceholder( user.getTokenID(), currentEvent.getEventID(), this );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void toolLoaded( CompanyService.ToolLoadedEvent ev ) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void toolError (CompanyService.CompanyErrorEvent ev) {
    }

    /**
     * Both this and onPlaceholdersLoaded receive the same event: this one stores the placeholders
     * in GlobalContents on a background thread, the other builds the local map on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPlaceholderSave(EventService.PlaceholdersLoadedEvent ev) {
        if (ev.context != null && ev.response.body() != null) {
            Placeholder placeholder = new Placeholder(ev.response.body());
            GlobalContents.setPlaceholder(placeholder, ev.context);
        }
    }

    /**
     * Runs on an async thread and replaces the contents of printedIDs with the server's "list"
     * array of person IDs, so local additions since the last refresh are dropped unless the server
     * has them.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPrintedListLoaded (EventService.EventPrintedLabelsLoaded ev) {
        if (ev.response.body() != null) {

            if (printedIDs == null) {
                printedIDs = new ArrayList<>();
            }

            printedIDs.clear();
            JsonArray jarr = ev.response.body().self.get("list").getAsJsonArray();
            if (jarr.size() != 0) {

                for (int i = 0; i < jarr.size(); i++) {
                    printedIDs.add (jarr.get(i).getAsInt());
                }
            }
        }
    }

    /**
     * The JSON objects are saved as strings and parsed back in onCreate; the device is saved only
     * when present.
     */
    @Override
    protected void onSaveInstanceState( Bundle savedInstanceState ) {
        super.onSaveInstanceState( savedInstanceState );
        savedInstanceState.putSerializable( "screen", screen );
        savedInstanceState.putBoolean( "form", form );
        savedInstanceState.putBoolean( "lockScreen", lockScreen );

        if( device != null )
            savedInstanceState.putParcelable( "device", device );

        if( registrationData != null ) {
            savedInstanceState.putSerializable( "registrationData", registrationData.toString() );
        }

        if( feedbackData != null ) {
            savedInstanceState.putSerializable( "feedbackData", feedbackData.toString() );
        }
    }

    /**
     * Gaining focus schedules message 0 after 300 ms; losing focus removes it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            delayedHide(300);
        } else {
            mHideHandler.removeMessages(0);
        }
    }

    /**
     * Removing first keeps at most one pending message, so repeated calls move the delay instead
     * of stacking it.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeMessages(0);
        mHideHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    private final Handler mHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Reconnects state after a pause or recreation: listeners are made if missing, the ViewModel
     * is fetched again, the printer helper gets this activity's listener, and the current fragment
     * is found by its tag when the field is empty.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Creates only the listeners that are still null, so existing instances and their fields
        // are kept.
        setupListeners();

        printerHelperModel = ViewModelProviders.of(PrinterActivity.this).get(PrinterHelperModel.class);

        if( printerHelperModel.get() != null ) {
            printerHelperModel.get().setOnStatusUpdate( onStatusUpdateListener );
        }

        EventBusHelper.register( EventBus.getDefault(), this );

        // After recreation `fragment` is null, but the restored fragment is still tagged with the
        // screen name.
        if( fragment == null && screen != null ) {
            Fragment f = getSupportFragmentManager().findFragmentByTag( screen.toString() );
            if( f instanceof BackPressedListener )
                fragment = (BackPressedListener) f;
        }

        if( fragment != null ) {

            // Only registration and form fragments get their callback back here; the others get
            // theirs when loadFragment shows them.
            if( fragment instanceof PrinterRegistrationFragment )
                ((PrinterRegistrationFragment) fragment).setOnRegistrationListener( onRegistrationListener );
            else if( fragment instanceof PrinterFormFragment )
                ((PrinterFormFragment) fragment).setOnFeedbackStatusChangedListener( onFeedbackStatusChangedListener );
        }

    }

    /**
     * Unregisters from the EventBus while paused; onResume registers again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        EventBusHelper.unregister( EventBus.getDefault(), this );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The printed-labels refresh and the pre-cache helper end with the activity.
        if( printedHandler != null )
            printedHandler.removeCallbacks( printedRunnable );
        EventBusHelper.unregister( EventBus.getDefault(), preCacheHelper );
    }

    /**
     * Builds each callback once, guarded by a null check so repeated calls keep the same objects;
     * together they link fragment results and printer status to the flows above.
     */
    private void setupListeners() {

        if( onFeedbackStatusChangedListener == null ) {
            onFeedbackStatusChangedListener = new PrinterFormFragment.OnFeedbackStatusChangedListener() {
                @Override
                public void onFeedbackLoad() {
                    Log.d(TAG, "Loaded");
                }

                @Override
                public void onFeedbackSubmit( JsonArray data ) {
                    feedbackData = data;

                    // The form submit triggers enrolment; if it cannot be posted the job ends with
                    // a toast.
                    if( !doRegisterPerson() ) {
                        ToastHelper.make( R.string.toastSomethingWentWrong, PrinterActivity.this );
                        doOperateAfterJob();
                    }
                }
            };
        }

        if( onRegistrationListener == null ) {
            onRegistrationListener = new PrinterRegistrationFragment.OnRegistrationListener() {
                @Override
                public void onRegistered( JsonObject data ) {

                    // Registration answers are kept and the form follows; feedback and enrolment
                    // come after the form.
                    registrationData = data;
                    loadFragment( Screen.Form, Screen.Registration );
                }
            };
        }

        if( onCameraDetectedListener == null ) {
            onCameraDetectedListener = new PrinterCameraFragment.OnCameraDetectedListener() {
                @Override
                public void onDetected( Person person ) {

                    viewHolderPerson = person;
                    // Camera detection goes through confirmation before printing, with Search
                    // given as the source screen.
                    loadFragment( Screen.ConfirmData, Screen.Search );
                }
            };
        }

        if( onConfirmedData == null ) {
            onConfirmedData = new PrinterConfirmDataFragment.OnConfirmedData() {
                @Override
                public void onConfirmed(Person person) {
                    printBadge(  person );
                }
            };
        }

        if( onPersonSearchFound == null ) {
            onPersonSearchFound = new PrinterPersonSearchFragment.OnSearchFound() {
                @Override
                public void onSearchFound(Person person) {
                    printBadge(  person );
                }
            };
        }

        if( onStatusUpdateListener == null ) {
            onStatusUpdateListener = new PrinterHelper.OnStatusUpdateListener() {
                // These two fields belong to the listener instance: alertDialog links onPrintStart
                // to onPrintEnd, and coverLoaded keeps the cover from loading more than once per
                // listener.
                private android.support.v7.app.AlertDialog alertDialog;
                private boolean coverLoaded = false;

                @Override
                public void onDisconnected() {
                    Log.d(TAG, "onDisconnected");

                    // The listener is cleared before reconnecting, so the disconnect does not get
                    // reported again during the retry; connecting again restores it.
                    printerHelperModel.get().setOnStatusUpdate( null );
                    doConnectPrinter(); //Try to reconnect
                }

                @Override
                public void onPrintStart() {
                    Log.d(TAG, "onPrintStart");

                    hideKeyboard();

                    // During serial printing no per-badge dialog is shown; the progress dialog
                    // covers it.
                    if( !serialPrinting ) {

                        // Dialog work is posted to the UI thread because this callback can arrive
                        // from the printing thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                View view = LayoutInflater.from(PrinterActivity.this).inflate(R.layout.dialog_scanner_print, null, false);
                                view.findViewById(R.id.icon).setVisibility(View.GONE);
                                view.findViewById(R.id.txtCheckIn).setVisibility(View.GONE);
                                view.findViewById(R.id.txtBtnDone).setVisibility(View.GONE);

                                TextView welcome = (TextView) view.findViewById(R.id.welcome);
                                welcome.setText(R.string.printer_dialog_printing_details);

                                BlurView ctnPrinting = (BlurView) view.findViewById(R.id.ctnPrinting);
                                alertDialog = new android.support.v7.app.AlertDialog.Builder(PrinterActivity.this)
                                        .setView(view)
                                        .setCancelable(false)
                                        .create();

                                ctnPrinting.setupWith(coordinatorLayout)
                                        .blurAlgorithm(new SupportRenderScriptBlur(PrinterActivity.this))
                                        .blurRadius(5f)
                                        .setHasFixedTransformationMatrix(true);

                                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                alertDialog.show();

                            }
                        });
                    }
                }

                @Override
                public void onPrintEnd(boolean success, Person person) {

                    Log.d(TAG, "onPrintEnd");

                    // In serial mode the end of one print starts the next person; otherwise the
                    // printing dialog closes and the welcome dialog follows when a person was
                    // printed.
                    if (serialPrinting) {
                        serialPrintingLoopNext();
                    }
                    else {

                        try {
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }
                        }
                        catch (Exception ex) {
                        }

                        if( person != null )
                            badgePrinted(person);
                    }
                }

                @Override
                public void onEventPrinterLoaded(EventPrinter eventPrinter) {
                    Log.d(TAG, "onEventPrinterLoaded");

                    // A loaded printer configuration sets the form flag and, if the mode selector
                    // is showing, makes it update its options on the UI thread.
                    if(eventPrinter != null) {
                        form = eventPrinter.isForm();

                        if( fragment instanceof PrinterModeSelectorFragment ) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((PrinterModeSelectorFragment) fragment).updateForm();
                                }
                            });
                        }
                    }

                    if( !coverLoaded ) {
                        String coverSrc = printerHelperModel.get().getEventPrinter().getPrinterBackground(event);
                        Picasso.with(PrinterActivity.this).load(coverSrc).into(cover);

                        coverLoaded = true;
                    }
                }
            };
        }

        if( onPreCacheUpdateListener == null ) {
            onPreCacheUpdateListener = new PreCacheHelper.OnPreCacheUpdateListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onCancel() {
                    // Cancel or failure of pre-caching also ends any serial run waiting on it.
                    serialPrinting = false;
                }

                @Override
                public void onSuccess(int calls) {
                    SnackbarHelper.success(coordinatorLayout, String.format(getString(R.string.snackbar_text_pre_cache_finished), calls));

                    // When serial printing asked for a fresh cache first, success opens the range
                    // and list selection.
                    if (serialPrinting) {
                        menuSerialPrintingSelectors ();
                    }
                }

                @Override
                public void onFailure() {
                    SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_pre_cache_failed);
                    serialPrinting = false;
                }
            };
        }
    }

    /**
     * Shared arguments for the form and search fragments: the event ID plus the totem-form and
     * fullscreen flags.
     */
    private Bundle setupFormBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt( "eventID", event.getEventID() );
        bundle.putBoolean( "totenForm", true );
        bundle.putBoolean( "fullscreen", true );

        return bundle;
    }

    /**
     * One reusable progress dialog: created once, and dismissed before being shown again with the
     * new text.
     */
    public void createProgressDialog( String text ) {

        if( this.progressDialog == null ) {
            this.progressDialog = new ProgressDialog( this );
            this.progressDialog.setCanceledOnTouchOutside( false );
            this.progressDialog.setIndeterminate( true );
        } else if( this.progressDialog.isShowing() ) {
            this.progressDialog.dismiss();
        }

        this.progressDialog.setMessage( text );
        this.progressDialog.show();
    }

    public void dismissProgressDialog() {
        if( this.progressDialog != null && this.progressDialog.isShowing() )
            this.progressDialog.dismiss();
    }

    /**
     * Prints a free-form label: the four text fields become a view, the view becomes a file, and
     * the file is sent to the printer when one was produced.
     */
    private void showCustomPrintDialog() {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_build_custom_label, null);

        final EditText editTitle = (EditText) dialogView.findViewById(R.id.edit_title);
        final EditText editSubtitle = (EditText) dialogView.findViewById(R.id.edit_subtitle);
        final EditText editExtra = (EditText) dialogView.findViewById(R.id.edit_extra);
        final EditText editQrCode = (EditText) dialogView.findViewById(R.id.edit_qrcode);

        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.printer_dialog_custom_label_title)
                .setView(dialogView)
                .setPositiveButton(R.string.buttonPrint, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {

                        LabelBuilder labelBuilder = printerHelperModel.get().getLabelBuilder();
                        LabelBuilder.ViewData viewData = new LabelBuilder.ViewData();
                        viewData.title = editTitle.getText().toString();
                        viewData.subtitle = editSubtitle.getText().toString();
                        viewData.extra = editExtra.getText().toString();
                        viewData.qrcode = editQrCode.getText().toString();

                        File file = labelBuilder.buildFromView(PrinterActivity.this, labelBuilder.buildView(PrinterActivity.this, viewData));
                        if (file != null) {
                            printerHelperModel.get().print(file);
                        }
                    }
                })
                .setNegativeButton(R.string.buttonCancel, null)
                .create()
                .show();
    }

    /**
     * Asks before starting pre-caching, which can take long; onPreCacheUpdateListener reports the
     * result.
     */
    private void menuPreCacheData() {
        new android.support.v7.app.AlertDialog.Builder( this )
                .setTitle( R.string.pre_cache )
                .setMessage( R.string.pre_cache_confirm )
                .setPositiveButton( R.string.buttonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preCacheHelper.doPreCacheData();
                    }
                })
                .setNegativeButton( R.string.buttonNo, null )
                .create()
                .show();
    }

    /**
     * Serial-printing selection state: names and IDs line up by index, listID is the chosen list
     * (-1 for everyone), listPeopleId holds the chosen list's enrolled people, and
     * listStart/listEnd keep the requested range while those people load.
     */
    private List<String> listNamesList = new ArrayList<>();
    private List<Integer> listIDsList = new ArrayList<>();
    private int listID = -1;
    private List<Integer> listPeopleId = new ArrayList<>();
    private int listStart = 0;
    private int listEnd = 0;

    /**
     * Starts serial printing by clearing the list choices and asking for the event's lists;
     * onLoadLists continues.
     */
    private void menuSerialPrinting() {
        // Load the lists
        listNamesList.clear();
        listIDsList.clear();
        EventBus.getDefault().post(new EventService.LoadLists(user.getTokenID(), event));
    }

    /**
     * Collects each list that has a non-empty name, then asks whether to refresh the local cache
     * first: yes pre-caches and opens the selectors on success, the other button opens them at
     * once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadLists(EventService.ListsEvent ev) {

        if (ev.response.body() != null) {

            // Collect the named lists
            for (JsonResponse response : ev.response.body()) {
                if (response.self.get("name").getAsString() != null && !response.self.get("name").getAsString().isEmpty()) {
                    listNamesList.add(response.self.get("name").getAsString());
                    listIDsList.add(response.self.get("listID").getAsInt());
                }
            }
        }

        new android.support.v7.app.AlertDialog.Builder( this )
                .setTitle(R.string.dialog_serial_printing_title)
                .setMessage(R.string.dialog_serial_printing_message)
                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        serialPrinting = true;
                        preCacheHelper.doPreCacheData();
                    }
                })
                .setNegativeButton(R.string.dialog_serial_printing_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        menuSerialPrintingSelectors();
                    }
                })
                .create()
                .show();
    }

    /**
     * Lets the user choose a list and a 1-based range, then starts doSerialPrinting; cancelling by
     * button or back clears serialPrinting.
     */
    private void menuSerialPrintingSelectors() {
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_serial_printing, null, false);

        // Entry for printing everyone, without a list
        listNamesList.add(0, "All participants");
        // Index 0 is the everyone entry with ID -1, which doSerialPrinting treats as no list
        // filter.
        listIDsList.add(0, -1);

        // Spinner for choosing list
        Spinner listSelector = (Spinner) view.findViewById(R.id.listSelector);

        final EditText editStart = (EditText) view.findViewById(R.id.edit_start);
        final EditText editEnd = (EditText) view.findViewById(R.id.edit_end);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listNamesList);
        // Emptied on each opening, so doSerialPrinting fetches the members of the newly chosen
        // list.
        listPeopleId = new ArrayList<>();

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);

        // Apply the adapter to the spinner
        listSelector.setAdapter(adapter);

        // When modifying selected list
        listSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Maps the selected name back to its ID through the parallel lists.
                listID = listIDsList.get (listNamesList.indexOf (adapter.getItem (position)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        new android.support.v7.app.AlertDialog.Builder( this )
                .setTitle(R.string.dialog_serial_printing_title)
                .setView(view)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both fields must contain integers; else nothing is printed, as on Cancel.
                        // The range is 1-based and inclusive.
                        try {
                            doSerialPrinting(Integer.parseInt(editStart.getText().toString()), Integer.parseInt(editEnd.getText ().toString()) );
                        } catch (NumberFormatException e) {
                            serialPrinting = false;
                            ToastHelper.make(R.string.toastEmptyFields, PrinterActivity.this);
                        }
                    }
                })
                .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        serialPrinting = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        serialPrinting = false;
                    }
                })
                .create()
                .show();

    }

    /**
     * Builds a fresh horizontal progress dialog for a serial run, closing any earlier one.
     */
    private void initSerialPrintingDialog () {
        if (serialPrintingDialog != null) {
            serialPrintingDialog.dismiss();
        }

        serialPrintingDialog = new ProgressDialog(this);
        serialPrintingDialog.setTitle(getString(R.string.dialog_serial_printing_title));
        serialPrintingDialog.setMessage("");
        serialPrintingDialog.setIndeterminate(false);
        serialPrintingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        serialPrintingDialog.setProgress(0);
        serialPrintingDialog.setCanceledOnTouchOutside(false);
        // Cancel only clears serialPrinting; the loop sees this at the next step and stops,
        // closing the dialog.
        serialPrintingDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                serialPrinting = false;
                return;
            }
        });
        serialPrintingDialog.show();
        serialPrintingDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setEnabled(true);
    }

    /**
     * Prints people from the local cache in name order: a list choice without loaded members first
     * fetches them and returns, to be called again by onGetPeopleAtList; otherwise the 1-based
     * inclusive range becomes an offset and limit, e.g. start 3, end 7 gives offset 2, limit 5,
     * and progress max 5.
     */
    private void doSerialPrinting(int start, int end) {

        // Check if the list has been loaded
        if( listID != -1 && listPeopleId.size() == 0){
            // Kept so onGetPeopleAtList can resume with the same range.
            listStart = start;
            listEnd = end;
            // Ask service to call people on list
            EventBus.getDefault().post(new PersonService.GetPeopleAtList(user, listID));
            return;
        }

        // Converts the first position to a 0-based offset; end stays as given, so end - start is
        // the count.
        start--;

        serialPrinting = true;
        initSerialPrintingDialog();
        serialPrintingDialog.setMax(end - start);
        serialPrintingDialog.setProgress(0);
        Dao<Person, Integer> personDao;
        // Query the locally cached people
        try {
            personDao = ContentHelper.getDbHelper(this).getPersonDao();
            if (listID == -1) {
                // ID -1 means all cached people; otherwise the query keeps only IDs in
                // listPeopleId.
                serialPrintingIt = personDao.queryBuilder().limit(end - start).offset(start).orderBy("name", true).iterator();
            }
            else {
                serialPrintingIt = personDao.queryBuilder().limit(end - start).offset(start).orderBy("name", true).where().in("personID", listPeopleId).iterator();
            }
        }
        catch (SQLException ex) {
        }

        // The first step starts here; after that each onPrintEnd calls serialPrintingLoopNext. A
        // failed query closes the dialog and ends the run.
        if (serialPrintingIt != null) {
            serialPrintingLoopNext();
        } else {
            if (serialPrintingDialog != null) {
                serialPrintingDialog.dismiss();
            }
            serialPrinting = false;
        }
    }

    /**
     * Keeps only members whose "enrolled" value is non-zero, then restarts doSerialPrinting with
     * the saved range; an empty result shows a toast and nothing prints.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetPeopleAtList(PersonService.PeopleAtListEvent ev) {

        if (ev.response.body() != null) {
            // Collect the enrolled people of the list
            for (JsonResponse response : ev.response.body()) {
                if (response.self.get("enrolled").getAsInt() != 0) {
                    listPeopleId.add(response.self.get("personID").getAsInt());
                }
            }
            // Check list emptyness
            if (listPeopleId.size() == 0){
                ToastHelper.make(R.string.toastListEmpty, this);
            } else {
                doSerialPrinting(listStart, listEnd);
            }
        } else {
            ToastHelper.make(R.string.toastNetworkError, this);
        }
    }

    /**
     * One step of the serial run: takes the next person, posts their print 2 seconds later and
     * moves progress on by one; when stopped or exhausted it clears the flag and closes the
     * dialog.
     */
    private void serialPrintingLoopNext() {
        if (serialPrinting && serialPrintingIt != null && serialPrintingIt.hasNext()) {
            Person person = serialPrintingIt.next();

            EventBusHelper.postDelayed( EventBus.getDefault(), new EventPrintPerson( person ), 2000 );
            serialPrintingDialog.setMessage(String.format(getString(R.string.dialog_serial_print_preparing), person.getName()));
            serialPrintingDialog.setProgress(serialPrintingDialog.getProgress() + 1);
        } else {
            serialPrinting = false;
            if (serialPrintingDialog != null) {
                serialPrintingDialog.dismiss();
            }
        }
    }

    /**
     * Open settings are closed first; otherwise the current fragment may consume back, and only an
     * unhandled back reaches the default behaviour.
     */
    @Override
    public void onBackPressed() {

        if (!showInputCode) {

            if (showMenuSettings) {
                clickShowMenuSettings();
            }
            else if( fragment == null || !fragment.onBackPressed() ) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Uses the application context so the request does not hold this activity.
     */
    private void loadPlaceholders() {
        EventBus.getDefault().post(new EventService.FindPlaceholdersEvent(
                getApplicationContext(),
                user.getTokenID(),
                event.getEventID()
        ));
    }

    /**
     * Builds the map from each item's "type" and "value"; a repeated type keeps the last value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaceholdersLoaded( EventService.PlaceholdersLoadedEvent ev ) {
        if( ev.response.body() != null ) {

            List<JsonResponse> list = ev.response.body();
            this.placeholders = new HashMap<>();

            for( JsonResponse json : list ) {
                JsonObject obj = json.self.getAsJsonObject();
                this.placeholders.put( obj.get( "type" ).getAsString(), obj.get( "value" ).getAsString() );
            }
        }
    }

    /**
     * Returns the placeholder value for a key, or the fallback while placeholders are not loaded
     * or lack the key; e.g. getTextForKey("x", "Name") before loading gives "Name".
     */
    public String getTextForKey( String key, String fallback ) {
        return this.placeholders != null && this.placeholders.containsKey( key ) ? this.placeholders.get( key ) : fallback;
    }

    /**
     * Each name is also the fragment tag used by loadFragment; the settings screen is opened by
     * checkCode under the tag "settings".
     */
    public enum Screen {
        ModeSelector,
        Camera,
        Registration,
        Form,
        Search,
        Preference,
        ConfirmData,

        Settings,
        RequestCode
    }

    /**
     * Marker event that runs connectPrinter on an EventBus async thread.
     */
    public static class EventConnectPrinter {}
    /**
     * Carries the person to the async print subscriber; used for single badges and delayed serial
     * prints.
     */
    public static class EventPrintPerson {
        public Person person;

        public EventPrintPerson( Person person ) {
            this.person = person;
        }
    }

    /**
     * Assigned in onCreate and again in onResume from ViewModelProviders.
     */
    private PrinterHelperModel printerHelperModel;

    /**
     * Returns null until onCreate has set up a helper.
     */
    public PrinterHelper getPrinterHelper() {
        return printerHelperModel.get();
    }

    /**
     * Holds the PrinterHelper for the activity's ViewModel scope, so the connection is kept
     * through configuration changes.
     */
    public static class PrinterHelperModel extends ViewModel {
        private PrinterHelper printerHelper;
        public PrinterHelper get() { return printerHelper; }
        public void set( PrinterHelper printerHelper ) {
            this.printerHelper = printerHelper;
        }
        public PrinterHelperModel() {}

        /**
         * The kiosk is left for good: its printer link ends with it, so a kiosk opened later is
         * the only one that pings and prints.
         */
        @Override
        protected void onCleared() {
            if( printerHelper != null ) {
                printerHelper.setOnStatusUpdate( null );
                printerHelper.close();
                EventBusHelper.unregister( EventBus.getDefault(), printerHelper );
            }
        }
    }

    /**
     * Base for the printer fragments: caches the hosting PrinterActivity at three lifecycle
     * points, so the fragments can only be hosted by this activity or the cast fails.
     */
    public abstract static class PrinterFragment extends Fragment implements BackPressedListener {
        protected PrinterActivity activity;

        @Override
        public void onCreate( @Nullable Bundle savedInstanceState ) {
            super.onCreate( savedInstanceState );

            activity = (PrinterActivity) getActivity();
        }

        @Nullable
        @Override
        public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {
            activity = (PrinterActivity) getActivity();
            return super.onCreateView( inflater, container, savedInstanceState );
        }

        @Override
        public void onViewCreated( @NonNull View view, @Nullable Bundle savedInstanceState ) {
            activity = (PrinterActivity) getActivity();
            super.onViewCreated( view, savedInstanceState );
        }
    }

    /**
     * Generic one-value callback; the package-private method means only classes in this package
     * can implement it.
     */
    public abstract static class Callback <T> {
        abstract void onCallback( T value );
    }

}
