// Stand-in for android-cropimage's CropImageIntentBuilder (not served here): hands the crop to the
// served cropper that the rest of the app reads, UCrop, for the source image, writing an
// outputX x outputY result to the save Uri.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.yalantis.ucrop.UCrop;

public class CropImageIntentBuilder {
    private final int outputX;
    private final int outputY;
    private final Uri saveUri;
    private Uri sourceImage;

    public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
        this.outputX = outputX;
        this.outputY = outputY;
        this.saveUri = saveUri;
    }

    public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
        this.sourceImage = sourceImage;
        return this;
    }

    public Intent getIntent(Context context) {
        return UCrop.of(sourceImage, saveUri)
                .withAspectRatio(outputX, outputY)
                .withMaxResultSize(outputX, outputY)
                .getIntent(context);
    }
}
