/*
 * Builds a view intent for a LinkedIn profile or company page from a bare ID or a full address,
 * and directs it to the LinkedIn app when that app is installed.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalmeria.inevent.content.GlobalContents;

public class SocialNetworkHelper {

    public static Intent getOpenLinkedinIntent(Context context, String linkedinID) {

        String uri;

        // A bare ID such as "abc" becomes "in/abc". For a full address, the part from "in/" or
        // "company/" onward is kept, with the leading slash dropped by the +1; otherwise only the
        // scheme is removed.
        if (!linkedinID.contains("http") && !linkedinID.contains("linkedin.com")) {
            uri = "in/" + linkedinID;
        } else if (linkedinID.contains("/in/")) {
            uri = linkedinID.substring(linkedinID.indexOf("/in/") + 1);
        } else if (linkedinID.contains("/company/")) {
            uri = linkedinID.substring(linkedinID.indexOf("/company/") + 1);
        } else {
            uri = linkedinID.substring(linkedinID.indexOf("://") + 3);
        }

        String PACKAGE_NAME = "com.linkedin.android";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.linkedin.com/" + uri));

        // Without the app, any handler of the web address may open it.
        if (GlobalContents.isPackageInstalled(PACKAGE_NAME, context)) {
            intent.setPackage(PACKAGE_NAME);
        }

        return intent;
    }

}
