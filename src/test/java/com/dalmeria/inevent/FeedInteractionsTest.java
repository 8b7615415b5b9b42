/*
 * Robolectric tests of the event feed and the screens it opens: likes, shares with and without
 * storage permission, comments, the likers list, and a post's author, media and link. openFeed
 * signs in person 2, enters event 1, builds EventActivity and waits until the feed's list holds
 * the expected number of posts, storing the activity in a field. started, openComments and the
 * tests read that field, so openFeed runs first in each test, and record edits that must show in
 * the feed come before it.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;

import com.dalmeria.inevent.fragment.FeedFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FeedInteractionsTest extends AppTestCase {

    /**
     * Set by openFeed and read by started and the tests; it is null until openFeed runs.
     */
    private EventActivity activity;

    private RecyclerView openFeed(int expectedPosts) throws Exception {
        signIn(2);
        enterEvent(1);
        activity = Robolectric.buildActivity(EventActivity.class).setup().get();
        // Waits for the feed fragment and its view, since its list is looked up inside that view.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FeedFragment
                && activity.getSupportFragmentManager().findFragmentById(R.id.container).getView() != null);
        RecyclerView list = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.recyclerView);
        // Waits for the adapter to exist and to hold exactly expectedPosts, not just some rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == expectedPosts);
        return list;
    }

    private static void tap(android.view.View view) {
        // Sends only an ACTION_UP at 0,0, with no DOWN before it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private Intent started() {
        // Takes the next activity started from the event screen, removing it from the queue.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void likingAPostCountsItAndNamesTheUserAndUnlikingTakesItBack() throws Exception {
        // Row 3 is post 42, as the like record check and the other tests' edits show.
        RecyclerView list = openFeed(4);

        row(list, 3).findViewById(R.id.like).performClick();
        // A like shows count 1, the filled heart and the user's name first among the likers.
        waitFor(() -> text(row(list, 3), R.id.txtLikeCount).equals("1"));
        assertEquals(activity.getString(R.string.md_favorite), text(row(list, 3), R.id.like));
        assertTrue(text(row(list, 3), R.id.txtLikesText).startsWith("Bruno Lima"));

        row(list, 3).findViewById(R.id.like).performClick();
        waitFor(() -> text(row(list, 3), R.id.txtLikeCount).equals("0"));
        assertEquals(activity.getString(R.string.md_favorite_outline), text(row(list, 3), R.id.like));
        // Any record text containing feedID 42 turns into "x" (the text is one line), then every
        // remaining object is stripped: records for other posts alone reduce to "[]", so this
        // passes only when no like for post 42 is left.
        assertEquals("[]", api.records("feedLikes").toString().replaceAll(".*\"feedID\":42.*", "x").replaceAll("\\{[^}]*\\},?", "").trim());
    }

    @Test
    public void sharingAPostSendsItsTextAndCountsTheShare() throws Exception {
        RecyclerView list = openFeed(4);
        // Registers an app that handles sending a JPEG, so the share has somewhere to go.
        Intent anyImageApp = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new android.content.pm.ActivityInfo();
        handler.activityInfo.packageName = "com.example.share";
        handler.activityInfo.name = "Share";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(anyImageApp, handler);

        row(list, 2).findViewById(R.id.share).performClick();
        // The share is counted on post 41's record as a shares field.
        waitFor(() -> record("feeds", "feedID", 41).has("shares"));

        Intent shared = shadowOf(app()).getNextStartedActivity();
        // The post's text is sent as the share's text.
        assertEquals("#dalsummit Great keynote.", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("1", text(row(list, 2), R.id.txtShareCount));
        assertEquals(1, record("feeds", "feedID", 41).get("shares").getAsInt());
    }

    @Test
    public void sharingAPictureNeedsStorageAndIsRefusedWithoutIt() throws Exception {
        api.putFile("stage.jpg", new byte[] {1, 2, 3});
        record("feeds", "feedID", 42).addProperty("picture", api.fileUrl("stage.jpg"));
        RecyclerView list = openFeed(4);

        row(list, 3).findViewById(R.id.share).performClick();
        // Sharing a post with a picture first asks for WRITE_EXTERNAL_STORAGE.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // the result array is all PERMISSION_GRANTED (0): the picture is written and offered
        waitFor(() -> {
            Intent next = shadowOf(app()).peekNextStartedActivity();
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction());
        });
        // The chooser wraps the real share in EXTRA_INTENT; it sends the picture as a JPEG from a
        // file Uri.
        Intent shared = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", shared.getType());
        assertEquals("file", ((android.net.Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // The second share is refused: every requested permission is answered as denied.
        row(list, 3).findViewById(R.id.share).performClick();
        asked = shadowOf(activity).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A refusal shows the storage-denied toast.
        assertEquals(activity.getString(R.string.access_storage_permission_denied), ShadowToast.getTextOfLatestToast());
    }

    /** A picture as the server keeps it: a PNG of the given width. */
    private static byte[] png(int width) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // One pixel high, so only the width tells pictures apart: png(3) is a 3 by 1 image.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, 1, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Shares the post's picture, storage already allowed, and returns the width of the picture sent. */
    private int sharedPictureWidth(RecyclerView list, int row) throws Exception {
        row(list, row).findViewById(R.id.share).performClick();
        // Waits for the chooser, the sign that the picture has been written.
        waitFor(() -> {
            Intent next = shadowOf(app()).peekNextStartedActivity();
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction());
        });
        Intent shared = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Decodes the file the share points to and returns its width, which says which picture was
        // sent.
        return android.graphics.BitmapFactory.decodeFile(((android.net.Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getWidth();
    }

    @Test
    public void twoPictureSharesInARowSendEachItsOwnPicture() throws Exception {
        // Both storage permissions are granted up front, so no request interrupts the shares.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        api.putFile("keynote.png", png(3));
        api.putFile("panel.png", png(5));
        record("feeds", "feedID", 41).addProperty("picture", api.fileUrl("keynote.png"));
        record("feeds", "feedID", 42).addProperty("picture", api.fileUrl("panel.png"));
        RecyclerView list = openFeed(4);

        // Post 41 has the 3-wide picture and post 42 the 5-wide one; a second share that sent the
        // first file again would read 3 here.
        assertEquals(3, sharedPictureWidth(list, 2));
        assertEquals(5, sharedPictureWidth(list, 3));
    }

    private FeedCommentActivity openComments(RecyclerView list) throws Exception {
        // Row 2 is post 41; its comment button starts the comment screen with that post's id.
        row(list, 2).findViewById(R.id.comment).performClick();
        Intent comments = started();
        assertEquals(41, comments.getIntExtra("feedID", 0));
        FeedCommentActivity screen = Robolectric.buildActivity(FeedCommentActivity.class, comments).setup().get();
        RecyclerView thread = screen.findViewById(R.id.listComments);
        // The thread holds 2 items: the post's header at 0 and its one comment at 1.
        waitFor(() -> thread.getAdapter() != null && thread.getAdapter().getItemCount() == 2);
        return screen;
    }

    @Test
    public void commentsAreListedAddedAboveThreeCharactersRemovedAndReported() throws Exception {
        FeedCommentActivity screen = openComments(openFeed(4));
        RecyclerView thread = screen.findViewById(R.id.listComments);
        assertEquals("Agreed!", text(row(thread, 1), R.id.text));
        EditText comment = screen.findViewById(R.id.commentText);

        // Two characters are rejected with the too-short error, and no comment is sent.
        comment.setText("ok");
        tap(screen.findViewById(R.id.sendComment));
        assertEquals(screen.getString(R.string.errTextTooShort), comment.getError().toString());

        // the screen also stands without a current event
        com.dalmeria.inevent.content.GlobalContents.getGlobalContents(app()).destroyCurrentEventForSession();
        // With the event gone the comment is still sent and shown as row 2.
        comment.setText("Nice talk");
        tap(screen.findViewById(R.id.sendComment));
        waitFor(() -> thread.getAdapter().getItemCount() == 3);
        assertEquals("Nice talk", text(row(thread, 2), R.id.text));

        // The user's own comment offers remove; removing it brings the thread back to 2.
        row(thread, 2).findViewById(R.id.buttonOptions).performClick();
        clickPopupItem(R.id.action_remove);
        waitFor(() -> thread.getAdapter().getItemCount() == 2);

        row(thread, 1).findViewById(R.id.buttonOptions).performClick();
        // Another person's comment has no remove option, only report, which marks comment 1 as
        // reported.
        assertTrue(!popupShows(R.id.action_remove));
        clickPopupItem(R.id.action_report);
        waitFor(() -> record("feedComments", "feedCommentID", 1).has("reported"));
    }

    @Test
    public void theLikersOfAPostAreListed() throws Exception {
        FeedCommentActivity screen = openComments(openFeed(4));
        RecyclerView thread = screen.findViewById(R.id.listComments);
        // the post's header spans the list
        assertEquals(1000, row(thread, 0).getWidth());

        // Tapping the likes text of the header starts the likers screen.
        tap(row(thread, 0).findViewById(R.id.txtLikesText));
        Intent likers = shadowOf(screen).getNextStartedActivity();
        Activity likes = Robolectric.buildActivity(FeedLikesActivity.class, likers).setup().get();
        RecyclerView people = likes.findViewById(R.id.recyclerView);
        waitFor(() -> people.getAdapter() != null && people.getAdapter().getItemCount() == 2);
        // Two likers; row 1's image opens person 3's profile.
        assertEquals("Ana Souza", text(row(people, 0), R.id.name));

        row(people, 1).findViewById(R.id.image).performClick();
        assertEquals(3, shadowOf(likes).getNextStartedActivity().getIntExtra("personID", 0));
    }

    @Test
    public void theAuthorAPhotoAGifAVideoAndALinkOpenTheirScreens() throws Exception {
        // Gives each post one kind of content: post 40 a photo, 41 a GIF, 42 a video and 43 a
        // link.
        JsonObject photo = record("feeds", "feedID", 40);
        photo.addProperty("picture", "https://cdn.example/stage.jpg");
        record("feeds", "feedID", 41).addProperty("picture", "https://cdn.example/dance.gif");
        record("feeds", "feedID", 42).addProperty("video", "https://cdn.example/talk.mp4");
        record("feeds", "feedID", 43).addProperty("externalUrl", "https://blog.example/summit");
        RecyclerView list = openFeed(4);

        // Row 0 is post 40; its author's name opens person 1's profile and its picture the single
        // photo screen.
        row(list, 0).findViewById(R.id.name).performClick();
        assertEquals(1, started().getIntExtra("personID", 0));
        row(list, 0).findViewById(R.id.picture).performClick();
        assertEquals(FullScreenSinglePhotoActivity.class.getName(), started().getComponent().getClassName());
        // A GIF picture opens the GIF screen with its address in the "uri" extra.
        row(list, 2).findViewById(R.id.picture).performClick();
        Intent gif = started();
        assertEquals(FullScreenGifActivity.class.getName(), gif.getComponent().getClassName());
        assertEquals("https://cdn.example/dance.gif", gif.getStringExtra("uri"));
        // The video's placeholder opens the video screen with its address in the "uri" extra.
        row(list, 3).findViewById(R.id.videoPlaceholder).performClick();
        Intent video = started();
        assertEquals(FullScreenVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://cdn.example/talk.mp4", video.getStringExtra("uri"));
        // Row 1 is post 43; its link block opens the link as the intent's data.
        row(list, 1).findViewById(R.id.externalLayout).performClick();
        assertEquals("https://blog.example/summit", started().getDataString());

        // Builds the video and GIF screens from the intents the feed gave them, so each must set
        // up from those extras alone.
        Robolectric.buildActivity(FullScreenVideoActivity.class, video).setup();
        Robolectric.buildActivity(FullScreenGifActivity.class, gif).setup();
    }
}
