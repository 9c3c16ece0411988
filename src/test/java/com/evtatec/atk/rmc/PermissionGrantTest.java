/*
 * Stalls the service's preparation by running every paused AsyncTask on a thread that first waits
 * on a latch. An update sent during the stall must sit in the static wait list. The permission
 * screen then grants storage, and only after that grant is the latch opened. The queued en_US must
 * still finish with 0 once its downloads are delivered, which shows that a grant arriving before
 * the service is ready does not drop queued work.
 */
package com.evtatec.atk.rmc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.evtatec.atk.rmc.stubs.DeviceDownloads;
import com.evtatec.atk.rmc.util.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The permission screen's grant, handed to a service that is still preparing; in a class of its
 * own, as the service's queue and count are static.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionGrantTest {

    @Test
    public void aGrantBeforeTheServiceIsReadyKeepsTheQueuedUpdate() throws Exception {
        // The server's list is held back, so the service is still preparing when the grant comes.
        final CountDownLatch serverAnswers = new CountDownLatch(1);
        // Each task gets its own thread that waits on the latch, so no task runs before countDown.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                serverAnswers.await();
                task.run();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }).start());
        final ResourceManagerService service = Packs.startService();
        final Context context = RuntimeEnvironment.getApplication();
        final List<Intent> results = Packs.record(context, ResourceManagerIntent.ACTION_UPDATE_LANG_RESULT);
        Packs.send(context, ResourceManagerIntent.ACTION_UPDATE_LANG, "en_US");
        shadowOf(Looper.getMainLooper()).idle();
        // The request is queued and not started while preparation waits.
        assertEquals(Arrays.asList("en_US"), ResourceManagerService.getWaitForDownloadingLanguage());

        PermissionActivity.setOnPermissionsResultListener(service);
        // Request id 3 is used both to start the screen and in its answer.
        Robolectric.buildActivity(PermissionActivity.class, new Intent(context, PermissionActivity.class)
                        .putExtra(PermissionActivity.INTENT_KEY_REQUEST_ID, 3)).create().get()
                .onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new int[] {PackageManager.PERMISSION_GRANTED});
        // Opened only after the grant, so the grant reaches a service that is not yet ready.
        serverAnswers.countDown();
        // The device is passed so that await delivers the downloads the update starts; a default
        // of 1 makes a missing extra fail the check.
        assertEquals(0, Packs.await(results, ResourceManagerIntent.ACTION_UPDATE_LANG_RESULT, "en_US", new DeviceDownloads(context))
                .getIntExtra(ResourceManagerIntent.EXTRA_UPDATE_RESULT, 1));
    }
}
