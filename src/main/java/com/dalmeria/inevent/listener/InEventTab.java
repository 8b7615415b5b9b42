package com.dalmeria.inevent.listener;

import com.dalmeria.inevent.content.Tab;

/**
 * A fragment shown as one of an event's tabs.
 */
public interface InEventTab {
    Tab.Type getType();

    /**
     * Called when the tab that is already showing is selected again.
     */
    void onTabReSelect();
}
