/*
 * Serves a read-only content provider whose rows are built on demand rather than stored. A static
 * UriMatcher maps each URI to a code, and query passes it to a builder that fills a MatrixCursor
 * from installed files, remote metadata or build constants. Engine and language lists are kept in
 * per-instance caches. Each cache is refilled under its own lock when it is empty or after
 * clearCache raises the shared static flags. onCreate must run first: it reflectively calls the
 * initializer, which may change the authority, and then builds the matcher. Mode and resource
 * queries read the lazily parsed LangConfig held by each cached language entry.
 */
package com.evtatec.atk.rmc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.evtatec.atk.rmc.ResourceManagerContract.Downloading;
import com.evtatec.atk.rmc.ResourceManagerContract.Engine;
import com.evtatec.atk.rmc.ResourceManagerContract.Langs;
import com.evtatec.atk.rmc.ResourceManagerContract.Mode;
import com.evtatec.atk.rmc.ResourceManagerContract.Resource;
import com.evtatec.atk.rmc.ResourceManagerContract.Updates;
import com.evtatec.atk.rmc.ResourceManagerContract.VersionInfo;
import com.evtatec.atk.rmc.core.FileSystemHelper;
import com.evtatec.atk.rmc.core.RemoteSystemHelper;
import com.evtatec.atk.rmc.model.LangConfig;
import com.evtatec.atk.rmc.model.LangConfig.IResource;
import com.evtatec.atk.rmc.model.LangConfig.LangMode;
import com.evtatec.atk.rmc.model.LocalConfig;
import com.evtatec.atk.rmc.util.Utils;
import com.evtatec.atk.rmc.util.Version;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/*
 * The data for language, engine and version are not in a database but are built from the
 * installed files
 */
public class DataStorageProvider extends ContentProvider {



    /**
     * These flags are static, so one clearCache call raises them for every provider instance in
     * the process. A cursor builder that finds a flag set rebuilds its cache from disk under the
     * cache lock instead of reusing it.
     */
    private static boolean CacheEngineNeedToBeRebuild = false;
    private static boolean CacheLangNeedToBeRebuild = false;

    private static final String TAG = DataStorageProvider.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * Match codes are returned by sUriMatcher and switched on by query and getType. Each must be
     * distinct and must differ from UriMatcher.NO_MATCH (-1), which falls to the default branch
     * and throws.
     */
    private static final int RECOGNITION_ENGINES = 1;
    private static final int RECOGNITION_ENGINE = 2;
    private static final int LANGUAGE_MODE = 3;
    private static final int LANGUAGE_MODE_RESOURCES = 4;
    private static final int LANGUAGES_UPDATE = 5;
    private static final int LANGUAGES_DOWNLOADING = 6;
    private static final int VERSION_INFO = 7;
    private static final int LANGUAGES = 0;
    private static final int REFRESH = 8;

    /**
     * Null until initUriMatcher runs. query and getType call match on it directly, so onCreate or
     * setAuthority must have run first.
     */
    private static UriMatcher sUriMatcher = null;

    /**
     * Installed languages keyed by language name. Every read and rebuild synchronizes on this map,
     * and buildLangCache is only called with that lock held.
     */
    private final HashMap<String, LangCacheEntry> mLangCache = new HashMap<String, LangCacheEntry>();
    /**
     * Installed engine libraries. A row's _ID in the engines cursor is the entry's index in this
     * list, and all access synchronizes on the list.
     */
    private final ArrayList<EngineCacheEntry> mEngineCache = new ArrayList<EngineCacheEntry>();


    /**
     * One engine library reported by FileSystemHelper.getLibs: the version as text and the path
     * mapped to it.
     */
    private class EngineCacheEntry {
        public String version;
        public String path;

        public EngineCacheEntry(String version, String path) {
            this.version = version;
            this.path = path;
        }
    }

