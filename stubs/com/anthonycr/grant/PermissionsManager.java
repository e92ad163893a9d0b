/*
 * Stand-in for the grant library's PermissionsManager (that library is not served by any registry
 * here): asks for the permissions that the app's manifest requests and reports the answers.
 */
package com.anthonycr.grant;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsManager {

    private static final int REQUEST_CODE = 1;
    private static PermissionsManager sInstance;

    private final List<PermissionsResultAction> mPendingActions = new ArrayList<>();

    public static synchronized PermissionsManager getInstance() {
        if (sInstance == null) sInstance = new PermissionsManager();
        return sInstance;
    }

    /**
     * Calls action.onGranted at once when the manifest's permissions are all held, else asks the
     * user for the missing ones; the activity hands the answer to notifyPermissionsChange.
     */
    public synchronized void requestAllManifestPermissionsIfNecessary(Activity activity, PermissionsResultAction action) {
        List<String> missing = new ArrayList<>();
        for (String permission : getManifestPermissions(activity)) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            action.onGranted();
        } else {
            mPendingActions.add(action);
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    /** Calls onDenied for each refused permission, or onGranted when none was refused. */
    public synchronized void notifyPermissionsChange(String[] permissions, int[] results) {
        List<PermissionsResultAction> actions = new ArrayList<>(mPendingActions);
        mPendingActions.clear();
        for (PermissionsResultAction action : actions) {
            boolean granted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (results[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    action.onDenied(permissions[i]);
                }
            }
            if (granted) action.onGranted();
        }
    }

    private static String[] getManifestPermissions(Activity activity) {
        try {
            String[] permissions = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return permissions != null ? permissions : new String[0];
        } catch (PackageManager.NameNotFoundException e) {
            return new String[0];
        }
    }
}
