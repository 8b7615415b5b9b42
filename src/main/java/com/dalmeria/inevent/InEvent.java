/*
 * Bootstraps the application: it sets up crash reporting before anything else runs, then creates
 * the event-bus services, registers them and the application itself as subscribers, and schedules
 * the offline upload alarm. After that the application acts as a bus subscriber for three app-wide
 * requests. One forces a sign-out, one closes the current event session, and one shares text or an
 * image. The image share is guarded by the `lock` flag across a permission check and a background
 * task, and the background task clears the flag when it finishes.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.offlinesync.UploadIntentHelper;
import com.dalmeria.inevent.service.AdvertisementService;
import com.dalmeria.inevent.service.ApplicationSubscribers;
import com.dalmeria.inevent.service.ChatService;
import com.dalmeria.inevent.service.CheckInOutService;
import com.dalmeria.inevent.service.CommentService;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventBeaconService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.FeedService;
import com.dalmeria.inevent.service.FeedbackService;
import com.dalmeria.inevent.service.FileService;
import com.dalmeria.inevent.service.GamingService;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.LinkService;
import com.dalmeria.inevent.service.LinkedInService;
import com.dalmeria.inevent.service.LodgingService;
import com.dalmeria.inevent.service.MaterialsService;
import com.dalmeria.inevent.service.NotificationService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.PhotoService;
import com.dalmeria.inevent.service.QuestionService;
import com.dalmeria.inevent.service.QuizService;
import com.dalmeria.inevent.service.SignInService;
import com.dalmeria.inevent.service.SpeakerService;
import com.dalmeria.inevent.service.SponsorService;
import com.dalmeria.inevent.service.TrackingService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The application object outlives every activity, so bus handlers registered on it keep working
 * whichever screen is open.
 */
public class InEvent extends MultiDexApplication {
    /**
     * Created in onCreate and kept so the scheduled upload has a live owner for the application's
     * lifetime.
     */
    private UploadIntentHelper uploadIntentHelper;

    // Object with all the Eventbus subscribers

    private FileService fileService;
    /**
     * Public, unlike most of its neighbours, so other code can reach this service through the
     * application instance.
     */
    public EventService eventService;
    private PersonService personService;
    private TrackingService trackingService;
    public CompanyService companyService;
    private FeedService feedService;
    private SpeakerService speakerService;
    private LectureService lectureService;
    private NotificationService notificationService;
    private AdvertisementService advertisementService;
    private QuizService quizService;
    private LinkService linkService;
    private SponsorService sponsorService;
    private SignInService signInService;
    private CheckInOutService checkInOutService;
    private ApplicationSubscribers applicationSubscribers;
    private LodgingService lodgingService;
    private FeedbackService feedbackService;
    private EventBeaconService eventBeaconService;
    private LinkedInService linkedInService;
    private GamingService gamingService;
    private PhotoService photoService;
    private ChatService chatService;
    private CommentService commentService;
    private MaterialsService materialsService;
    private QuestionService questionService;

    // Set while an image share is in progress
    private boolean lock = false;

    // Some events to communicate with MainActivity

    public static class InEventerNotEnrolled {
    }

    /**
     * Posted to leave the current event, and handled by onExitEvent.
     */
    public static class OnExitEvent {
    }

    /**
     * Posted when access is no longer authorized, and handled by onUnauthorizedAccess.
     */
    public static class UnauthorizedEvent {
    }

    public static final boolean release = true;

    /**
     * Builds a label such as "Android <name>, <model>", where the name is read by reflection from
     * the public fields of Build.VERSION_CODES.
     */
    public static String getDeviceModel() {
        String model = "Android ";
        try {
            Field[] fields = Build.VERSION_CODES.class.getFields();
            // Takes the field at position SDK_INT + 1 and uses its name; if the lookup throws (for
            // example an index past the array), only the "Android " prefix is kept.
            model += fields[Build.VERSION.SDK_INT + 1].getName();
        } catch (Exception ex) {
            // I give up, sorry
        }
        // Runs even when the reflection fails, so the result always ends with ", " and the device
        // model.
        model += ", " + Build.MODEL;

        return model;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context must be attached before the crash reporter is configured with this
        // application as its context.
        super.attachBaseContext(base);


        /* The following line triggers the initialization of ACRA */
        try {
            // Started here rather than in onCreate so that crashes during onCreate and service
            // setup are also reported, as JSON built from BuildConfig values.
            final CoreConfigurationBuilder coreConfigurationBuilder = new CoreConfigurationBuilder(this)
                    .setBuildConfigClass(BuildConfig.class)
                    .setReportFormat(StringFormat.JSON);

            // Reports are sent by HTTP POST to the configured URI; any exception during setup is
            // swallowed, so the app still starts, just without crash reporting.
            final HttpSenderConfigurationBuilder httpSenderConfigurationBuilder = coreConfigurationBuilder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class);
            httpSenderConfigurationBuilder.setUri("https://reports.example/api/?action=error.create&tokenID=YOUR_TOKEN_ID")
                    .setHttpMethod(HttpSender.Method.POST)
                    .setEnabled(true);

            ACRA.init(this, coreConfigurationBuilder);
        } catch (Exception ignore) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Inicializa
        System.setProperty("com.j256.ormlite.logger.level", "ERROR");
        // Lowers ORMLite and its DAO and table helpers to error-only logging before any database
        // code runs.
        System.setProperty("log.tag.ORMLite", "ERROR");
        System.setProperty("log.tag.DaoManager", "ERROR");
        System.setProperty("log.tag.TableUtils", "ERROR");
        System.setProperty("com.j256.ormlite.logger.file", "log.out");

