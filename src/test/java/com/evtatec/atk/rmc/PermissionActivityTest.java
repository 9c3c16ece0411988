/*
 * Fills the service with three running updates and one queued update, then builds the permission
 * screen with request id 7. The screen must request write storage under that code. The test then
 * answers with a refusal and expects the service to fail the queued de_DE with the user-denied
 * result, and the screen to finish.
 */
package com.evtatec.atk.rmc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evtatec.atk.rmc.stubs.DeviceDownloads;
import com.evtatec.atk.rmc.util.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** The permission screen, started as Android starts it, answering the service. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Test
    public void aRefusalFailsTheQueuedUpdates() throws Exception {
        final ResourceManagerService service = Packs.startService();
        final Context context = RuntimeEnvironment.getApplication();
        final List<Intent> results = Packs.record(context, ResourceManagerIntent.ACTION_UPDATE_LANG_RESULT);
        // The downloads are held, so de_DE is still queued when the refusal arrives.
        Packs.fillTheQueue(context, new DeviceDownloads(context));
        // Registered before the screen is created, because the screen passes its answer to this
        // listener.
        PermissionActivity.setOnPermissionsResultListener(service);

        final PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class,
                new Intent(context, PermissionActivity.class).putExtra(PermissionActivity.INTENT_KEY_REQUEST_ID, 7)).create().get();
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Answered directly with the same code, because Robolectric shows no permission dialog.
        activity.onRequestPermissionsResult(7, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(ResourceManagerIntent.RESULT_FAILURE_USER_DENIED_PERMISSION,
                Packs.await(results, ResourceManagerIntent.ACTION_UPDATE_LANG_RESULT, "de_DE", null)
                        .getIntExtra(ResourceManagerIntent.EXTRA_UPDATE_RESULT, 0));
        assertTrue(activity.isFinishing());
    }
}
