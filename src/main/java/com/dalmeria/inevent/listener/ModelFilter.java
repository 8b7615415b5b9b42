package com.dalmeria.inevent.listener;

/**
 * A list item that BaseRecyclerAdapter's filter matches on this text.
 */
public interface ModelFilter {
    /**
     * The text the adapter's filter compares when the list is filtered.
     */
    String filterField();
}
