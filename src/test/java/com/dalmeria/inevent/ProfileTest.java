/*
 * Tests the own-profile screen, another attendee's profile, editing and signing out, each against
 * the stub API's records. openProfile signs in as person 2, enters event 1 and waits until the
 * name has loaded, so every assertion runs on a filled profile. Screens started for a result are
 * built by hand from the captured intent, and their outcome is passed back with receiveResult.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalmeria.inevent.content.GlobalContents;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends AppTestCase {

    private ProfileActivity openProfile() throws Exception {
        signIn(2);
        enterEvent(1);
        loadEventTool(1);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The name is filled in after the person is loaded, so the other fields are read only once
        // it appears.
        waitFor(() -> text(activity, R.id.textName).equals("Bruno Lima"));
        return activity;
    }

    @Test
    public void theProfileShowsTheUserAndTheirQrCodeFullScreen() throws Exception {
        ProfileActivity activity = openProfile();

        assertEquals("Product design", text(activity, R.id.textUserHeadline));
        assertEquals("Rio de Janeiro", text(activity, R.id.textUserCity));
        activity.findViewById(R.id.actionMyCode).performClick();

        Intent qr = shadowOf(activity).getNextStartedActivity();
        // The QR code's content travels in the same photoUrl extra used for photos, and
        // FullScreenSinglePhotoActivity must draw it as a bitmap.
        assertEquals("QR-2", qr.getStringExtra("photoUrl"));
        Activity code = Robolectric.buildActivity(FullScreenSinglePhotoActivity.class, qr).setup().get();
        assertTrue(((ImageView) code.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void editingTheProfileSavesItAndReopensTheProfile() throws Exception {
        ProfileActivity activity = openProfile();
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        // Captures the edit screen's intent and checks its request code before the edit activity
        // is built from it.
        ShadowActivityResult started = new ShadowActivityResult(shadowOf(activity).getNextStartedActivityForResult());

        ActivityController<ProfileEditActivity> edit = Robolectric.buildActivity(ProfileEditActivity.class, started.intent).setup();
        assertEquals("Product design", ((EditText) edit.get().findViewById(R.id.editHeadline)).getText().toString());
        ((EditText) edit.get().findViewById(R.id.editHeadline)).setText("Service design");
        edit.get().findViewById(R.id.buttonSave).performClick();
        // Save must finish the edit screen only after storing, so the record check below sees the
        // new headline.
        waitFor(() -> edit.get().isFinishing());

        assertEquals("Service design", record("persons", "personID", 2).get("headline").getAsString());
        // A RESULT_OK answer makes the profile restart itself and finish, so it shows the edited
        // data.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static class ShadowActivityResult {
        final Intent intent;

        ShadowActivityResult(org.robolectric.shadows.ShadowActivity.IntentForResult forResult) {
            // Masking with 0xffff keeps only the low 16 bits, so the check for request code 1
            // holds even if upper bits were added to the code when it was started.
            assertEquals(1, forResult.requestCode & 0xffff);
            intent = forResult.intent;
        }
    }

    @Test
    public void anotherPersonsProfileShowsThemAndTheirTags() throws Exception {
        signIn(2);
        enterEvent(1);
        // Builds the other person's screen directly, with personID 3 as its only extra.
        Activity activity = Robolectric.buildActivity(PersonActivity.class, new Intent().putExtra("personID", 3)).setup().get();

        waitFor(() -> text(activity, R.id.textName).equals("Carla Mendes"));
        assertEquals("Marketing - Mkt Co", text(activity, R.id.textCompany));
        com.dalmeria.view.RowLayout tags = activity.findViewById(R.id.layoutTags);
        // One child in the tag layout means exactly one tag view for person 3.
        assertEquals(1, tags.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonChat).getVisibility());
    }

    @Test
    public void signingOutClearsTheSessionAndReturnsToTheSignInForm() throws Exception {
        ProfileActivity activity = openProfile();

        activity.findViewById(R.id.actionSignOut).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sign-out runs asynchronously after the confirm button, so the cleared user is awaited
        // before the other checks.
        waitFor(() -> GlobalContents.getGlobalContents(app()).getAuthenticatedUser() == null);

        assertNull(GlobalContents.getGlobalContents(app()).getCurrentEvent());
        // The sign-in screen is started through the application, so it is read from the app's
        // queue and not the activity's.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(com.dalmeria.inevent.fragment.SignInFormFragment.TAG) != null);
    }
}