    /**
     * Initialize Uri
     */
    static public void initUriMatcher() {
        // The current authority is read at this point, so setAuthority calls this again to
        // re-register every path under the new name. The matcher is built in a local and assigned
        // whole at the end rather than filled in place.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String AUTHORITY = ResourceManagerContract.getAuthority();
        matcher.addURI(AUTHORITY, "engine", RECOGNITION_ENGINES);
        // '#' matches only a numeric segment, such as engine/3, while '*' matches any single
        // segment.
        matcher.addURI(AUTHORITY, "engine/#", RECOGNITION_ENGINE);
        // langs/en-US hits LANGUAGE_MODE and langs/en-US/cursive hits LANGUAGE_MODE_RESOURCES.
        // Plain langs needs its own entry below because '*' requires a segment to be present.
        matcher.addURI(AUTHORITY, "langs/*", LANGUAGE_MODE);
        matcher.addURI(AUTHORITY, "langs/*/*", LANGUAGE_MODE_RESOURCES);
        matcher.addURI(AUTHORITY, "langs", LANGUAGES);
        matcher.addURI(AUTHORITY, "updates", LANGUAGES_UPDATE);
        matcher.addURI(AUTHORITY, "downloading", LANGUAGES_DOWNLOADING);
        matcher.addURI(AUTHORITY, "version", VERSION_INFO);

        matcher.addURI(AUTHORITY, "refresh", REFRESH);

        sUriMatcher = matcher;
    }

    /**
     * Only marks both caches stale. The rebuild happens lazily in the next cursor builder that
     * checks the flag while holding the cache lock.
     */
    public static void clearCache() {
        CacheEngineNeedToBeRebuild = true;
        CacheLangNeedToBeRebuild = true;
    }

    /**
     * Calls InitResourceManagerService.Initialize through reflection so configuration is applied
     * before the matcher is built. Each reflective failure, including an exception thrown inside
     * Initialize (wrapped as InvocationTargetException), is only logged, and startup continues
     * with whatever configuration is in place. Always returns true.
     */
    @Override
    public boolean onCreate() {

        /*
         * Call the initialization class through reflection
         */
        try {
            final Class<?> clazz = Class.forName("com.evtatec.atk.rmc.InitResourceManagerService");
            final Class<?>[] parameterTypes = { Resources.class };

            Method method = clazz.getDeclaredMethod("Initialize",parameterTypes);
            // The receiver is null because Initialize is static. The app Resources let it read the
            // configured string resources.
            method.invoke(null, getContext().getResources());

        } catch (ClassNotFoundException e) {
            Log.e("ResourceManagerService","",e);
        } catch (NoSuchMethodException e) {
            Log.i("ResourceManagerService","NoSuchMethodException ",e);
        } catch (IllegalArgumentException e) {
            Log.e("ResourceManagerService","IllegalArgumentException ",e);
        } catch (IllegalAccessException e) {
            Log.e("ResourceManagerService","IllegalAccessException ",e);
        } catch (InvocationTargetException e) {
            Log.e("ResourceManagerService","InvocationTargetException ",e);
        }
        
        // Must follow Initialize, since setAuthority may have changed the authority; building here
        // registers the paths under the final one.
        initUriMatcher();
        return true;
    }

    /**
     * All writes (delete, insert, update) throw UnsupportedOperationException. Contents come only
     * from files, remote metadata and build constants.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read Only URI");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only URI");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * projection, selection, selectionArgs and sortOrder are not read, so every URI yields its
     * builder's fixed columns in the builder's order.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        // A URI under another authority or an unregistered path gives NO_MATCH and reaches the
        // default branch, which throws IllegalArgumentException.
        final int res = sUriMatcher.match(uri);
        Cursor cursor;
        switch (res) {
            case LANGUAGES:
                cursor = buildLangsCursor();
                break;
            case LANGUAGE_MODE:
                final String lang = uri.getPathSegments().get(1);
                cursor = buildLangModesCursor(lang);
                break;
            case LANGUAGE_MODE_RESOURCES:
                // For langs/en-US/cursive the segments are [langs, en-US, cursive], giving
                // language en-US and mode cursive.
                final List<String> segments = uri.getPathSegments();
                final String lang2 = segments.get(1);
                final String mode = segments.get(2);
                cursor = buildLangModeResourcesCursor(lang2, mode);
                break;
            case RECOGNITION_ENGINES:
                cursor = buildEnginesCursor();
                break;
            case LANGUAGES_UPDATE:
                cursor = buildLanguagesUpdateCursor();
                break;
            case LANGUAGES_DOWNLOADING:
                cursor = buildLanguagesDownloadingCursor();
                break;
            case VERSION_INFO:
                cursor = buildVersionInfoCursor();
                break;
            case REFRESH:
                // The helper is constructed only for its side effect and then dropped. The caller
                // receives a null cursor, not an empty one.
                new RemoteSystemHelper(getContext(), true);
                cursor = null;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return cursor;
    }

    /**
     * Only LANGUAGE_MODE and RECOGNITION_ENGINE URIs have a MIME type. Every other code, including
     * matched ones such as langs or engine, throws IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        String mimeType = null;
        final int res = sUriMatcher.match(uri);
        switch (res) {
            case LANGUAGE_MODE:
                // List of Langs
                mimeType = "vnd.android.cursor.dir/com.evtatec.atk.rmc.langs";
                break;
            case RECOGNITION_ENGINE:
                mimeType = "vnd.android.cursor.dir/com.evtatec.atk.rmc.enginelocation";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return mimeType;
    }

    /**
     * Called only with the mEngineCache lock held. Entries follow the key iteration order of the
     * HashMap from getLibs, not version order, so _ID numbering follows that order.
     */
    private void buildEngineCache() {
        final FileSystemHelper fileSystemHelper = new FileSystemHelper(getContext());
        final HashMap<Version, String> libs = fileSystemHelper.getLibs();
        final Set<Version> versions = libs.keySet();
        // Cleared so that a rebuild replaces entries rather than appending them; an empty scan
        // leaves the list empty.
        mEngineCache.clear();
        for (Version version : versions) {
            mEngineCache.add(new EngineCacheEntry(version.toString(), libs.get(version)));
        }
    }

