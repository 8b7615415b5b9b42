// Stand-in for com.eightbitlab:supportrenderscriptblur (not served here): the algorithm handed to
// BlurView, which draws unblurred.
package com.eightbitlab.supportrenderscriptblur;

import android.content.Context;

import eightbitlab.com.blurview.BlurAlgorithm;

public class SupportRenderScriptBlur implements BlurAlgorithm {

    public SupportRenderScriptBlur(Context context) {
    }
}
