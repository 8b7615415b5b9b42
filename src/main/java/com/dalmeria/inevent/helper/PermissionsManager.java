/*
 * Checks a set of runtime permissions and reports the outcome to callbacks registered under an int
 * key, which is also the request code handed to the system. A check answers at once when nothing
 * is missing, or shows a rationale dialog, or asks the system directly. The system's answer, or a
 * cancelled rationale, arrives through onRequestPermissionsResult. Callbacks are removed from the
 * SparseArray before they are called, so each registration serves one check.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.listener.PermissionCallbacks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the runtime-permission flow. Callbacks are kept per key, which is also the request code,
 * until they are handed their result: each request registers its own. The host activity forwards
 * onRequestPermissionsResult here.
 */
public class PermissionsManager {
    private final SparseArray<PermissionCallbacks> callbacks = new SparseArray<>();

    public PermissionCallbacks getPermissionCallbacks(int key) {
        return callbacks.get(key);
    }

    public void registerPermissionCallbacks(int key, PermissionCallbacks permissionCallbacks) {
        callbacks.put(key, permissionCallbacks);
    }

    /**
     * Calls onPermissionsAlreadyGranted at once when every permission is held; otherwise asks for
     * the missing ones, after the rationale when the system says one is due.
     */
    public void doCheckForPermissions(final Activity activity, final int key, int rationaleRes, String... perms) {
        final List<String> missing = new ArrayList<>();
        boolean rationale = false;
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
                // The rationale is shown if any missing permission needs one, not just the last
                // one checked.
                rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
            }
        }

        if (missing.isEmpty()) {
            PermissionCallbacks permissionCallbacks = callbacks.get(key);
            // Removing before calling lets the callback register again under the same key without
            // that new registration being removed.
            callbacks.remove(key);
            if (permissionCallbacks != null) {
                // It receives every requested permission, since all of them are already held.
                permissionCallbacks.onPermissionsAlreadyGranted(key, Arrays.asList(perms));
            }
        } else if (rationale) {
            new AlertDialog.Builder(activity)
                    .setMessage(rationaleRes)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), key);
                        }
                    })
                    // dismissed, the rationale ends the request as a refusal does
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // An empty result array makes every missing permission count as
                            // denied, e.g. missing [CAMERA] gives onPermissionsDenied with
                            // [CAMERA].
                            onRequestPermissionsResult(key, missing.toArray(new String[0]), new int[0]);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), key);
        }
    }

    public void onRequestPermissionsResult(int key, String[] permissions, int[] grantResults) {
        PermissionCallbacks permissionCallbacks = callbacks.get(key);
        callbacks.remove(key);
        if (permissionCallbacks == null) {
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no matching result counts as denied: with permissions [A, B] and
            // results [GRANTED], A is granted and B denied.
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        // Granted is reported only when nothing was denied and something was granted, so an empty
        // permissions array ends in onPermissionsDenied with an empty list.
        if (denied.isEmpty() && !granted.isEmpty()) {
            permissionCallbacks.onPermissionsGranted(key, granted);
        } else {
            permissionCallbacks.onPermissionsDenied(key, denied);
        }
    }
}
