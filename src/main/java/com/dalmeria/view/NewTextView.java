package com.dalmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that can also be built in code with a border width and a text size in sp.
 */
public class NewTextView extends TextView {
    private int borderSize;

    /**
     * Inflated from XML, borderSize stays 0.
     */
    public NewTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * textSize is in sp, so it follows the font scale. borderSize is only stored and returned
     * here.
     */
    public NewTextView(Context context, int borderSize, int textSize) {
        super(context);
        this.borderSize = borderSize;
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    public int getBorderSize() {
        return borderSize;
    }
}
