package com.dalmeria.inevent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.stub.ApiServer;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app against the API stand-in: the stand-in runs for the test class, its records are the
 * seed's again for each test, and the app (InEvent) is created anew for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Shared by every test of the class. Tests that stop the server assign a new one here on the
     * same port.
     */
    protected static ApiServer api;

    @BeforeClass
    public static void startApi() throws Exception {
        // Port 0 takes any free port, and baseUrl reports the port chosen.
        api = new ApiServer().start(0);
        // Set before the first test's app is created, so the app's requests go to this server.
        System.setProperty(NetworkHelper.API_URL_PROPERTY, api.baseUrl());
        // Clears the bus and DAO left by an earlier test class, which may not extend this one.
        forgetProcessState();
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
    }

    /** Every event posted on the app's bus during the test, in order. */
    protected static final List<Object> posted = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void resetApi() throws Exception {
        // Each test starts from the seed records again. Edits a test makes through record() do not
        // carry over.
        api.reset();
        posted.clear();
        // This registers on the fresh bus, because the previous test's bus was dropped in
        // forgetBus.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onAnyEvent(Object event) {
        posted.add(event);
    }

    /**
     * Waits until an event of the type has been posted on the bus, and returns the first one.
     */
    protected static <T> T awaitEvent(Class<T> type) throws Exception {
        // This returns the first event of the type ever posted in the test. To wait for a newer
        // one, clear posted or remove the old ones first.
        waitFor(() -> find(type) != null);
        return find(type);
    }

    private static <T> T find(Class<T> type) {
        // Iterating a synchronized list needs its lock held by hand.
        synchronized (posted) {
            for (Object event : posted) {
                if (type.isInstance(event)) {
                    return type.cast(event);
                }
            }
        }
        return null;
    }

    /**
     * The bus and UpdateManager's cached DAO are the process's; each test's InEvent starts with a
     * new bus and database, also after a test class that does not extend this one.
     */
    @After
    public void forgetBus() throws Exception {
        forgetProcessState();
    }

    private static void forgetProcessState() throws Exception {
        // These private static fields are reached by name, so renaming either one fails every test
        // with NoSuchFieldException.
        Field instance = EventBus.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        // With the default instance null, the next EventBus.getDefault() builds a new bus with no
        // subscribers.
        instance.set(null, null);
        Field dao = UpdateManager.class.getDeclaredField("updateManagerDao");
        dao.setAccessible(true);
        dao.set(null, null);
    }

    protected static InEvent app() {
        return (InEvent) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds (network replies and bus posts arrive there).
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // A condition that never holds fails the test after 20 seconds instead of hanging it.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            // the main thread's clock moves on too, so delayed posts come due
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            // Gives background threads, such as network calls, time to run between looper steps.
            Thread.sleep(5);
        }
        // Runs whatever the condition's last step left queued, so callers see a settled main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs the stand-in's person in, as a successful sign-in stores them.
     */
    protected static Person signIn(int personID) {
        // The Person is built from the server's live record, so edits to that record made
        // beforehand show here.
        Person person = new Person(record("persons", "personID", personID));
        person.saveToBD(app());
        GlobalContents.getGlobalContents(app()).setAuthenticatedUser(person);
        return person;
    }

    /**
     * Makes the stand-in's event the current one, as choosing it in the event list does, and
     * reloads the signed-in user as the event sees them (their roles there).
     */
    protected static Event enterEvent(int eventID) throws Exception {
        // A copy, so the added admin field never changes the record the server serves.
        JsonObject record = record("events", "eventID", eventID).deepCopy();
        // Admin is "1" only when the user's enrollment has admin exactly "1". A missing user,
        // enrollment or flag gives "0".
        record.addProperty("admin", "1".equals(enrollmentFlag(eventID, "admin")) ? "1" : "0");
        Event event = new Event(record);
        GlobalContents globalContents = GlobalContents.getGlobalContents(app());
        globalContents.setCurrentEvent(event);
        globalContents.storeCurrentEventForSession();
        Person user = globalContents.getAuthenticatedUser();
        if (user != null) {
            // Old person events are dropped, so the wait below sees the reply to this refresh.
            posted.removeIf(e -> e instanceof com.dalmeria.inevent.service.PersonService.PersonEvent);
            EventBus.getDefault().post(new com.dalmeria.inevent.service.PersonService.RefreshAuthenticatedEventPersonEvent(user, event, app()));
            awaitEvent(com.dalmeria.inevent.service.PersonService.PersonEvent.class);
        }
        return event;
    }

    /**
     * Loads the event's tool, as EventActivity does when the event opens.
     */
    protected static void loadEventTool(int eventID) throws Exception {
        EventBus.getDefault().post(new com.dalmeria.inevent.service.CompanyService.LoadToolEvent(app(), eventID));
        // String.valueOf turns a missing preference into "null", so the check is false rather than
        // throwing until the tool is stored.
        waitFor(() -> String.valueOf(app().getSharedPreferences("session", 0).getString("tool", null)).contains("\"eventID\":" + eventID));
    }

    private static String enrollmentFlag(int eventID, String flag) {
        Person user = GlobalContents.getGlobalContents(app()).getAuthenticatedUser();
        for (com.google.gson.JsonElement element : api.records("enrollments")) {
            JsonObject enrollment = element.getAsJsonObject();
            // The first enrollment of the user in the event decides the result.
            if (user != null && enrollment.get("eventID").getAsInt() == eventID && enrollment.get("personID").getAsInt() == user.getPersonID()) {
                return enrollment.has(flag) ? enrollment.get(flag).getAsString() : "";
            }
        }
        return "";
    }

    /**
     * Returns the live record, not a copy, so changing it changes what the server answers. Records
     * without the id field are skipped.
     */
    protected static JsonObject record(String collection, String idField, int id) {
        for (com.google.gson.JsonElement element : api.records(collection)) {
            if (element.getAsJsonObject().has(idField) && element.getAsJsonObject().get(idField).getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        throw new AssertionError("no " + collection + " " + id);
    }

    /**
     * Lays the list out (there is no screen to do it) and returns the row at the position.
     */
    protected static android.view.View row(android.support.v7.widget.RecyclerView list, int position) {
        // Exact 1000 × 5000 px. A position whose row falls beyond 5000 px has no holder, and
        // itemView then throws NullPointerException.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(5000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static <T> T find(Activity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    protected static <T> T find(android.view.View view, Class<T> type) {
        // Depth first, with the view itself checked before its children. The first match in child
        // order wins.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list of the popup menu last shown. */
    private static android.widget.ListView popupMenu() {
        return find(shadowOf(app()).getLatestPopupWindow().getContentView(), android.widget.ListView.class);
    }

    private static int popupPosition(int itemId) {
        android.widget.ListAdapter items = popupMenu().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((android.view.MenuItem) items.getItem(i)).getItemId() == itemId) {
                return i;
            }
        }
        // -1 when the last popup does not offer the item.
        return -1;
    }

    /** Whether the popup menu last shown offers the item. */
    protected static boolean popupShows(int itemId) {
        return popupPosition(itemId) >= 0;
    }

    protected static void clickPopupItem(int itemId) {
        shadowOf(popupMenu()).performItemClick(popupPosition(itemId));
    }

    /** The text of the snackbar on the screen, or null. */
    protected static String snackbarText(Activity activity) {
        android.view.View bar = find(activity, android.support.design.widget.Snackbar.SnackbarLayout.class);
        // Null when no snackbar is on the screen.
        return bar == null ? null : text(bar, android.support.design.R.id.snackbar_text);
    }

    protected static String text(android.view.View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    protected static ContentHelper content() {
        return ContentHelper.getContentHelper(app());
    }
}
