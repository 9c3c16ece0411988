/*
 * Drives the service only through broadcasts. With the device's downloads held, it fills the three
 * running slots and queues a fourth request, then cancels the queued de_DE and the running en_US
 * and expects the cancel result, -4, for each. It then checks that the freed slot does not start
 * waiting work early, and that asking for en_US again reports an ordinary failure, -1, rather than
 * the cancel code.
 */
package com.evtatec.atk.rmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evtatec.atk.rmc.stubs.DeviceDownloads;
import com.evtatec.atk.rmc.stubs.ResourceServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** ACTION_CANCEL_LANG_UPDATE, for a queued and for a running update, then a new request for the latter. */
@RunWith(RobolectricTestRunner.class)
public class CancelLangUpdateTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void cancelEndsAQueuedAndARunningUpdate() throws Exception {
        Packs.startService();
        final Context context = RuntimeEnvironment.getApplication();
        final DeviceDownloads device = new DeviceDownloads(context);
        // Registered before any request is sent, so no result broadcast can be missed.
        final List<Intent> results = Packs.record(context, ResourceManagerIntent.ACTION_UPDATE_LANG_RESULT);

        // Three updates at most run at once: the fourth waits, and is listed as downloading.
        Packs.fillTheQueue(context, device);
        final List<List<String>> downloading = Packs.rows(context, ResourceManagerContract.Downloading.getContentURI());
        // Columns 1 and 2 of a Downloading row hold the language and the version; the queued
        // request is the last row.
        assertEquals(Arrays.asList("de_DE", "2.0"), downloading.get(downloading.size() - 1).subList(1, 3));

        Packs.send(context, ResourceManagerIntent.ACTION_CANCEL_LANG_UPDATE, "de_DE");
        assertEquals(-4, Packs.await(results, ResourceManagerIntent.ACTION_UPDATE_LANG_RESULT, "de_DE", null)
                .getIntExtra(ResourceManagerIntent.EXTRA_UPDATE_RESULT, 0));
        // The three still run, so a new request waits in its turn.
        Packs.send(context, ResourceManagerIntent.ACTION_UPDATE_LANG, "it_IT");
        // Idling the main looper delivers the broadcast to the service before its static wait list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("it_IT"), ResourceManagerService.getWaitForDownloadingLanguage());

        Packs.send(context, ResourceManagerIntent.ACTION_CANCEL_LANG_UPDATE, "en_US");
        assertEquals(-4, Packs.await(results, ResourceManagerIntent.ACTION_UPDATE_LANG_RESULT, "en_US", null)
                .getIntExtra(ResourceManagerIntent.EXTRA_UPDATE_RESULT, 0));
        // Cancelling a running download leaves no en_US folder under the version directory.
        assertFalse(new File(Packs.localVersionDir(context), "en_US").exists());

        // Asked again while fr_FR and fr_CA still run, en_US fails on a server that no longer
        // serves it: that failure is no cancel.
        results.clear();
        // Only latest.txt is copied, so the new server root lists the languages but holds none of
        // their pack folders.
        Files.copy(Packs.SERVER.resolve("latest.txt"), temp.getRoot().toPath().resolve("latest.txt"));
        ResourceServer.serve(temp.getRoot().toPath());
        Packs.send(context, ResourceManagerIntent.ACTION_UPDATE_LANG, "en_US");
        assertEquals(-1, Packs.await(results, ResourceManagerIntent.ACTION_UPDATE_LANG_RESULT, "en_US", null)
                .getIntExtra(ResourceManagerIntent.EXTRA_UPDATE_RESULT, 0));
    }
}
