/*
 * Requests WRITE_EXTERNAL_STORAGE when started, passes the request code and grant results to one
 * static listener, and then finishes. The request code comes from the starting intent's
 * "requestID" extra and defaults to 0. A static flag stops a recreated instance from asking again
 * while a request is already pending. The flag is cleared when the result arrives.
 */
package com.evtatec.atk.rmc.util;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

/**
 * Activity that requests the storage write permission and reports the result.
 */
public class PermissionActivity extends Activity {

    public static final String INTENT_KEY_REQUEST_ID = "requestID";
    /**
     * Static, so one listener serves every instance, and setting a new one replaces the old.
     */
    private static OnPermissionResultListener mOnPermissionsResultListener = null;
    private static boolean isPermissionPopupBeingShown = false;	//To prevent invoking requestStorageWritePermission twice.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the request ID from the starting intent.
        int requestId = getIntent().getIntExtra(INTENT_KEY_REQUEST_ID, 0);

        // If the activity is recreated, for example on rotation, while the dialog is showing, this
        // skips a second request.
        if(!isPermissionPopupBeingShown) {
            requestStorageWritePermission(requestId);
        }
        isPermissionPopupBeingShown = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        isPermissionPopupBeingShown = false;
        if (mOnPermissionsResultListener != null) {
            // The request code and grant results are handed on as received.
            mOnPermissionsResultListener.onPermissionResult(requestCode, grantResults);
        }

        // The activity only hosts the request, so it closes once the result has been delivered.
        finish();
    }

    /**
     * Add the {@link OnPermissionResultListener} that will be notified about the permission result.
     * @param listener The new listener
     */
    public static void setOnPermissionsResultListener(OnPermissionResultListener listener) {
        mOnPermissionsResultListener = listener;
    }

    /**
     * Listener notified about the permission result.
     */
    public interface OnPermissionResultListener {
        /**
         * Triggered when WRITE_EXTERNAL_STORAGE is accepted or refused.
         */
        void onPermissionResult(int requestCode, int[] results);
    }

    public void requestStorageWritePermission(int permissionReqNum) {
        requestPermissions(
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            permissionReqNum);
    }
}
