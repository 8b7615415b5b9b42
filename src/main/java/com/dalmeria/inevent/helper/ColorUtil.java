package com.dalmeria.inevent.helper;

import android.content.Context;
import android.graphics.Color;

public class ColorUtil {

    /**
     * Black on light colours, white on dark ones.
     */
    public static int getBestContrastForColor(Context context, int color) {
        // Weighted brightness from 0 to 1. Yellow (255,255,0) gives 0.886, so black; pure red
        // gives 0.299, so white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.6 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The status-bar shade of a toolbar colour.
     */
    public static int calculatePrimaryDark(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Brightness is cut by a fifth (V 1.0 to 0.8). Hue, saturation and alpha are kept.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
