package com.dalmeria.inevent.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pull-to-refresh layout whose scrolling list need not be its direct child: it refreshes only
 * when that list is at its top.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {
    private View scrollView;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollView(View scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    public boolean canChildScrollUp() {
        if (scrollView != null) {
            // While the set view can still scroll up (-1), the pull gesture goes to it instead of
            // starting a refresh.
            return scrollView.canScrollVertically(-1);
        }
        // With no view set, the base class checks its direct child.
        return super.canChildScrollUp();
    }
}
