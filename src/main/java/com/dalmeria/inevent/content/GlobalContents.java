/*
 * Keeps one shared session object per application context, holding the signed-in user and the
 * current event, lecture and person. The user and event are also stored as ids in
 * SharedPreferences and are looked up in the database on first read after a restart. Static
 * members keep the tool and placeholder JSON in the same preferences, and the ad and cropped file
 * in plain static fields. Alongside these sit Picasso loading, status bar, transition and keyboard
 * helpers. A session starts with setAuthenticatedUser and storeCurrentEventForSession, and signOut
 * removes both stored ids.
 */
package com.dalmeria.inevent.content;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.helper.ColorUtil;
import com.dalmeria.inevent.helper.InitialsDrawer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.sql.SQLException;

/**
 * The session: the signed-in user, the current event (kept for the session across restarts), the
 * current lecture and person, the loaded tool and placeholders, and small UI helpers.
 */
public class GlobalContents {
    /**
     * Every session value lives in this one private preferences file, so renaming it or any key
     * below makes earlier stored values unreachable.
     */
    private static final String PREFERENCES = "session";
    private static final String KEY_USER_ID = "authenticatedPersonID";
    private static final String KEY_EVENT_ID = "sessionEventID";
    private static final String KEY_TOOL = "tool";
    private static final String KEY_PLACEHOLDER = "placeholder";

    /**
     * Replaced whenever a call brings a different application context. The cached user and event
     * then reload lazily from preferences, while the current lecture and person start out null.
     */
    private static GlobalContents instance;

    /**
     * The ad AdvertisementService found for the current event, and its image.
     */
    public static Advertisement adToShowModel;
    public static Bitmap adToShow;

    /**
     * Static, so it outlives any replacement of the instance.
     */
    private static File croppedImageFile;

    private final Context context;
    private Person authenticatedUser;
    private Event currentEvent;
    private Lecture currentLecture;
    private Person currentPerson;

