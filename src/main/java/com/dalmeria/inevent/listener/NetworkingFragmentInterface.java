package com.dalmeria.inevent.listener;

import android.support.v7.widget.RecyclerView;

/**
 * A page of the networking pager.
 */
public interface NetworkingFragmentInterface {
    /**
     * The page's list, reachable without knowing the fragment's class.
     */
    RecyclerView getRecyclerView();
}