    private Cursor buildEnginesCursor() {
        final MatrixCursor cursor = new MatrixCursor(new String[] {
                BaseColumns._ID, Engine.VERSION, Engine.PATH
        });
        synchronized (mEngineCache) {
            // An empty cache also triggers a rescan, so with no engines installed the file system
            // is scanned on every engines query.
            if (mEngineCache.isEmpty() || CacheEngineNeedToBeRebuild) {
                buildEngineCache();
                CacheEngineNeedToBeRebuild = false;
            }
            final int size = mEngineCache.size();
            for (int i = 0; i < size; i++) {
                final EngineCacheEntry entry = mEngineCache.get(i);
                // _ID is the list index, for example 0, 1, 2 for three engines.
                cursor.addRow(new Object[] {
                        i, entry.version, entry.path
                });
            }
            return cursor;
        }
    }

    /**
     * Called only with the mLangCache lock held. Replaces the whole map with every language
     * FileSystemHelper reports that has an installed path.
     */
    private void buildLangCache() {
        final FileSystemHelper fileSystemHelper = new FileSystemHelper(getContext());
        final Set<String> langs = fileSystemHelper.getLangs(); // get all the langs available on
                                                               // the device
        mLangCache.clear();
        for (String lang : langs) {
            final Version version = fileSystemHelper.getVersion(lang);
            final String path = fileSystemHelper.getPath(lang);
            // A reported language without a path gets no entry, so later mode and resource queries
            // for it return empty cursors.
            if (path == null) {
                Log.w(TAG, "Language " + lang + " is not installed!");
                continue;
            }
            final boolean preloaded = FileSystemHelper.isPreloadedPath(path);
            mLangCache.put(lang, new LangCacheEntry(version.toString(), path, preloaded, lang));
        }
    }

    /**
     * Produces one row per cached language, except those Utils.isSpecificLanguage accepts, with
     * installed version, last available version and preloaded flag.
     */
    private Cursor buildLangsCursor() {
        final MatrixCursor cursor = new MatrixCursor(new String[] {
                BaseColumns._ID, Langs.LANG, Langs.VERSION, Langs.LAST_AVAILABLE_VERSION,
                Langs.PRELOADED
        });
        // Stays empty unless the last-available option is on and the remote helper reports a
        // version. While it is empty, each row repeats the installed version as its last available
        // version.
        String lastAvailableLangsVersion = "";

        // InitResourceManagerService.Initialize turns this option off, so by default no
        // RemoteSystemHelper is created here.
        if (LocalConfig.sUseLastAvailableVersion) {
            final RemoteSystemHelper remoteSystemHelper = new RemoteSystemHelper(getContext());
            final Version lastAvailableVersion = remoteSystemHelper.getVersion();
            if (lastAvailableVersion != null) {
                lastAvailableLangsVersion = lastAvailableVersion.toString();
            }
        }

        synchronized (mLangCache) {
            // Rebuilt from disk when empty or after clearCache. The lock keeps concurrent queries
            // from reading a map that is being refilled.
            if (mLangCache.isEmpty() || CacheLangNeedToBeRebuild) {
                buildLangCache();
            }
            int i = 0;
            final Set<String> langs = mLangCache.keySet();
            for (String lang : langs) {
                // Skipped languages stay cached but get no row. i counts only rows added, so _IDs
                // run 0, 1, 2 without gaps.
                if (!Utils.isSpecificLanguage(lang)) {
                    final LangCacheEntry entry = mLangCache.get(lang);
                    if (lastAvailableLangsVersion.equals("")) {
                        cursor.addRow(new Object[] {
                                i, lang, entry.version, entry.version, entry.preloaded
                        });
                    } else {
                        cursor.addRow(new Object[] {
                                i, lang, entry.version, lastAvailableLangsVersion, entry.preloaded
                        });
                    }
                    i++;
                }
            }
            return cursor;
        }
    }

