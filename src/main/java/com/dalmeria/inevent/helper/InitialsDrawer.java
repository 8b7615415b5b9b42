/*
 * Renders text into a Bitmap by delegating to Picture.drawTextToBitmap with its flag set to false.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalmeria.view.Picture;

public class InitialsDrawer {

    public static Bitmap draw(Context context, String text) {
        return Picture.drawTextToBitmap(context, text, false);
    }
}
