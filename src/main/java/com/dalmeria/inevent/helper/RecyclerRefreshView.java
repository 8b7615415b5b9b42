package com.dalmeria.inevent.helper;

import com.dalmeria.inevent.content.GlobalContents;
import com.dinuscxj.refresh.RecyclerRefreshLayout;

/**
 * The refresh indicator's look is set in GlobalContents; this only applies it to a layout.
 */
public class RecyclerRefreshView {

    /**
     * Gives a list's pull-to-refresh layout the app's refresh indicator.
     */
    public static void setRefreshViewForRecyclerView(RecyclerRefreshLayout layout) {
        GlobalContents.setSwipeRefreshColors(layout);
    }
}
