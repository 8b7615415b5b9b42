/*
 * Tests that, while a ToolbarActivity is set up, each plain text put on the clipboard comes back
 * with a signature built from the app name appended exactly once, and that a cleared clipboard
 * stays empty.
 */
package com.dalmeria.inevent.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ToolbarActivityTest {

    @Test
    public void eachTextCopiedWhileAScreenShowsIsSignedWithTheAppsName() {
        Robolectric.buildActivity(ToolbarActivity.class).setup();
        Context app = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Built from the app_name string, so the expected text follows that resource.
        String signature = " - via " + app.getString(com.dalmeria.inevent.R.string.app_name) + " - powered by InEvent";

        // Two copies in turn check that the signature is added to every copy, not only to the
        // first.
        for (String copied : new String[] {"first", "second"}) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", copied));
            assertEquals(copied + signature, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            // Two seconds of main-looper time pass between copies, so pending work from one copy
            // runs before the next.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // an emptied clipboard is left as it is
        clipboard.clearPrimaryClip();
        assertEquals(null, clipboard.getPrimaryClip());
    }
}
