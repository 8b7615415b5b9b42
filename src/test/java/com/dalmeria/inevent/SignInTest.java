/*
 * Robolectric tests that drive MainActivity through sign-in, sign-up, two-factor and password
 * recovery, and read the results from the stored authenticated user, the views, toasts and the
 * next started activity. start() builds the activity, keeps its controller in a field, and waits
 * until the sign-in form is attached and the API has received placeholder.find. signInWith() then
 * fills that form and waits for one of its outcomes. HeldReplies sits on the default EventBus
 * ahead of the app's subscribers and captures the company's tool and texts replies, so two tests
 * can turn or leave the screen before releasing those replies in order.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.ForgotPasswordFormFragment;
import com.dalmeria.inevent.fragment.SignInFormFragment;
import com.dalmeria.inevent.fragment.SignInTwoFactorSelectFormFragment;
import com.dalmeria.inevent.fragment.SignUpFormFragment;
import com.dalmeria.inevent.service.CompanyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestCase {

    /**
     * Set by start() and used later to pause and resume that same activity, as the wrong-password
     * test does.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // Waiting for both the form fragment and the placeholder.find request means each test
        // begins with the form attached and the company's texts already requested.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(SignInFormFragment.TAG) != null
                && api.actionsReceived().contains("placeholder.find"));
        return activity;
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Sends a raw touch down and then up at the view's origin with zero times, because
     * performClick calls click listeners directly and never passes through touch handling.
     */
    private static void tapUp(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Types both fields into the split-fragment form and taps Next.
     */
    private Intent signInWith(MainActivity activity, String username, String password) throws Exception {
        View form = activity.findViewById(R.id.layoutSplitFragment);
        type(form, R.id.editUsername, username);
        type(form, R.id.editPassword, password);
        form.findViewById(R.id.buttonNext).performClick();
        // Returns once any outcome is visible: the activity finishing to restart, a user stored,
        // an error on the password field, or the two-factor channel form attached.
        waitFor(() -> activity.isFinishing() || GlobalContents.getGlobalContents(app()).getAuthenticatedUser() != null
                || ((EditText) form.findViewById(R.id.editPassword)).getError() != null
                || activity.getSupportFragmentManager().findFragmentByTag(SignInTwoFactorSelectFormFragment.TAG) != null);
        // The intent Robolectric recorded for the next started activity, or null when none was
        // started; a good sign-in yields the MainActivity restart.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Holds the company's tool and texts back from the app until released. */
    public static class HeldReplies {
        /**
         * Replies in the order they arrived; release() posts them again in that same order.
         */
        final List<Object> held = Collections.synchronizedList(new ArrayList<>());
        /**
         * Volatile so that the change made by release() is seen by hold() on whichever thread
         * delivers the next event.
         */
        volatile boolean holding = true;

        /**
         * Priority 1 runs this subscriber ahead of default-priority ones, and cancelling delivery
         * from here keeps the app's handlers from seeing the reply.
         */
        @Subscribe(priority = 1)
        public void onTool(CompanyService.ToolLoadedEvent reply) {
            hold(reply);
        }

        @Subscribe(priority = 1)
        public void onTexts(CompanyService.PlaceholdersLoadedEvent reply) {
            hold(reply);
        }

        /**
         * EventBus allows cancelEventDelivery only from a subscriber running in the posting thread
         * while the event is being delivered, which is the default thread mode used here.
         */
        private void hold(Object reply) {
            if (holding) {
                held.add(reply);
                EventBus.getDefault().cancelEventDelivery(reply);
            }
        }

        /**
         * holding is cleared before anything is posted, so hold() lets the re-posted replies
         * through to the app instead of capturing them again.
         */
        void release() {
            holding = false;
            for (Object reply : held) {
                EventBus.getDefault().post(reply);
            }
        }
    }

    /**
     * Registered only by startWithRepliesHeld(); tests that call start() let the replies flow
     * normally.
     */
    private final HeldReplies replies = new HeldReplies();

    /** MainActivity started, and the company's tool and texts on their way to it, held back. */
    private ActivityController<MainActivity> startWithRepliesHeld() throws Exception {
        // Registration has to come before setup(), because a reply posted before registration
        // could not be captured.
        EventBus.getDefault().register(replies);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Two captured replies are taken as the tool and the texts, one of each.
        waitFor(() -> replies.held.size() == 2);
        return controller;
    }

    /**
     * The form counts as shown once its fragment is attached under its tag.
     */
    private static boolean hasForm(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(SignInFormFragment.TAG) != null;
    }

    @Test
    public void aFreshInstallStartsOnTheSignInFormWithTheCompanysTextsAndSignUp() throws Exception {
        // the screen is turned while the company's tool and texts load
        MainActivity activity = startWithRepliesHeld().recreate().get();
        // The replies are released only after recreate(), so the texts arrive once the recreated
        // activity exists, and the form must still appear in it.
        replies.release();
        waitFor(() -> hasForm(activity));

        assertTrue(app().getPackageName().equals("com.dalmeria.inevent"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSplitFragment).getVisibility());
        assertEquals("Email", ((EditText) activity.findViewById(R.id.editUsername)).getHint().toString());
        assertEquals("Password", ((EditText) activity.findViewById(R.id.editPassword)).getHint().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSignUp).getVisibility());
    }

    @Test
    public void textsThatArriveWhileTheAppIsLeftShowTheFormWhenItComesBack() throws Exception {
        // Home while the company's tool and texts load
        ActivityController<MainActivity> controller = startWithRepliesHeld();
        // The activity is stopped and its state saved before any reply arrives, as happens when
        // Home is pressed.
        controller.pause().stop().saveInstanceState(new android.os.Bundle());
        replies.release();
        // Runs all pending main-thread work, so any handling of the released replies has finished
        // before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // While the activity is stopped, the form must not be attached yet.
        assertFalse(hasForm(controller.get()));

        // Bringing the activity back through restart up to postResume is what has to attach the
        // form.
        MainActivity activity = controller.restart().start().resume().postResume().get();
        waitFor(() -> hasForm(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSignUp).getVisibility());
    }

    @Test
    public void aGoodSignInStoresTheUserAndListsTheirEvents() throws Exception {
        MainActivity activity = start();

        // Credentials the test expects the API to accept for person 2.
        Intent restart = signInWith(activity, "bruno@example.com", "secret2");

        Person user = GlobalContents.getGlobalContents(app()).getAuthenticatedUser();
        assertEquals(2, user.getPersonID());
        assertEquals("tok-bruno", user.getTokenID());
        // A good sign-in restarts MainActivity rather than switching fragments in place.
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The test also waits for the device-bind request that follows sign-in.
        waitFor(() -> api.actionsReceived().contains("person.device.bind"));

        // The restart intent is replayed in a new activity, which lists the signed-in user's
        // events.
        final MainActivity events = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        final RecyclerView list = events.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(2, list.getAdapter().getItemCount());
        // Measuring with 0 (an unspecified spec) and then laying out at a fixed 1000 by 2000 makes
        // the RecyclerView create and bind its rows; without this, text() would find no event
        // name.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("Dalmeria Summit", text(events, R.id.textEventName));
    }

    @Test
    public void aWrongPasswordIsShownOnThePasswordAndOffersToVerifyTheAccount() throws Exception {
        MainActivity activity = start();

        // a sign-in left before its answer gives the form back
        View form = activity.findViewById(R.id.layoutSplitFragment);
        type(form, R.id.editUsername, "bruno@example.com");
        type(form, R.id.editPassword, "wrong");
        form.findViewById(R.id.buttonNext).performClick();
        // The latest dialog is taken to be the sign-in progress dialog.
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Pausing and resuming before any answer has to dismiss the progress and give the form
        // back, so the same activity can be signed in again below.
        controller.pause().resume();
        assertFalse(progress.isShowing());

        // This second attempt runs all the way to its answer.
        signInWith(activity, "bruno@example.com", "wrong");

        EditText password = activity.findViewById(R.id.editPassword);
        assertEquals(activity.getString(R.string.passwordIncorrect), password.getError().toString());
        assertNull(GlobalContents.getGlobalContents(app()).getAuthenticatedUser());

        // the snackbar's action verifies the account, then opens the recovery form for it
        android.support.design.widget.Snackbar.SnackbarLayout bar = find(activity, android.support.design.widget.Snackbar.SnackbarLayout.class);
        // snackbar_action is the support library's id for the snackbar's action button.
        bar.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(ForgotPasswordFormFragment.TAG) != null);
        // The recovery form opens with the username already filled in as its email.
        assertEquals("bruno@example.com", ((EditText) activity.findViewById(R.id.editEmail)).getText().toString());
    }

    @Test
    public void withOneTimeLoginTheUserJoinsByName() throws Exception {
        // Marks the company's tool record for one-time login before start, so the form asks only
        // for a name and signing in creates the user.
        record("tools", "companyID", 4281).addProperty("oneTimeLogin", "1");
        MainActivity activity = start();

        type(activity.findViewById(R.id.layoutSplitFragment), R.id.editName, "Fabio Dias");
        activity.findViewById(R.id.buttonNext).performClick();
        waitFor(() -> GlobalContents.getGlobalContents(app()).getAuthenticatedUser() != null);

        Person user = GlobalContents.getGlobalContents(app()).getAuthenticatedUser();
        assertEquals("Fabio Dias", user.getName());
        // Only the tok- prefix of the token is fixed; the rest is not checked.
        assertTrue(user.getTokenID().startsWith("tok-"));
    }

    @Test
    public void signUpCreatesTheAccountAndSignsItIn() throws Exception {
        MainActivity activity = start();

        activity.findViewById(R.id.buttonSignUp).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(SignUpFormFragment.TAG) != null);
        // After the switch, the sign-up form lives in container rather than in the split layout.
        View form = activity.findViewById(R.id.container);
        type(form, R.id.editName, "Gi");
        // "Gi" is too short, so Next sets an error on the name at once; the check is synchronous
        // and needs no waiting.
        form.findViewById(R.id.buttonNext).performClick();
        assertEquals(activity.getString(R.string.errTextTooShort), ((EditText) form.findViewById(R.id.editName)).getError().toString());

        type(form, R.id.editName, "Gil Prado");
        type(form, R.id.editEmail, "gil@example.com");
        type(form, R.id.editPassword, "secret7");
        form.findViewById(R.id.buttonNext).performClick();
        waitFor(() -> GlobalContents.getGlobalContents(app()).getAuthenticatedUser() != null);

        assertEquals("Gil Prado", GlobalContents.getGlobalContents(app()).getAuthenticatedUser().getName());
        // The new account is checked in the records as person 6, with the email as its username.
        assertEquals("gil@example.com", record("persons", "personID", 6).get("username").getAsString());
    }

    @Test
    public void aTwoFactorAccountSignsInWithTheCodeItWasSent() throws Exception {
        MainActivity activity = start();

        signInWith(activity, "carla@example.com", "secret3");
        // This account needs a second factor, so sign-in stops on channel selection with no user
        // stored.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(SignInTwoFactorSelectFormFragment.TAG) != null);
        assertNull(GlobalContents.getGlobalContents(app()).getAuthenticatedUser());

        View form = activity.findViewById(R.id.container);
        ((RadioGroup) form.findViewById(R.id.radioChannel)).check(R.id.radioSms);
        // Choosing SMS and pressing Next requests a code, after which the code field appears.
        form.findViewById(R.id.buttonNext).performClick();
        waitFor(() -> form.findViewById(R.id.editCode).getVisibility() == View.VISIBLE);

        // Types a code that is sure to differ from the one sent: if the sent code is 000000 it
        // types 111111, otherwise 000000, so the wrong-code error is seen before the right code is
        // entered.
        type(form, R.id.editCode, "000000".equals(api.sentCodes.get("carla@example.com")) ? "111111" : "000000");
        form.findViewById(R.id.buttonNext).performClick();
        waitFor(() -> ((EditText) form.findViewById(R.id.editCode)).getError() != null);

        // api.sentCodes holds the code sent for each account, so the real code can be typed.
        type(form, R.id.editCode, api.sentCodes.get("carla@example.com"));
        form.findViewById(R.id.buttonNext).performClick();
        waitFor(() -> GlobalContents.getGlobalContents(app()).getAuthenticatedUser() != null);
        assertEquals("tok-carla", GlobalContents.getGlobalContents(app()).getAuthenticatedUser().getTokenID());
    }

    @Test
    public void forgotPasswordAsksForRecoveryAndReturnsToTheForm() throws Exception {
        MainActivity activity = start();

        // The forgot-password button is driven through touch events rather than performClick.
        tapUp(activity.findViewById(R.id.buttonForgotPassword));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(ForgotPasswordFormFragment.TAG) != null);
        View form = activity.findViewById(R.id.container);

        type(form, R.id.editEmail, "nobody@example.com");
        form.findViewById(R.id.buttonNext).performClick();
        // Waits for any toast to appear, then checks that it is the not-found one.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.toastEmailNotFound), ShadowToast.getTextOfLatestToast());

        type(form, R.id.editEmail, "bruno@example.com");
        form.findViewById(R.id.buttonNext).performClick();
        // Waits for the success toast; an empty back stack then shows the recovery form was popped
        // back to the sign-in form.
        waitFor(() -> activity.getString(R.string.toastForgotPasswordOk).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
