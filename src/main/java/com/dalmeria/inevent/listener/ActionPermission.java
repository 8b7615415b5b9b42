package com.dalmeria.inevent.listener;

import com.dalmeria.inevent.helper.PermissionsManager;

/**
 * An activity that runs runtime-permission checks for itself and its fragments.
 */
public interface ActionPermission {
    /**
     * Fragments reach the activity's manager through this, so the activity's result forwarding
     * also answers their requests.
     */
    PermissionsManager getPermissionManager();
}
