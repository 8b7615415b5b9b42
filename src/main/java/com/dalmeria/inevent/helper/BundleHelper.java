/*
 * Fluent builder for an Android Bundle: init wraps a new empty Bundle, each put overload stores
 * one typed value and returns the same helper for chaining, and create hands back the Bundle.
 */
package com.dalmeria.inevent.helper;

import android.os.Bundle;

import java.io.Serializable;

public class BundleHelper {

    private Bundle bundle;

    private BundleHelper() {
        bundle = new Bundle();
    }

    public static BundleHelper init() {
        return new BundleHelper();
    }

    public BundleHelper put(String key, String val) {
        bundle.putString(key, val);
        return this;
    }

    public BundleHelper put(String key, boolean val) {
        bundle.putBoolean(key, val);
        return this;
    }

    public BundleHelper put(String key, int val) {
        bundle.putInt(key, val);
        return this;
    }

    public BundleHelper put(String key, Serializable val) {
        bundle.putSerializable(key, val);
        return this;
    }

    /**
     * Returns the held Bundle itself, so any put made after create still changes it.
     */
    public Bundle create() {
        return bundle;
    }
}