    private GlobalContents(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. Only the application
     * context is ever stored, so the singleton holds no activity.
     */
    public static synchronized GlobalContents getGlobalContents(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new GlobalContents(application);
        }
        return instance;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A stored -1 means nobody is signed in; otherwise the person is read once from the database
     * and cached. A failed query or a missing row leaves the field null, so the next call tries
     * again.
     */
    public Person getAuthenticatedUser() {
        if (authenticatedUser == null) {
            int personID = preferences(context).getInt(KEY_USER_ID, -1);
            if (personID != -1) {
                try {
                    authenticatedUser = ContentHelper.getDbHelper(context).getPersonDao().queryForId(personID);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return authenticatedUser;
    }

    /**
     * Makes the person the signed-in user; the person must be saved in the database.
     */
    public void setAuthenticatedUser(Person person) {
        // The person must be non-null because its id is read here. The field is set before the
        // asynchronous apply(), so reads in this process see the new user at once.
        authenticatedUser = person;
        preferences(context).edit().putInt(KEY_USER_ID, person.getPersonID()).apply();
    }

    public Event getCurrentEvent() {
        if (currentEvent == null) {
            int eventID = preferences(context).getInt(KEY_EVENT_ID, -1);
            if (eventID != -1) {
                try {
                    currentEvent = ContentHelper.getDbHelper(context).getEventDao().queryForId(eventID);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return currentEvent;
    }

    /**
     * Changes only the in-memory event. Without storeCurrentEventForSession, a restart reopens the
     * previously stored event, or none.
     */
    public void setCurrentEvent(Event event) {
        currentEvent = event;
    }

    /**
     * Keeps the current event for the session, so a restart opens it again.
     */
    public void storeCurrentEventForSession() {
        // The row is saved before its id is stored, so getCurrentEvent after a restart finds a row
        // for that id.
        if (currentEvent != null) {
            currentEvent.saveToBD(context);
            preferences(context).edit().putInt(KEY_EVENT_ID, currentEvent.getEventID()).apply();
        }
    }

    /**
     * Also clears the current lecture, which belongs to the event being left.
     */
    public void destroyCurrentEventForSession() {
        currentEvent = null;
        currentLecture = null;
        preferences(context).edit().remove(KEY_EVENT_ID).apply();
    }

    public Lecture getCurrentLecture() {
        return currentLecture;
    }

    public void setCurrentLecture(Lecture lecture) {
        currentLecture = lecture;
    }

    public Person getCurrentPerson() {
        return currentPerson;
    }

    public void setCurrentPerson(Person person) {
        currentPerson = person;
    }

    /**
     * Forgets the signed-in user and the session's event.
     */
    public static void signOut(Context context) {
        // Clears the same instance the screens use. The tool and placeholder keys stay in
        // preferences.
        GlobalContents globalContents = getGlobalContents(context);
        globalContents.authenticatedUser = null;
        globalContents.currentPerson = null;
        globalContents.destroyCurrentEventForSession();
        preferences(context).edit().remove(KEY_USER_ID).apply();
    }

    /**
     * The last tool loaded (the event's, or the company's); never null.
     */
    public static Tool getTool(Context context) {
        // A missing key and JSON that fails to parse both fall back to an empty Tool.
        String json = preferences(context).getString(KEY_TOOL, null);
        if (json != null) {
            try {
                return new Tool(new JsonParser().parse(json).getAsJsonObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new Tool();
    }

    public static void setTool(JsonObject tool, Context context) {
        preferences(context).edit().putString(KEY_TOOL, tool.toString()).apply();
    }

    /**
     * The last placeholders loaded; never null.
     */
    public static Placeholder getPlaceholder(Context context) {
        String json = preferences(context).getString(KEY_PLACEHOLDER, null);
        // An absent key gives an empty Placeholder; stored text is passed to the Placeholder
        // constructor as it is.
        return json != null ? new Placeholder(json) : new Placeholder();
    }

    public static void setPlaceholder(Placeholder placeholder, Context context) {
        preferences(context).edit().putString(KEY_PLACEHOLDER, placeholder.getJson()).apply();
    }

    public RequestCreator getImageLoader(String url) {
        return Picasso.with(context).load(url);
    }

    public void getImageLoader(String url, ImageView imageView, int placeholderRes) {
        // A null or empty url shows the resource with no request. Otherwise the same resource is
        // shown while loading and on failure.
        if (url == null || url.equals("")) {
            imageView.setImageResource(placeholderRes);
        } else {
            Picasso.with(context).load(url).placeholder(placeholderRes).error(placeholderRes).into(imageView);
        }
    }

    /**
     * Loads a person's picture, or draws the person's initials when there is none.
     */
    public void getImageLoader(String url, ImageView imageView, String name) {
        // The initials bitmap is drawn even when a url is given, because it serves as both
        // placeholder and error image. A null name yields empty initials.
        Bitmap initials = InitialsDrawer.draw(context, initialsOf(name));
        if (url == null || url.equals("")) {
            imageView.setImageBitmap(initials);
        } else {
            BitmapDrawable fallback = new BitmapDrawable(context.getResources(), initials);
            Picasso.with(context).load(url).placeholder(fallback).error(fallback).into(imageView);
        }
    }

    public void getImageLoader(String url, ImageView imageView) {
        // With no url the view is not touched, so it keeps whatever it showed before.
        if (url != null && !url.equals("")) {
            Picasso.with(context).load(url).into(imageView);
        }
    }

    /**
     * Loads the picture with its corners rounded by the given radius in pixels.
     */
    public void getImageLoader(String url, ImageView imageView, final float radius) {
        if (url == null || url.equals("")) {
            return;
        }
        Picasso.with(context).load(url).transform(new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                // Paints the source through a clamped shader into a rounded rectangle on a new
                // bitmap of the same size, so the corners stay transparent. The input is recycled
                // because Picasso expects that of a transformation that returns a new bitmap.
                Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                new Canvas(output).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
                source.recycle();
                return output;
            }

            @Override
            public String key() {
                // Picasso caches by this key, so each radius gets its own cached result; for
                // example, 8f gives "rounded8.0".
                return "rounded" + radius;
            }
        }).into(imageView);
    }

    /**
     * Reuses Person.getInitials through a throwaway Person. null becomes "" first because
     * getInitials trims the name.
     */
    private static String initialsOf(String name) {
        Person person = new Person();
        person.setName(name == null ? "" : name);
        return person.getInitials();
    }

    public int dipToPixels(float dip) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 10 dip at
        // density 1.5 is 15.0 + 0.5 = 15.5, giving 15, and 3 dip at 1.5 is 4.5 + 0.5 = 5.0, giving
        // 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static File getCroppedImageFile() {
        return croppedImageFile;
    }

    public static void setCroppedImageFile(File file) {
        croppedImageFile = file;
    }

    public static void setStatusBarColor(Activity activity, int color) {
        // Window.setStatusBarColor exists from API 21, so on older versions nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
    }

    public static void setStatusBarColor(Activity activity) {
        setStatusBarColor(activity, ColorUtil.calculatePrimaryDark(ContextCompat.getColor(activity, R.color.actionBarBackground)));
    }

    public static void setSwipeRefreshColors(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeResources(R.color.actionBarBackground, R.color.tabStripColor);
    }

    public static void slideTransitionBegin(Activity activity) {
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    public static void slideTransitionFinish(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void dismissKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs a window token, which only a focused view supplies; with nothing focused
        // the call does nothing.
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