        //Define the Eventbus for the InEvent Class
        EventBus mBus = EventBus.getDefault();

        //Define each of the observers
        instantiateServices(mBus);

        //Register the topics for each service
        mBus.register(trackingService);
        // Every service must already exist (see instantiateServices); registering a null object
        // would throw. EventBus also rejects any object that has no @Subscribe methods.
        mBus.register(eventService);
        mBus.register(lectureService);
        mBus.register(personService);
        mBus.register(companyService);
        mBus.register(feedService);
        mBus.register(fileService);
        mBus.register(speakerService);
        mBus.register(notificationService);
        mBus.register(advertisementService);
        mBus.register(quizService);
        mBus.register(linkService);
        mBus.register(sponsorService);
        mBus.register(signInService);
        mBus.register(checkInOutService);
        mBus.register(lodgingService);
        mBus.register(feedbackService);
        mBus.register(eventBeaconService);
        mBus.register(linkedInService);
        mBus.register(gamingService);
        mBus.register(photoService);
        mBus.register(chatService);
        mBus.register(commentService);
        mBus.register(materialsService);
        mBus.register(questionService);
        // Registers the application itself, so the three @Subscribe handlers below receive their
        // events.
        mBus.register(this);

        //Register generic InEvent subscribers
        applicationSubscribers = new ApplicationSubscribers(this);

