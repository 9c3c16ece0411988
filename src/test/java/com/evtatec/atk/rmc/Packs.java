/*
 * Helpers shared by the service and provider tests. startService must come first, since it resets
 * the static local path and starts serving stubs/server before the service is created. install
 * copies a language from the server's 2.0 folder into a version folder, together with its list
 * and, optionally, its marker. rows reads any provider query as text, while record and send act as
 * a client of the broadcasts, with recording done before sending. fillTheQueue and await step the
 * main looper, and any held downloads, until the expected state or broadcast appears, and fail
 * after 30 seconds.
 */
package com.evtatec.atk.rmc;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.evtatec.atk.rmc.model.LocalConfig;
import com.evtatec.atk.rmc.stubs.DeviceDownloads;
import com.evtatec.atk.rmc.stubs.ResourceServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lays out the stand-in server's packs (stubs/server) as a device holds them once installed, reads
 * the provider as a client does, and plays a client of the service's broadcasts.
 */
final class Packs {

    /**
     * Relative to the directory the tests run in; it holds latest.txt and one folder per version.
     */
    static final Path SERVER = Paths.get("stubs", "server");
    /**
     * The only version the server folder offers, and also the name of the local version folder.
     */
    static final String VERSION = "2.0";

    private Packs() {
    }

    /**
     * Creates the service as Android does on startService, on a device with storage, with the
     * stand-in server serving; the settings are static, so the local path is the app's own again.
     */
    static ResourceManagerService startService() throws IOException {
        LocalConfig.sLocalPath = null;
        ResourceServer.serve(SERVER);
        // Set before create(), so the service starts on a device whose external storage is
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.buildService(ResourceManagerService.class).create().get();
    }

    /** The folder of the server's version under the local path. */
    static File localVersionDir(Context context) {
        return new File(LocalConfig.getLocalPath(context), VERSION);
    }

    /**
     * Copies the server's folder of a language into versionDir, with its resources list beside it
     * and, once the download is complete, its checked marker.
     */
    static File install(File versionDir, String lang, boolean checked) throws IOException {
        final File dir = new File(versionDir, lang);
        dir.mkdirs();
        // Every file in the language's server folder is copied, replacing earlier copies, so
        // install can run twice on the same folder.
        for (File file : SERVER.resolve(VERSION).resolve(lang).toFile().listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (checked) {
            // The marker is what makes the provider list the folder as installed rather than as
            // downloading.
            new File(dir, "checked").createNewFile();
        }
        // Each install rewrites resources.txt from the server's latest.txt, so the version folder
        // always lists what the server offers.
        Files.copy(SERVER.resolve("latest.txt"), new File(versionDir, "resources.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
        return dir;
    }

    /** The rows of a provider query, each as its column values in text. */
    static List<List<String>> rows(Context context, Uri uri) {
        final List<List<String>> rows = new ArrayList<>();
        // A query that returns no cursor cannot be read here; the Refresh test calls the resolver
        // directly for that reason.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                final String[] row = new String[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    // Every column is read as text, so numbers and flags compare as strings such
                    // as "0" and "true".
                    row[i] = cursor.getString(i);
                }
                rows.add(Arrays.asList(row));
            }
        }
        return rows;
    }

    /** Keeps every broadcast of the given actions. */
    static List<Intent> record(Context context, String... actions) {
        // Copy-on-write lets await loop over the list without a ConcurrentModificationException if
        // a broadcast is added during the loop.
        final List<Intent> received = new CopyOnWriteArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static void send(Context context, String action, String lang) {
        // Only the language extra is set; the optional notification texts are left out.
        context.sendBroadcast(new Intent(action).putExtra(ResourceManagerIntent.EXTRA_LANG_KEY, lang));
    }

    /**
     * Holds the device's downloads and asks for four updates: en_US, fr_FR and fr_CA run, and
     * de_DE, the fourth, is queued.
     */
    static void fillTheQueue(Context context, DeviceDownloads device) throws InterruptedException {
        // Holding keeps every started download pending, so the first three stay running and the
        // fourth has to wait.
        device.hold(true);
        send(context, ResourceManagerIntent.ACTION_UPDATE_LANG, "en_US");
        // A first download shows the service ready: requests are no longer held for its preparation.
        final long end = System.currentTimeMillis() + 30000;
        while (device.pending().isEmpty()) {
            assertTrue("No download started", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (String lang : new String[] {"fr_FR", "fr_CA", "de_DE"}) {
            send(context, ResourceManagerIntent.ACTION_UPDATE_LANG, lang);
        }
        // Delivers the three remaining requests to the service before the caller looks at its
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, and the device's downloads if any, until a broadcast for lang comes. */
    static Intent await(List<Intent> received, String action, String lang, DeviceDownloads device)
            throws InterruptedException {
        final long end = System.currentTimeMillis() + 30000;
        // Each pass idles the looper, checks every kept broadcast, then lets the held downloads
        // finish if a device was given.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                // Matches both the action and the language, and returns the first match, even one
                // received before this call.
                if (action.equals(intent.getAction())
                        && lang.equals(intent.getStringExtra(ResourceManagerIntent.EXTRA_LANG_KEY))) {
                    return intent;
                }
            }
            if (device != null) {
                device.deliver();
            }
            Thread.sleep(20);
        }
        fail("No " + action + " for " + lang);
        // fail throws, so this line is never reached; Java still requires a return value.
        return null;
    }
}
