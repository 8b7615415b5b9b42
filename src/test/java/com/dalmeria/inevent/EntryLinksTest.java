/*
 * Checks the entry points that run before an event screen: a company code is looked up on the
 * server and kept once found, and deep links either sign a person in by token and open an event or
 * send them to password recovery.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.ForgotPasswordFormFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class EntryLinksTest extends AppTestCase {

    @Test
    public void aCompanyCodeIsCheckedAndAKnownOneIsKept() throws Exception {
        Activity activity = Robolectric.buildActivity(CompanySelectorActivity.class).setup().get();
        EditText code = activity.findViewById(R.id.inputCompanyID);

        // A code the server does not know only produces a toast, and the screen stays open.
        code.setText("999");
        activity.findViewById(R.id.buttonContinue).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.toast_code_not_found), ShadowToast.getTextOfLatestToast());

        // A known code is stored as the company id, MainActivity is started and the selector
        // finishes.
        code.setText("4281");
        activity.findViewById(R.id.buttonContinue).performClick();
        // Finishing marks the end of the asynchronous lookup, so the stored id can be read after
        // it.
        waitFor(activity::isFinishing);
        assertEquals(4281, ContentHelper.getNonWlCompanyID(app()));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEventLinkSignsThePersonInByTokenAndOpensTheEvent() throws Exception {
        // The path holds the event id and then the sign-in token. The test expects the token to
        // sign in person 2.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("x-deeplinking://events/1/tok-bruno"));
        Activity activity = Robolectric.buildActivity(DeepLinkingActivity.class, link).setup().get();

        waitFor(activity::isFinishing);
        assertEquals(2, GlobalContents.getGlobalContents(app()).getAuthenticatedUser().getPersonID());
        assertEquals("Dalmeria Summit", GlobalContents.getGlobalContents(app()).getCurrentEvent().getName());
        assertEquals(EventActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSignLinkOpensPasswordRecovery() throws Exception {
        // "sign" in place of an event id leads to password recovery instead of an event.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("x-deeplinking://events/sign/tok-bruno"));
        Activity activity = Robolectric.buildActivity(DeepLinkingActivity.class, link).setup().get();

        // The started intent asks for recovery through the forRecovery extra, and MainActivity is
        // built from that same intent to check that the form appears.
        Intent recovery = shadowOf(activity).getNextStartedActivity();
        assertEquals(true, recovery.getBooleanExtra("forRecovery", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, recovery).setup().get();
        // The fragment is added asynchronously, so the wait also requires its view before the
        // email field is looked up.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(ForgotPasswordFormFragment.TAG) != null
                && main.getSupportFragmentManager().findFragmentByTag(ForgotPasswordFormFragment.TAG).getView() != null);
        assertTrue(main.findViewById(R.id.editEmail).isShown());
    }
}
