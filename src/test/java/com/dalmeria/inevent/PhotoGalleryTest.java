/*
 * Drives the event's photo gallery tab end to end in Robolectric against the stub API: listing,
 * refreshing, the empty message, and the organiser's upload path through the picture chooser, the
 * UCrop cropper and the server. openGallery signs in, enters event 1 and builds EventActivity, and
 * then hands over to showGallery, which waits for the grid. The upload tests must first call
 * aDeviceReadyToUpload, or otherwise grant the permissions and install MediaProvider, before the
 * upload menu item is clicked. uploadAPickedPicture then takes the chooser result and cropAndSend
 * takes the cropper result. The activity field is shared between these helpers, so it must be set
 * by openGallery or shareThePicturePost before any of them runs.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;

import com.dalmeria.inevent.fragment.PhotoFragment;
import com.google.gson.JsonObject;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PhotoGalleryTest extends AppTestCase {

    private EventActivity activity;

    /**
     * Signing in and entering the event come before the activity is built, so EventActivity starts
     * with that session and event already set. expectedPhotos is passed through so the returned
     * grid is already loaded.
     */
    private RecyclerView openGallery(int personID, int expectedPhotos) throws Exception {
        signIn(personID);
        enterEvent(1);
        activity = Robolectric.buildActivity(EventActivity.class).setup().get();
        return showGallery(expectedPhotos);
    }

    private RecyclerView showGallery(int expectedPhotos) throws Exception {
        BottomNavigationView bar = activity.findViewById(R.id.bottomBar);
        // The bottom bar's photo item may be added after setup, so selecting it before it exists
        // would select nothing.
        waitFor(() -> bar.getMenu().findItem(R.id.tab_photo) != null);
        bar.setSelectedItemId(R.id.tab_photo);
        // Both conditions are needed: the container can briefly hold another fragment, or a
        // PhotoFragment whose view is not created yet, and findViewById below would then fail.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PhotoFragment
                && activity.getSupportFragmentManager().findFragmentById(R.id.container).getView() != null);
        RecyclerView grid = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.gridview);
        // The adapter is filled asynchronously from the server, so counting before this wait could
        // see an earlier, smaller list.
        waitFor(() -> grid.getAdapter().getItemCount() == expectedPhotos);
        return grid;
    }

    /**
     * As on a device: storage and camera allowed, its media provider and the system's chooser
     * there, and only the screens that the manifest declares start.
     */
    private static void aDeviceReadyToUpload() {
        // Without these grants the fragment would ask for permissions instead of starting the
        // chooser or the camera.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // MediaStore calls from the app resolve to MediaProvider under the real media authority.
        Robolectric.setupContentProvider(MediaProvider.class, android.provider.MediaStore.AUTHORITY);
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new android.content.pm.ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "ChooserActivity";
        // A ResolveInfo is registered for ACTION_CHOOSER because checkActivities(true), set next,
        // makes Robolectric reject started intents that resolve to no activity, and the chooser is
        // not declared in the app's manifest.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        shadowOf(app()).checkActivities(true);
    }

    /**
     * Every added photo belongs to event 1, the event the tests enter. The date grows with
     * photoID, so photo 4 gets a larger value than photo 3; the first test relies on photo 4 being
     * row 0.
     */
    private static void addPhoto(int photoID, String url) {
        JsonObject photo = new JsonObject();
        photo.addProperty("photoID", photoID);
        photo.addProperty("eventID", 1);
        photo.addProperty("url", url);
        photo.addProperty("date", String.valueOf(1767230000 + photoID));
        api.records("photos").add(photo);
    }

    @Test
    public void theGalleryShowsTheEventsPhotosRefreshesAndOpensOneFullScreen() throws Exception {
        addPhoto(3, "https://cdn.example/3.jpg");
        // The event already holds two photos, so adding photo 3 makes three.
        RecyclerView grid = openGallery(2, 3);

        addPhoto(4, "https://cdn.example/4.jpg");
        ((PhotoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        waitFor(() -> grid.getAdapter().getItemCount() == 4);

        // Row 0 is the newest photo, photo 4, whose URL must reach the full-screen activity as the
        // photoUrl extra.
        row(grid, 0).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenSinglePhotoActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("https://cdn.example/4.jpg", full.getStringExtra("photoUrl"));
    }

    @Test
    public void anEventWithoutPhotosShowsTheGallerysEmptyMessage() throws Exception {
        // Moving every photo record to event 2 leaves event 1 empty, so the grid loads zero items
        // and the empty message is shown instead.
        api.records("photos").forEach(photo -> photo.getAsJsonObject().addProperty("eventID", 2));
        openGallery(2, 0);
        android.view.View message = activity.findViewById(R.id.textMessage);
        waitFor(message::isShown);
        assertEquals(activity.getString(R.string.text_no_photos), ((android.widget.TextView) message).getText().toString());
    }

    /**
     * The device's media provider: Android hands the camera's file:// output to it when the
     * picture chooser starts.
     */
    public static class MediaProvider extends android.content.ContentProvider {
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + Math.abs(arg.hashCode())));
            return out;
        }

        /**
         * Apart from call, the provider does nothing: queries return null and inserts, deletes and
         * updates change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** The organiser's Upload: a picture picked in the chooser, cropped, sent, then shown. */
    private void uploadAPickedPicture(RecyclerView grid) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_file_upload);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The started intent is the chooser, and the pick request is carried inside it as
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        // A result with data, which is the picked content URI, is the path for a gallery pick. A
        // null data result is instead taken as a camera capture, as the camera test shows.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        cropAndSend(grid);
    }

    /** The cropper's turn (UCrop's screen) for the picture on its way, then the upload. */
    private void cropAndSend(RecyclerView grid) throws Exception {
        // The cropper is expected to be the next activity started for a result, started by the
        // fragment once the picture arrives.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        File cropped = new File(((Uri) crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI)).getPath());
        // Writes a few bytes where UCrop would have saved its crop, so the fragment finds a
        // non-empty file to upload.
        Files.write(cropped.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(cropped)));

        // Each upload test starts with two photos in the organiser's event, so a count of 3 means
        // the upload was saved and the grid reloaded.
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        String url = record("photos", "photoID", 3).get("url").getAsString();
        // The uploaded photo gets ID 3. The last segment of its URL is the file name under which
        // the stub server must hold the sent bytes.
        assertNotNull(api.file(url.substring(url.lastIndexOf('/') + 1)));
    }

    @Test
    public void anOrganiserUploadsAChosenCroppedPictureAndTheGalleryShowsIt() throws Exception {
        aDeviceReadyToUpload();
        uploadAPickedPicture(openGallery(1, 2));
    }

    @Test
    public void anOrganisersCameraCaptureIsCroppedUploadedAndShown() throws Exception {
        aDeviceReadyToUpload();
        RecyclerView grid = openGallery(1, 2);

        // a chooser left without a picture crops nothing
        shadowOf(activity).clickMenuItem(R.id.action_file_upload);
        // A cancelled chooser returns no data, so the fragment must start no cropper; peek checks
        // this without consuming anything.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        shadowOf(activity).clickMenuItem(R.id.action_file_upload);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // the camera writes its picture to the file the fragment gave it (through the media
        // provider) and answers without an Intent
        java.lang.reflect.Field output = PhotoFragment.class.getDeclaredField("imageFile");
        output.setAccessible(true);
        File picture = (File) output.get(activity.getSupportFragmentManager().findFragmentById(R.id.container));
        Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        // A null result Intent is how the camera answers here, so the fragment has to fall back to
        // the file it kept in imageFile.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);

        // peek leaves the cropper's intent in the queue so that cropAndSend can still take it.
        assertEquals(Uri.fromFile(picture), shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        cropAndSend(grid);
    }

    @Test
    public void anUploadAfterAPictureShareAndAfterTheContactSyncUploadsThePickedPicture() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaProvider.class, android.provider.MediaStore.AUTHORITY);
        // The contacts provider from NetworkingTest supplies the address book that the contact
        // sync reads.
        Robolectric.setupContentProvider(NetworkingTest.AddressBook.class, android.provider.ContactsContract.AUTHORITY);
        // a picture post shared from the feed (the storage callbacks of key 8)
        shareThePicturePost();
        // The share starts an activity through the application context, not the activity. It is
        // consumed here so it does not stay queued.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        shadowOf(app()).getNextStartedActivity();

        // the contact sync accepted in Networking (the contacts callbacks of key 0)
        BottomNavigationView bar = activity.findViewById(R.id.bottomBar);
        bar.setSelectedItemId(R.id.tab_networking);
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the dialog makes the screen ask for READ_CONTACTS. The grant is simulated by
        // calling onRequestPermissionsResult with the same request code and 0, which is
        // PackageManager.PERMISSION_GRANTED.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_CONTACTS}, new int[] {0});
        // One stored contact sync shows that the granted permission reached the Networking code.
        waitFor(() -> api.records("contactSyncs").size() == 1);
        // Drains every activity queued for a result, so the next one taken, inside
        // uploadAPickedPicture, is the chooser started by the upload itself.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // nothing else is waiting for a result
        }

        // The activity is reused, so the upload has to work after two other permission flows have
        // already ran on this same activity.
        uploadAPickedPicture(showGallery(2));
    }

    /** The organiser's event, a picture post in its feed, and Share tapped on that post. */
    private void shareThePicturePost() throws Exception {
        // The picture file is stored in the stub API, and feed record 42 is pointed at its URL, so
        // the share has a picture to fetch.
        api.putFile("stage.jpg", new byte[] {1, 2, 3});
        record("feeds", "feedID", 42).addProperty("picture", api.fileUrl("stage.jpg"));
        signIn(1);
        enterEvent(1);
        activity = Robolectric.buildActivity(EventActivity.class).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof com.dalmeria.inevent.fragment.FeedFragment
                && activity.getSupportFragmentManager().findFragmentById(R.id.container).getView() != null);
        RecyclerView feed = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.recyclerView);
        // The feed must list four rows. Index 3 is the row whose Share button is tapped, and it is
        // expected to be the picture post.
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() == 4);
        row(feed, 3).findViewById(R.id.share).performClick();
    }

    @Test
    public void aShareRationaleLeftWithBackIsARefusalAndTheUploadThenPicksAPicture() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, android.provider.MediaStore.AUTHORITY);
        // storage refused before: the share explains why it needs it, and is left with Back
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        shareThePicturePost();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Leaving the dialog with Back must count as a refusal, which the denied-storage toast
        // confirms.
        ShadowDialog.getLatestDialog().onBackPressed();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.access_storage_permission_denied), ShadowToast.getTextOfLatestToast());

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Storage is granted only after the refusal, so the upload proves a refused share does not
        // block a later pick. No chooser ResolveInfo is registered in this test.
        uploadAPickedPicture(showGallery(2));
    }
}
