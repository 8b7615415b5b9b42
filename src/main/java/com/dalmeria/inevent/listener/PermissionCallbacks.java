package com.dalmeria.inevent.listener;

import java.util.List;

/**
 * Outcome of a PermissionsManager check, reported with the key the callbacks were registered under.
 */
public interface PermissionCallbacks {
    /**
     * callbackReference is the key the callbacks were registered under.
     */
    void onPermissionsAlreadyGranted(int callbackReference, List<String> perms);

    void onPermissionsGranted(int callbackReference, List<String> perms);

    /**
     * perms lists the refused permissions and may be empty.
     */
    void onPermissionsDenied(int callbackReference, List<String> perms);
}
