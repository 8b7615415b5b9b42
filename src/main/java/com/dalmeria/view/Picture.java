/*
 * Renders a string in white, centred on a filled circle drawn onto a new square ARGB bitmap, and
 * returns the bitmap.
 */
package com.dalmeria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws a text, such as a person's initials, centred on a coloured avatar.
 */
public class Picture {

    /**
     * @param big a large avatar (profile header) instead of a list-row one
     */
    public static Bitmap drawTextToBitmap(Context context, String text, boolean big) {
        float density = context.getResources().getDisplayMetrics().density;
        // Size is given in dp and scaled by density to 120 or 48 dp. For example, 48 at density 2
        // gives a 96x96 bitmap and a text size of 38.4 pixels (40%).
        int size = (int) ((big ? 120 : 48) * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(Color.parseColor("#607D8B"));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, background);

        // Null text becomes empty, so getTextBounds gets a string and only the circle is drawn.
        if (text == null) {
            text = "";
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // CENTER alignment centres the text horizontally. Lowering the baseline by half the
        // measured text height centres it roughly vertically.
        canvas.drawText(text, size / 2f, size / 2f + bounds.height() / 2f, paint);
        return bitmap;
    }
}
