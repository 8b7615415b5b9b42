/*
 * Builds a single-line, upper-cased label with small padding and a rounded background in the tag's
 * colour, and returns it as a plain View for the caller to add.
 */
package com.dalmeria.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.content.Tag;

/**
 * A tag chip: the tag's name in white on its colour.
 */
public class TagView {

    public static View createTag(Context context, Tag tag) {
        return createTag(context, tag, 0);
    }

    public static View createTag(Context context, Tag tag, int maxWidth) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView textView = new TextView(context);
        // toUpperCase is called on getName() directly, so a tag needs a non-null name here.
        textView.setText(tag.getName().toUpperCase());
        textView.setTextSize(11);
        textView.setTextColor(Color.WHITE);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setPadding((int) (8 * density), (int) (2 * density), (int) (8 * density), (int) (2 * density));
        // A maxWidth of 0 or less means no limit. With a limit, the END ellipsis shortens long
        // names.
        if (maxWidth > 0) {
            textView.setMaxWidth(maxWidth);
        }

        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(4 * density);
        // parseColor throws on a colour string it cannot read, and on null. Any such failure
        // leaves a dark grey background instead.
        try {
            background.setColor(Color.parseColor(tag.getColor()));
        } catch (Exception e) {
            background.setColor(Color.DKGRAY);
        }
        textView.setBackground(background);
        return textView;
    }
}