    /**
     * An unknown language gives an empty cursor. A known one gives one row per mode of its
     * LangConfig plus a trailing langfile row; for example, two modes yield _IDs 0 and 1 for them
     * and 2 for langfile.
     */
    private Cursor buildLangModesCursor(String lang) {
        final MatrixCursor cursor = new MatrixCursor(new String[] {
                BaseColumns._ID, Mode.MODE, Mode.SPEED_QUALITY_COMPROMISE
        });

        synchronized (mLangCache) {
            if (mLangCache.isEmpty() || CacheLangNeedToBeRebuild) {
                buildLangCache();
            }
            if (mLangCache.containsKey(lang)) {
                int i = 0;
                // The first access parses the language file, and a parse failure surfaces as a
                // RuntimeException out of query.
                final List<LangMode> langModes = mLangCache.get(lang).getLangConfig().getLangModes();
                for (LangMode langMode : langModes) {
                    // A mode without a compromise value is reported as 0.
                    final Integer speedQualityCompromise = langMode.speedQualityCompromise();
                    cursor.addRow(new Object[] {
                            i, langMode.getRefModeName(),
                            speedQualityCompromise == null ? 0 : speedQualityCompromise
                    });
                    i++;
                }
                // extra "langfile" mode pointing to the .lang file itself
                cursor.addRow(new Object[] {
                        i, "langfile", 0
                });
            }
            return cursor;
        }
    }