        AlarmManager alarmManager = (AlarmManager) getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        // Takes the application context and the alarm service, and schedules the periodic upload
        // once per process start.
        uploadIntentHelper = new UploadIntentHelper(alarmManager, getApplicationContext());
        uploadIntentHelper.schedulleUpload();

    }

    /**
     * Creates one instance of each service; onCreate needs these before it can register them. Most
     * services take the bus and the application, while the tracking and LinkedIn services each get
     * only one of the two.
     */
    public void instantiateServices(EventBus mBus) {
        trackingService = new TrackingService(this);
        eventService = new EventService(mBus, this);
        lectureService = new LectureService(mBus, this);
        personService = new PersonService(mBus, this);
        companyService = new CompanyService(mBus, this);
        feedService = new FeedService(mBus, this);
        fileService = new FileService(mBus, this);
        speakerService = new SpeakerService(mBus, this);
        notificationService = new NotificationService(mBus, this);
        advertisementService = new AdvertisementService(mBus, this);
        quizService = new QuizService(mBus, this);
        linkService = new LinkService(mBus, this);
        sponsorService = new SponsorService(mBus, this);
        signInService = new SignInService(mBus, this);
        checkInOutService = new CheckInOutService(mBus, this);
        lodgingService = new LodgingService(mBus, this);
        feedbackService = new FeedbackService(mBus, this);
        linkedInService = new LinkedInService(mBus);
        eventBeaconService = new EventBeaconService(mBus, this);
        gamingService = new GamingService(mBus, this);
        photoService = new PhotoService(mBus, this);
        chatService = new ChatService(mBus, this);
        commentService = new CommentService(mBus, this);
        materialsService = new MaterialsService(mBus, this);
        questionService = new QuestionService(mBus,this);
    }

    /**
     * Runs on the main thread because it starts an activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnauthorizedAccess(UnauthorizedEvent event) {
        // A failure to sign out is ignored, so the user is still sent back to the start screen.
        try {
            GlobalContents.signOut(this);
        } catch (Exception ignore) {
        }

        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
        // discards the existing back stack so no signed-in screen stays reachable.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExitEvent(OnExitEvent event) {
        ToastHelper.make(R.string.event_access_closed, this);

        // Drops the current event from the session before the restart, so MainActivity opens with
        // no event selected.
        try {
            GlobalContents.getGlobalContents(this).destroyCurrentEventForSession();
        } catch (Exception ignore) {
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Carries a share request. If picture is null, text is shared as plain text; otherwise the
     * image is loaded from picture. activity must be non-null and is used to start the chooser.
     */
    public static class ShareIntentEvent {
        public String text = null;
        public String picture = null;
        public Activity activity = null;

        public ShareIntentEvent(String text, String picture, Activity activity) {
            this.text = text;
            this.picture = picture;
            this.activity = activity;
        }
    }

    /**
     * Loads the bitmap off the main thread, writes it to a fixed file on external storage and
     * attaches that file's URI. The chooser is then opened on the main thread.
     */
    private void doShareWithImage(final ShareIntentEvent event) {
        new AsyncTask<String, String, String>() {
            private Intent intent;

            @Override
            protected String doInBackground(String... strings) {
                Bitmap icon;
                try {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");

                    GlobalContents globalContents = GlobalContents.getGlobalContents(event.activity);
                    // get() on the loader blocks until the image is available, which is acceptable
                    // only because this runs in doInBackground.
                    icon = globalContents.getImageLoader(event.picture).get();

                    // A null bitmap clears the intent, which tells onPostExecute to show no
                    // chooser.
                    if (icon == null) {
                        intent = null;
                        return null;
                    }

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 has no effect; the bytes are
                    // buffered in memory and then written in one go.
                    icon.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                    // Every share overwrites the same file name, so only one image share should
                    // run at a time; the lock enforces this.
                    File f = new File(Environment.getExternalStorageDirectory() + File.separator + "temporary_file.png");
                    f.createNewFile();
                    FileOutputStream fo = new FileOutputStream(f);
                    fo.write(bytes.toByteArray());
                    fo.close();

                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // Runs after the try block as well, so after an IOException the intent still
                // points at whatever file is at that path.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + "temporary_file.png")));

                return null;
            }

            @Override
            protected void onPostExecute(String string) {
                super.onPostExecute(string);

                // Cleared on every completion path, including a null bitmap, so later share
                // requests are accepted again.
                lock = false;

                try {
                    // A null intent means the image could not be loaded, so nothing is shown.
                    if(intent != null)
                        event.activity.startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
                }
                catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
        }.execute();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareIntent(final ShareIntentEvent event) {

        // A share that arrives while an image share is still pending is dropped, not queued.
        if(this.lock)
            return;

        if(event.activity == null)
            return;

        // A non-null picture selects the image path; a null one selects the plain-text path below.
        if (event.picture != null) {
            // Activities that do not implement ActionPermission cannot run the permission flow, so
            // for them an image share does nothing and the lock stays unset.
            if (event.activity instanceof ActionPermission) {
                this.lock = true;

                PermissionsManager permissionManager = ((ActionPermission)event.activity).getPermissionManager();
                // 8 is the callback slot for this share flow. The manager forgets the callbacks
                // once it has handed them a result, so each share registers its own, capturing
                // its event.
                PermissionCallbacks callbacks = permissionManager.getPermissionCallbacks(8);

                // Storage access is requested because the image is written to, and read back from,
                // external storage.
                String [] perms = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                };


                // Registers only when slot 8 is empty; if callbacks are already in the slot, those
                // callbacks and their captured event are used.
                if(callbacks == null) {
                    permissionManager.registerPermissionCallbacks(8, new PermissionCallbacks() {
                        @Override
                        public void onPermissionsAlreadyGranted(int callbackReference, List<String> perms) {
                            doShareWithImage(event);
                        }

                        @Override
                        public void onPermissionsGranted(int callbackReference, List<String> perms) {
                            doShareWithImage(event);
                        }

                        @Override
                        public void onPermissionsDenied(int callbackReference, List<String> perms) {
                            // Releases the lock on denial; otherwise every later share would be
                            // ignored.
                            lock = false;
                            ToastHelper.make(R.string.access_storage_permission_denied, event.activity);
                        }
                    });
                }

                // Triggers one of the three callbacks: already granted, granted or denied.
                permissionManager.doCheckForPermissions(event.activity, 8, R.string.access_storage_rationale, perms);
            }

        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            // Checks that at least one app can handle ACTION_SEND with image/jpeg; if none can,
            // the text is not shared.
            List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

            if (!resInfo.isEmpty()) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The intent sent is plain text, built fresh, with NEW_TASK and the event's text.
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, event.text);

                event.activity.startActivity(shareIntent);
            }
        }
    }
}
