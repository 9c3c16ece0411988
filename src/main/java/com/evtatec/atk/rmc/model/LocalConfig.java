/*
 * Process-wide storage settings: fixed file and folder names, plus public static fields that other
 * code assigns at startup and that the two path getters normalize. getLocalPath and getPreloadPath
 * both store their result back into the static field, adding a trailing separator so callers can
 * append file names directly. Nothing here is synchronized or reset, so the first local path
 * computed stays in effect for the life of the process.
 */
package com.evtatec.atk.rmc.model;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Configuration for local storage.
 */
public final class LocalConfig {

    private static final boolean DBG = false;

    private static final String TAG = LocalConfig.class.getSimpleName();

    /**
     * Evaluated once, when the class loads, from the external storage path at that moment.
     */
    public static final String TEST_DIR = Environment.getExternalStorageDirectory().getPath() + "/VODB_debug/";
    public static final String TEST_CONFIG_FILE = "configuration.txt";

    // Patterns used for downloading files
    public static final String FILES_TXT = "files.txt";
    public static final String RESOURCES_TXT = "resources.txt";
    public static final String LIB = "lib";
    public static final String MUL = "mul";
    public static final String MATH = "nlg_math";
    public static final String SHAPE = "nlg_shape";
    public static final String MUSIC = "nlg_music";
    public static final String ANALYZER = "nlg_analyzer";
    public static final String SYMBOL = "nlg_symbol";
    public static final String LANG_FILE = "langfile";

    /**
     * element that points to local path of installed langpacks
     */
    public static String sLocalPath = null;
    public static final String VO_PREFIX = "tempoVoFiles";

    public static final String CHECKED = "checked";

    /**
     * Computes the local files storage parent directory.
     *
     * @param context
     *            Activity context.
     * @return File path string.
     */
    public static String getLocalPath(final Context context) {
        // An unset or empty value is derived from the app's files directory. A value that is
        // already set only gets a trailing separator added.
        if (sLocalPath == null || sLocalPath.length() == 0) {
            // Drops the last six characters of the files directory path, which is a trailing
            // "/files", and appends the folder name. For "/data/data/app/files" the result is
            // "/data/data/app/VODB/".
            sLocalPath = context.getFilesDir().getPath().substring(0, context.getFilesDir().getPath().length() - 6) + "/VODB/";
        }
        else if(!sLocalPath.endsWith(File.separator)) {
            sLocalPath = sLocalPath + File.separator;
        }

        return sLocalPath;
    }

    /**
     * element that points to path where langpacks may be pre-installed into this
     * applications folder
     */
    public static String sPreloadPath = null;

    /**
     * Unlike getLocalPath, there is no fallback: the result stays null or empty when unset. A
     * value such as "a/b" is stored back as "a/b/".
     */
    public static final String getPreloadPath() {
        if (sPreloadPath != null && sPreloadPath.length() != 0) {
            if(!sPreloadPath.endsWith(File.separator)) {
                sPreloadPath = sPreloadPath + File.separator;
            }
        }
        return sPreloadPath;
    }

    public static boolean sUsePreloadPath = false;
    public static boolean sUseLibFolder = false;
    public static boolean sUseLastAvailableVersion = true;
    public static boolean sUseNlgResExplicitDownload = false;
    public static boolean sUseMathFolder = false;
    public static boolean sUseShapeFolder = false;
    public static boolean sUseMusicFolder = false;
    public static boolean sUseAnalyzerFolder = false;
    public static boolean sUseSymbolFolder = false;
    public static String sBroadcastPermission;
    public static int sConnectionTimeout = 1500;
    public static int sConnectionExtendedTimeout = 7500;

    private LocalConfig() {

    }

}