    /**
     * Resolves a language and mode to absolute resource file paths. An unknown language or mode
     * gives an empty cursor.
     */
    private Cursor buildLangModeResourcesCursor(String lang, String mode) {
        final MatrixCursor cursor = new MatrixCursor(new String[] {
                BaseColumns._ID, Resource.RESOURCE,
        });
        String path, voimConfigFile;

        synchronized (mLangCache) {
            if (mLangCache.isEmpty() || CacheLangNeedToBeRebuild) {
                buildLangCache();
                // Clearing the language flag after the rebuild lets later language queries reuse
                // this cache until clearCache runs again.
                CacheLangNeedToBeRebuild = false;
            }
            if (mLangCache.containsKey(lang)) {
                // "langfile" mode: return the path of the .lang file itself
                if (mode.equals("langfile")) {
                    path = mLangCache.get(lang).path;
                    // With path /data/res and language en-US this yields /data/res/en-US.lang
                    // where the separator is '/'.
                    voimConfigFile = path + File.separator + lang + ".lang";
                    cursor.addRow(new Object[] {
                            0, voimConfigFile
                    });
                } else {
                    final LangConfig langConfig = mLangCache.get(lang).getLangConfig();
                    final List<LangMode> langModes = langConfig.getLangModes();

                    List<IResource> files = null;
                    // The first mode whose reference name equals the requested one wins. With no
                    // match, files stays null and no rows are added.
                    for (LangMode langMode : langModes) {
                        if (langMode.getRefModeName().equals(mode)) {
                            files = langMode.resourceList();
                            break;
                        }
                    }

                    if (files != null) {
                        int i = 0;
                        // Each resource directory entry names a cached language whose path is
                        // searched for the files.
                        final List<IResource> dirs = langConfig.getResourceDir();
                        for (IResource file : files) {
                            // Directories are tried in list order, and the first one holding the
                            // file supplies its row, so a file present in two directories gets one
                            // row from the earlier one. A file found in none is left out, and i
                            // counts only rows added.
                            for (IResource dir : dirs) {
                                final LangCacheEntry entry = mLangCache.get(dir.name());
                                // A directory naming a language absent from the cache stops the
                                // whole lookup and returns the rows collected so far.
                                if (entry == null) {
                                    Log.e("ResourceManager", "Error of the parsing of lang file");
                                    return cursor;
                                }
                                path = entry.path;
                                final File f = new File(path + File.separator + file.name());
                                if (f.exists()) {
                                    cursor.addRow(new Object[] {
                                            i, f.getAbsolutePath(),
                                    });
                                    i++;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            return cursor;
        }
    }

    /**
     * Lists downloading languages with their versions first, then enqueued languages tagged with
     * the highest of those versions. Languages accepted by Utils.isSpecificLanguage are left out
     * of both.
     */
    private Cursor buildLanguagesDownloadingCursor() {
        final MatrixCursor cursor = new MatrixCursor(new String[] {
                BaseColumns._ID, Downloading.LANG, Downloading.VERSION,
        });
        final HashMap<String, Version> downloading = FileSystemHelper
                .getDownloadingLanguages(getContext());
        List<String> enqueuedLanguage = ResourceManagerService.getWaitForDownloadingLanguage();
        int i = 0;

        final Set<String> langs = downloading.keySet();
        Version topVersion = null;
        for (String lang : langs) {
            if (!Utils.isSpecificLanguage(lang)) {
                final Version versionInstalled = downloading.get(lang);
                // Keeps the greatest version by compareTo among the listed languages; that version
                // labels every enqueued language below.
                if (topVersion == null || topVersion.compareTo(versionInstalled) < 0) {
                    topVersion = versionInstalled;
                }

                cursor.addRow(new Object[] {
                        i++, lang, versionInstalled.toString(),
                });
            }
        }

        // With no language listed, enqueued languages get the text of a default-constructed
        // Version.
        if (topVersion == null) {
            topVersion = new Version();
        }
        for (String lang : enqueuedLanguage) {
            if (!Utils.isSpecificLanguage(lang)) {
                cursor.addRow(new Object[] {
                        i++, lang, topVersion.toString(),
                });
            }
        }

        /*
         * Remove temporary files when nothing is downloading anymore
         */
        if (i == 0 && downloading.isEmpty()) {
            // Runs only when no row was added and no hidden folder (mul, lib, nlg) is downloading
            // either. getExternalFilesDir returns null when external storage is unavailable, and
            // nothing is cleaned in that case.
            final File externalFilesDir = getContext().getExternalFilesDir(null);
            if (externalFilesDir != null) {
                final String downloadTempDirectoryPath = externalFilesDir.getAbsolutePath()
                        + "/DownloadTemp";
                FileSystemHelper.cleanDownloadFiles(downloadTempDirectoryPath);
            }
        }
        return cursor;
    }

    /**
     * Lists remote languages that are not installed locally, or whose installed version is older
     * than the remote one, each with the single remote version. Nothing is listed when the remote
     * resources failed to parse.
     */
    private Cursor buildLanguagesUpdateCursor() {
        final MatrixCursor cursor = new MatrixCursor(new String[] {
                BaseColumns._ID, Updates.LANG, Updates.VERSION,
        });
        // Constructed on every call with the same second argument as the refresh branch of query.
        final RemoteSystemHelper remoteSystemHelper = new RemoteSystemHelper(getContext(), true);
        final FileSystemHelper fileSystemHelper = new FileSystemHelper(getContext());

        /*
         * Only list updates when the remote resources were parsed without error
         */
        if (!remoteSystemHelper.hasResourcesParserfailed()) {
            final Set<String> remoteLangs = remoteSystemHelper.getLangs();
            // One version covers the whole remote set, so every row carries this same value.
            final Version remoteVersion = remoteSystemHelper.getVersion();
            int i = 0;
            for (String lang : remoteLangs) {
                // update if not installed or if remote version is newer than local version
                final String localMd5 = fileSystemHelper.getMd5(lang);
                // A missing local MD5 is taken as not installed, which skips the version
                // comparison.
                boolean needToUpdate = (localMd5 == null);
                if (!needToUpdate) {
                    final Version localVersion = fileSystemHelper.getVersion(lang);
                    // Only strictly newer remote versions count. An equal version gives compareTo
                    // 0 and no row.
                    if (remoteVersion.compareTo(localVersion) > 0) {
                        needToUpdate = true;
                    }
                }
                if (needToUpdate) {
                    cursor.addRow(new Object[] {
                            i++, lang, remoteVersion.toString(),
                    });
                }
            }
        }
        return cursor;
    }

    /**
     * Always one row with _ID 0, built from the BuildVersion constants.
     */
    private Cursor buildVersionInfoCursor() {
        final MatrixCursor cursor = new MatrixCursor(new String[] {
                BaseColumns._ID, VersionInfo.COMPANY_NAME, VersionInfo.VERSION_NAME,
                VersionInfo.VERSION_CODE,
        });

        cursor.addRow(new Object[] {
                0, BuildVersion.CompanyName, BuildVersion.VersionName, BuildVersion.VersionCode
        });

        return cursor;
    }

}
