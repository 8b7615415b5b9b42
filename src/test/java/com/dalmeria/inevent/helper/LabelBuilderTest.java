/*
 * Tests that LabelBuilder, given a placeholder printer, builds a label view from ViewData, trims a
 * long title, and draws a bitmap the size of the measured view.
 */
package com.dalmeria.inevent.helper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.EventPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LabelBuilderTest {

    @Test
    public void aLabelIsLaidOutAtItsOwnSizeAndATitleOfInitialsIsCutToItsLimit() {
        Context context = RuntimeEnvironment.getApplication();
        LabelBuilder builder = new LabelBuilder(EventPrinter.placeholder());
        LabelBuilder.ViewData data = new LabelBuilder.ViewData();
        data.qrcode = "QR-3";
        // 26 letters separated by spaces, 51 characters in all.
        data.title = "A B C D E F G H I J K L M N O P Q R S T U V W X Y Z";
        data.subtitle = "Marketing";
        data.extra = "Mkt Co";

        View label = builder.buildView(context, data);
        // The text kept is the first 40 characters: 20 letters, each followed by a space, so the
        // cut can end on a space.
        assertEquals("A B C D E F G H I J K L M N O P Q R S T ", ((TextView) label.findViewById(R.id.title)).getText().toString());

        Bitmap picture = builder.loadBitmapFromView(label);
        // The bitmap takes the label's measured width and height, so the view is measured to its
        // own size before drawing.
        assertEquals(picture.getWidth(), label.getMeasuredWidth());
        assertEquals(picture.getHeight(), label.getMeasuredHeight());
    }
}
