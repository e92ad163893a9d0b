/*
 * Stand-in for the grant library's PermissionsResultAction (that library is not served by any
 * registry here): the callback that PermissionsManager answers.
 */
package com.anthonycr.grant;

public abstract class PermissionsResultAction {

    /** Every permission asked for is held. */
    public abstract void onGranted();

    /** The user refused this permission. */
    public abstract void onDenied(String permission);
}
