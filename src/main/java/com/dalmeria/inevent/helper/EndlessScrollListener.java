/*
 * Does the same page tracking as the RecyclerView listener, but uses the first-visible and
 * visible-count values that AbsListView.onScroll passes in.
 */
package com.dalmeria.inevent.helper;

import android.widget.AbsListView;

/**
 * Asks for the next page when a list is scrolled to within a few rows of its end.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;

    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true, so no page is asked for until the list first reports more items than before.
     */
    private boolean loading = true;

    public EndlessScrollListener() {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // Uses >= and adds the visible rows: with 20 items, first visible 8 and 7 visible, 8 + 7 +
        // 5 = 20 reaches the end, and page 1 is requested.
        if (!loading && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
