// Stand-in for MaterialCamera (com.afollestad:material-camera, not served here): builds the
// platform's video capture intent.
package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

public class MaterialCamera {
    private int qualityProfile;

    public MaterialCamera(Activity activity) {
    }

    public MaterialCamera qualityProfile(int qualityProfile) {
        this.qualityProfile = qualityProfile;
        return this;
    }

    public MaterialCamera autoSubmit(boolean autoSubmit) {
        return this;
    }

    public MaterialCamera allowRetry(boolean allowRetry) {
        return this;
    }

    public MaterialCamera showPortraitWarning(boolean showPortraitWarning) {
        return this;
    }

    public Intent getIntent() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, qualityProfile);
        return intent;
    }
}
