package com.dalmeria.inevent.listener;

/**
 * A fragment that handles back itself; true means it did.
 */
public interface BackPressedListener {
    /**
     * Returning false means the fragment did not handle back and the press is not consumed.
     */
    boolean onBackPressed();
}
