package com.dalmeria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list whose adapter mixes section header rows with item rows.
 */
public class HeaderListView extends ListView {

    /**
     * Behaves as a plain ListView; the mix of header and item rows is left to the adapter.
     */
    public HeaderListView(Context context) {
        super(context);
    }

    public HeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
