/*
 * Checks each table the provider serves by querying it through the ContentResolver and comparing
 * the rows as text. Packs are laid out on disk with Packs.install, under the 2.0 folder of the
 * local path or under a preload folder, and each query must reflect what is on disk at that
 * moment. Because LocalConfig and ServerConfig are static, setUp resets the paths, and the refresh
 * test restores the timeout it lowers. Other tests cover the provider's MIME types, its refusal of
 * writes and unknown URIs, the settings applied when it is created, and the copy of the asset
 * pack.
 */
package com.evtatec.atk.rmc;

import static com.evtatec.atk.rmc.Packs.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.evtatec.atk.rmc.ResourceManagerContract.Langs;
import com.evtatec.atk.rmc.model.LocalConfig;
import com.evtatec.atk.rmc.model.ServerConfig;
import com.evtatec.atk.rmc.stubs.ResourceServer;
import com.evtatec.atk.rmc.util.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** The provider's jobs, queried through the ContentResolver as client apps do. */
@RunWith(RobolectricTestRunner.class)
public class DataStorageProviderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;
    private File local;

    @Before
    public void setUp() {
        // The settings are static: each test starts from the app's own paths.
        LocalConfig.sLocalPath = null;
        LocalConfig.sPreloadPath = null;
        context = RuntimeEnvironment.getApplication();
        // The folder of version 2.0 under the app's local path; most installs in these tests go
        // there.
        local = Packs.localVersionDir(context);
    }

    private Uri uri(String path) {
        // Builds a URI from the contract's authority, so that sub-paths such as langs/en_US/cur
        // can be queried.
        return Uri.parse("content://" + ResourceManagerContract.getAuthority() + "/" + path);
    }

    @Test
    public void versionGivesOneRow() {
        // A single row: id 0, then the company, version name and version code from BuildVersion,
        // all read as text.
        assertEquals(asList(asList("0", BuildVersion.CompanyName, BuildVersion.VersionName, String.valueOf(BuildVersion.VersionCode))),
                rows(context, ResourceManagerContract.VersionInfo.getContentURI()));
    }

    @Test
    public void langsListsDownloadedAndPreloadedLanguagesOnly() throws Exception {
        Packs.install(local, "en_US", true);
        Packs.install(local, "mul", true);
        // mul and nlg_math are installed like languages, but the size check below shows the Langs
        // table leaves them out.
        Packs.install(local, "nlg_math", true);
        final File preload = temp.getRoot();
        Packs.install(preload, "fr_FR", true);
        // A downloaded copy wins over the preloaded one.
        Packs.install(preload, "en_US", true);
        // Set after the packs are laid out; the query below picks up the new preload path.
        ResourceManagerConfig.setPreloadPath(preload.getPath());

        final List<List<String>> langs = rows(context, Langs.getContentURI());
        // Sorted by language, column 1, so the check does not depend on the order the provider
        // returns.
        langs.sort(Comparator.comparing(row -> row.get(1)));
        // Columns 1 to 4 hold the language, two versions and a preloaded flag; en_US reads false
        // because its downloaded copy is the one listed.
        assertEquals(asList(asList("en_US", "2.0", "2.0", "false"), asList("fr_FR", "2.0", "2.0", "true")),
                asList(langs.get(0).subList(1, 5), langs.get(1).subList(1, 5)));
        assertEquals(2, langs.size());
    }

    @Test
    public void langModesListsTheLangFileModesThenLangfile() throws Exception {
        Packs.install(local, "en_US", true);
        // A last mode that ends the file with no blank line after it keeps its settings.
        final File frFR = Packs.install(local, "fr_FR", true);
        // fr_FR.lang is replaced by a header and one mode, cur, whose setting of 5 is the very
        // last text in the file.
        Files.write(new File(frFR, "fr_FR.lang").toPath(),
                "Language-Name: fr_FR\n\nName: cur\nSetSpeedQualityCompromise 5".getBytes());
        // en_US gives its .lang modes in file order, cur with 5 and text with 0, then a langfile
        // row added at the end.
        assertEquals(asList(asList("0", "cur", "5"), asList("1", "text", "0"), asList("2", "langfile", "0")),
                rows(context, uri("langs/en_US")));
        assertEquals(asList(asList("0", "cur", "5"), asList("1", "langfile", "0")), rows(context, uri("langs/fr_FR")));
        // An unknown language has no modes.
        assertEquals(0, rows(context, uri("langs/de_DE")).size());
    }

    @Test
    public void modeResourcesAreLookedUpInTheResourceDirectories() throws Exception {
        final File enUS = Packs.install(local, "en_US", true);
        final File mul = Packs.install(local, "mul", true);
        // Resource directories written from the line's start.
        final Path lang = new File(enUS, "en_US.lang").toPath();
        // Only the tab-indented AddResDir lines are rewritten; the rest of the .lang file stays as
        // the server's copy.
        Files.write(lang, new String(Files.readAllBytes(lang)).replace("\tAddResDir", "AddResDir").getBytes());
        // The cur mode resolves to absolute paths: one resource in en_US's own folder and one in
        // the shared mul folder.
        assertEquals(asList(asList("0", new File(enUS, "en_US-ak-cur.res").getAbsolutePath()),
                        asList("1", new File(mul, "mul-lk-text.res").getAbsolutePath())),
                rows(context, uri("langs/en_US/cur")));
        // The langfile mode gives the .lang file's own path, built from the folder's path rather
        // than its absolute path.
        assertEquals(asList(asList("0", enUS.getPath() + File.separator + "en_US.lang")),
                rows(context, uri("langs/en_US/langfile")));
    }

    @Test
    public void engineGivesTheInstalledLibFolder() throws Exception {
        final File lib = new File(local, "lib");
        lib.mkdirs();
        // The checked marker, files.txt and the engine library together make the 2.0 lib folder
        // count as ready.
        for (String name : new String[] {"checked", "files.txt", "libengine.so"}) {
            new File(lib, name).createNewFile();
        }
        // A lib folder holding nothing but its marker is not ready.
        new File(local.getParentFile(), "1.0/lib").mkdirs();
        new File(local.getParentFile(), "1.0/lib/checked").createNewFile();

        // Only the 2.0 row comes back, with its version and the lib folder's path.
        assertEquals(asList(asList("0", "2.0", lib.getPath())),
                rows(context, ResourceManagerContract.Engine.getContentURI()));
    }

    @Test
    public void downloadingListsFoldersWithoutTheirCheckedMarker() throws Exception {
        Packs.install(local, "en_US", true);
        Packs.install(local, "fr_FR", false);
        // fr_FR, installed without its marker, is the single downloading row: id, language and
        // version.
        assertEquals(asList(asList("0", "fr_FR", "2.0")),
                rows(context, ResourceManagerContract.Downloading.getContentURI()));
        // Still being downloaded, it is not listed as installed.
        assertEquals(1, rows(context, Langs.getContentURI()).size());

        // A hidden folder still downloading keeps the downloads' temporary files.
        new File(local, "fr_FR/checked").createNewFile();
        Packs.install(local, "mul", false);
        // A temporary file in the app's DownloadTemp folder; the assertion below shows that the
        // query leaves it in place.
        final File download = new File(context.getExternalFilesDir(null), "DownloadTemp/" + Utils.getRandomFileName());
        download.getParentFile().mkdirs();
        download.createNewFile();
        // Zero rows: fr_FR now has its marker, and mul, still without one, is not listed.
        assertEquals(0, rows(context, ResourceManagerContract.Downloading.getContentURI()).size());
        assertTrue(download.exists());
    }

    @Test
    public void updatesListsTheServersLanguagesNotInstalled() throws Exception {
        // Serves stubs/server, whose latest.txt offers the 2.0 packs.
        ResourceServer.serve(Packs.SERVER);
        Packs.install(local, "en_US", true);
        final List<String> updates = new ArrayList<>();
        for (List<String> row : rows(context, ResourceManagerContract.Updates.getContentURI())) {
            // Column 2 is the version offered and column 1 is the language.
            assertEquals("2.0", row.get(2));
            updates.add(row.get(1));
        }
        assertTrue(updates.containsAll(asList("fr_FR", "fr_CA", "mul")));
        assertFalse(updates.contains("en_US"));
    }

    @Test
    public void refreshStoresTheServersListLocally() throws Exception {
        ResourceServer.serve(Packs.SERVER);
        // Refresh returns no cursor; its result is the resources.txt file it writes.
        assertNull(context.getContentResolver().query(ResourceManagerContract.Refresh.getContentURI(), null, null, null, null));
        assertArrayEquals(Files.readAllBytes(Packs.SERVER.resolve("latest.txt")),
                Files.readAllBytes(new File(local, "resources.txt").toPath()));

        // A server that stops sending midway through a long list: the read times out, and the
        // retry's copy is stored as served, with no part of the first attempt written twice.
        final StringBuilder list = new StringBuilder("2.0\n7\n");
        for (int i = 0; list.length() < 20000; i++) {
            list.append("xx_").append(i).append("\tabc\n");
        }
        final byte[] body = list.toString().getBytes();
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port, which is read back to build
        // ServerConfig.SERVER.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            // Only the first request stalls: it announces the full length, sends 12000 bytes, then
            // holds the connection for a second, longer than the 300 ms timeout set below.
            final boolean stall = requests.incrementAndGet() == 1;
            exchange.getResponseBody().write(body, 0, stall ? 12000 : body.length);
            exchange.getResponseBody().flush();
            try {
                Thread.sleep(stall ? 1000 : 0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
        ServerConfig.SERVER = "http://localhost:" + server.getAddress().getPort() + "/";
        final int timeout = LocalConfig.sConnectionTimeout;
        // 300 ms makes the stalled read time out; the saved value is put back right after the
        // query, because the setting is static.
        LocalConfig.sConnectionTimeout = 300;
        context.getContentResolver().query(ResourceManagerContract.Refresh.getContentURI(), null, null, null, null);
        LocalConfig.sConnectionTimeout = timeout;
        server.stop(0);
        // Two requests in all: the stalled one and a single retry.
        assertEquals(2, requests.get());
        // The stored file equals the full body byte for byte, so none of the first attempt's 12000
        // bytes is left in it.
        assertArrayEquals(body, Files.readAllBytes(new File(local, "resources.txt").toPath()));
    }

    @Test
    public void typesAreGivenAndWritesRefused() {
        final ContentResolver resolver = context.getContentResolver();
        // A language's modes and the engine rows each report a dir MIME type named after their
        // table.
        assertEquals("vnd.android.cursor.dir/com.evtatec.atk.rmc.langs", resolver.getType(uri("langs/en_US")));
        assertEquals("vnd.android.cursor.dir/com.evtatec.atk.rmc.enginelocation", resolver.getType(uri("engine/0")));
        // Each write runs on its own, so insert, update and delete must all throw.
        for (Runnable write : new Runnable[] {
                () -> resolver.insert(Langs.getContentURI(), new ContentValues()),
                () -> resolver.update(Langs.getContentURI(), new ContentValues(), null, null),
                () -> resolver.delete(Langs.getContentURI(), null, null)}) {
            try {
                write.run();
                fail("The provider is read-only");
            } catch (UnsupportedOperationException expected) {
            }
        }
        try {
            // A path the provider does not match throws instead of returning null.
            resolver.query(uri("nothing"), null, null, null, null);
            fail("Unknown URI");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void initializeAppliesTheAppsSettings() throws Exception {
        // Android creates the provider on its first use, and its onCreate runs Initialize.
        rows(context, ResourceManagerContract.VersionInfo.getContentURI());
        assertEquals(context.getString(R.string.rmc_authority), ResourceManagerContract.getAuthority());
        // The server address, the action and extra names and the content URI are expected exactly
        // as the app's settings give them.
        assertEquals("http://localhost:8080/", ServerConfig.SERVER);
        assertEquals("com.evtatec.atk.rmc.ACTION_UPDATE_LANG", ResourceManagerIntent.ACTION_UPDATE_LANG);
        assertEquals("com.evtatec.atk.rmc.EXTRA_LANG", ResourceManagerIntent.EXTRA_LANG_KEY);
        assertEquals(ResourceManagerIntent.EXTRA_LANG_KEY, ResourceManagerIntent.EXTRA_LANG);
        assertEquals(Uri.parse("content://com.evtatec.atk.rmc/langs"), Langs.getContentURI());

        // The setters take effect on the next query.
        ResourceManagerConfig.setLocalPath(temp.getRoot().getPath());
        // Laid out under the new local path's 2.0 folder; the next query finds it there without
        // the provider being created again.
        Packs.install(new File(temp.getRoot(), Packs.VERSION), "fr_FR", true);
        assertEquals("fr_FR", rows(context, Langs.getContentURI()).get(0).get(1));
    }

    @Test
    @Config(shadows = DeviceAssetManager.class)
    public void initDefaultLangPackCopiesTheAssetPack() {
        // Copies the pack from the assets into the 2.0 folder and marks it checked, so it is
        // listed as installed.
        Utils.initDefaultLangPack(context, Packs.VERSION);
        assertTrue(new File(local, "en_US/checked").exists());
        assertEquals(asList("en_US", "2.0"), rows(context, Langs.getContentURI()).get(0).subList(1, 3));
    }
}
