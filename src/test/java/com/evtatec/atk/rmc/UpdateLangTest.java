/*
 * Each test starts the service against stubs/server, records the result and progress broadcasts,
 * and sends update requests. It waits through Packs.await with the device's downloads so they
 * complete. The tests cover a full install ending in a notification, success without downloading
 * when every needed pack is already checked, and -1 failures that leave no language folder, either
 * when a downloaded file does not match its list or when the server does not offer the language.
 */
package com.evtatec.atk.rmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evtatec.atk.rmc.stubs.DeviceDownloads;
import com.evtatec.atk.rmc.stubs.ResourceServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

/** ACTION_UPDATE_LANG, sent to the service as a client does, served by the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateLangTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;
    private DeviceDownloads device;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        Packs.startService();
        context = RuntimeEnvironment.getApplication();
        device = new DeviceDownloads(context);
        // Progress broadcasts are recorded too, so the final 100 percent progress can be found
        // after the result.
        received = Packs.record(context, ResourceManagerIntent.ACTION_UPDATE_LANG_RESULT,
                ResourceManagerIntent.ACTION_UPDATE_LANG_PROGRESS);
    }

    /**
     * Sends one request and waits for its result while letting held downloads through; returns 1
     * if the result carries no result extra.
     */
    private int update(String lang) throws InterruptedException {
        Packs.send(context, ResourceManagerIntent.ACTION_UPDATE_LANG, lang);
        return Packs.await(received, ResourceManagerIntent.ACTION_UPDATE_LANG_RESULT, lang, device)
                .getIntExtra(ResourceManagerIntent.EXTRA_UPDATE_RESULT, 1);
    }

    @Test
    public void updateDownloadsInstallsAndNotifies() throws Exception {
        // Built by hand to carry the notification title and the success and failure texts.
        context.sendBroadcast(new Intent(ResourceManagerIntent.ACTION_UPDATE_LANG)
                .putExtra(ResourceManagerIntent.EXTRA_LANG_KEY, "en_US")
                .putExtra(ResourceManagerIntent.EXTRA_NOTIFICATION_TITLE, "English")
                .putExtra(ResourceManagerIntent.EXTRA_UPDATE_SUCCESS_TEXT, "Installed")
                .putExtra(ResourceManagerIntent.EXTRA_UPDATE_FAILED_TEXT, "Failed"));
        final Intent result = Packs.await(received, ResourceManagerIntent.ACTION_UPDATE_LANG_RESULT, "en_US", device);

        assertEquals(0, result.getIntExtra(ResourceManagerIntent.EXTRA_UPDATE_RESULT, 1));
        // Already received by the time the result arrived, so no device is needed to find it.
        assertEquals(100, Packs.await(received, ResourceManagerIntent.ACTION_UPDATE_LANG_PROGRESS, "en_US", null)
                .getIntExtra(ResourceManagerIntent.EXTRA_PROGRESS, 0));
        final File enUS = new File(Packs.localVersionDir(context), "en_US");
        assertTrue(new File(enUS, "checked").exists());
        assertTrue(new File(enUS, "files.txt").exists());
        assertEquals("en_US", Packs.rows(context, ResourceManagerContract.Langs.getContentURI()).get(0).get(1));
        // The cur mode resolves to two files, one in en_US and one in mul, so the shared pack was
        // installed as well.
        assertEquals(2, Packs.rows(context, ResourceManagerContract.Langs.getContentURI().buildUpon()
                .appendPath("en_US").appendPath("cur").build()).size());
        // The notification follows the result broadcast.
        final ShadowNotificationManager notifications =
                Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Polls for up to 10 s, because the notification can arrive after the result broadcast.
        final long end = System.currentTimeMillis() + 10000;
        while (notifications.size() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("Installed", Shadows.shadowOf(notifications.getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void theInstalledVersionSucceedsWithoutDownloading() throws Exception {
        final File version = Packs.localVersionDir(context);
        // en_US and the shared packs it needs, all checked, so the update has nothing to download.
        for (String lang : new String[] {"en_US", "mul", "nlg_math", "nlg_shape", "nlg_analyzer", "nlg_symbol"}) {
            Packs.install(version, lang, true);
        }
        // Held, so any download that did start would remain in pending.
        device.hold(true);
        assertEquals(0, update("en_US"));
        assertTrue(device.pending().isEmpty());
    }

    @Test
    public void aFileWhoseMd5DiffersFromItsListFailsTheUpdate() throws Exception {
        // A copy of the server where fr_FR's first download is served with other, larger content
        // than its files.txt lists, while its .lang and the shared folders download beside it.
        final Path server = temp.getRoot().toPath();
        // Files.walk lists each directory before its contents, so every folder exists before its
        // files are copied into it.
        try (Stream<Path> files = Files.walk(Packs.SERVER)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, server.resolve(Packs.SERVER.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // 4 << 20 is 4194304 zero bytes, more than the size the list gives for the file.
        Files.write(server.resolve(Packs.VERSION).resolve("fr_FR").resolve("fr_FR-ak-cur.res"), new byte[4 << 20]);
        // The shared mul folder fails the same way first, and fails the language that needs it.
        final Path mul = server.resolve(Packs.VERSION).resolve("mul").resolve("mul-lk-text.res");
        Files.write(mul, new byte[4 << 20]);
        ResourceServer.serve(server);
        // en_US fails because mul, which it needs, fails its check, and no en_US folder is left
        // behind.
        assertEquals(-1, update("en_US"));
        assertFalse(new File(Packs.localVersionDir(context), "en_US").exists());
        // mul is restored from stubs/server, so fr_FR's failure comes from its own file.
        Files.copy(Packs.SERVER.resolve(server.relativize(mul).toString()), mul, StandardCopyOption.REPLACE_EXISTING);

        assertEquals(-1, update("fr_FR"));
        assertFalse(new File(Packs.localVersionDir(context), "fr_FR").exists());
    }

    @Test
    public void aLanguageTheServerDoesNotOfferFails() throws Exception {
        // de_DE is not in the server's list, so the update fails with -1 and creates no folder.
        assertEquals(-1, update("de_DE"));
        assertFalse(new File(Packs.localVersionDir(context), "de_DE").exists());
    }
}
