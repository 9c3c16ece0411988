package com.evtatec.atk.rmc;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This is the Java Contract for the Resource Manager's Content Provider.
 * The installed application can access contents via the Resource Manager
 * Service. The URIs are built using the access point, for instance
 * <i>content://com.evtatec.atk.rmc/langs</i>. The installed
 * applications can then access the right data with the <i>query()</i> method.<br>
 * For instance, <code>getContentURI()</code> from the <i>Langs</i>
 * convenience class returns the URI to the installed language data.
 */

public final class ResourceManagerContract {

    /**
     * default constructor is private.
     */
    private ResourceManagerContract() {
    }

    /**
     * Default authority. setAuthority replaces it for the whole process, and every getContentURI
     * reads it at call time.
     */
    private static String mAuthority = "com.evtatec.atk.rmc";

    /**
     * This function is used to set a new URI authority for the resource Manager
     * Service. This allows to define a application dependent behavior and support the multi activation.
     * A good authority name should be both as specific as possible as well as human readable (ex "com.evtatec.atk.samples.ptt")
     * No external call must be made to this function. It is used internaly.
     * @param authority The new authority name. must be non NULL
     * @hide
     */
    protected static final void setAuthority(String authority) {
        // The matcher is rebuilt right away, so URIs built with the previous authority stop
        // matching.
        mAuthority = authority;
        DataStorageProvider.initUriMatcher();
    }

    /**
     * This function is used to get the current URI authority for the resource Manager
     * Service. 
     * No external call must be made to this function. It is used internaly.
     * @return the current authority name
     * @hide
     */
    public static final String getAuthority() {
        return mAuthority;
    }

    /**
     * Convenience class for accessing the version of the Resource Manager
     * Service.
     * 
     * <h3>Content Provider key-value pairs</h3>
     * 
     * Values for each row are separated into:
     * 
     * <table>
     * <tr>
     * <th>Column
     * <th>Description
     * <tr>
     * <td>_ID <i>(int)</i>
     * <td>Key identifier.
     * <tr>
     * <td>{@link #COMPANY_NAME} <i>(string)</i>
     * <td>The name of the company.
     * <tr>
     * <td>{@link #VERSION_NAME} <i>(string)</i>
     * <td>The version name of the Resource Manager Service.
     * <tr>
     * <td>{@link #VERSION_CODE} <i>(int)</i>
     * <td>The internal version of the Resource Manager Service.
     * </table>
     */
    public static final class VersionInfo implements BaseColumns {
        private VersionInfo() {
        }

        /** Company name. */
        public static final String COMPANY_NAME = "company_name";
        /** Resource Manager Service version name. */
        public static final String VERSION_NAME = "version_name";
        /** Resource Manager Service version code. */
        public static final String VERSION_CODE = "version_code";

        /**
         * Gets a content URI to the version information of the Resource
         * Manager Service.
         * 
         * @return A URI such as <i>content://com.evtatec.[...]/version</i> on
         *         which you can use the {@link android.content.ContentResolver#query} method.
         */
        public static final Uri getContentURI() {
            // The provider answers this URI with a single row whose _ID is 0.
            return Uri.parse("content://" + getAuthority() + "/version");
        }
    }

    /**
     * Convenience class for accessing the installed recognition engines.
     * 
     * <h3>Content Provider key-value pairs</h3>
     * 
     * Values for each row are separated into:
     * 
     * <table>
     * <tr>
     * <th>Column
     * <th>Description
     * <tr>
     * <td>_ID <i>(int)</i>
     * <td>Key identifier.
     * <tr>
     * <td>{@link #PATH} <i>(string)</i>
     * <td>The path to the local storage.
     * <tr>
     * <td>{@link #VERSION} <i>(string)</i>
     * <td>The version of the recognition engine.
     * </table>
     */
    public static final class Engine implements BaseColumns {
        private Engine() {
        }

        /** The version of the recognition engine (string). */
        public static final String VERSION = "version";
        /** The path to the recognition engine (string). */
        public static final String PATH = "path";

        /**
         * Gets a content URI from the engine's content provider to the
         * installed engine's location.
         * 
         * @return A URI such as <i>content://com.evtatec.[...]/engine</i> on
         *         which you can use the {@link android.content.ContentResolver#query} method.
         */
        public static final Uri getContentURI() {
            // One row per installed engine library. _ID is the row's position, and the order can
            // change after a cache rebuild.
            return Uri.parse("content://" + getAuthority() + "/engine");
        }
    }

    /**
     * Convenience class for accessing the languages that have an update
     * available on the server.<br>
     * Values for each row are separated into:
     * 
     * <table>
     * <tr>
     * <th>Column
     * <th>Description
     * <tr>
     * <td>_ID <i>(int)</i>
     * <td>Key identifier.
     * <tr>
     * <td>{@link #LANG} <i>(string)</i>
     * <td>The language to update.
     * <tr>
     * <td>{@link #VERSION} <i>(string)</i>
     * <td>The latest version of the language available on the server.
     * </table>
     * 
     */
    public static final class Updates implements BaseColumns {
        private Updates() {
        }
        
        /** The name of the language to update (string). */
        public static final String LANG = "lang";

        /** The latest version of the language on the server (string). */
        public static final String VERSION = "version";
        /**
         * The last available version, which is not necessary the
         * latest version (string).
         */
        public static final String LAST_AVAILABLE_VERSION = "lastAvailableVersion";

        /**
         * Gets a content URI to the available language updates.
         * 
         * @return A URI such as <i>content://com.evtatec.[...]/updates</i> on
         *         which you can use the {@link android.content.ContentResolver#query} method.
         */
        public static final Uri getContentURI() {
            // Lists languages that are not installed locally or whose local version is older than
            // the server's. All rows share the single server version, and nothing is listed when
            // the server list failed to parse.
            return Uri.parse("content://" + getAuthority() + "/updates");
        }
    }

    /**
     * Convenience class for managing downloading languages. Languages are
     * retrieved from the resource manager service.<br>
     * Languages installations are provided as a cursor with the following
     * iterative values:
     * <ul>
     * <li>The name of the language to install,
     * <li>The just-in-time version of the language.
     * </ul>
     * 
     * <h3>Content Provider key-value pairs</h3>
     * 
     * Values for each row are separated into:
     * 
     * <table>
     * <tr>
     * <th>Column
     * <th>Description
     * <tr>
     * <td>_ID <i>(int)</i>
     * <td>Key identifier.
     * <tr>
     * <td>{@link #LANG} <i>(string)</i>
     * <td>The language to install.
     * <tr>
     * <td>{@link #VERSION} <i>(string)</i>
     * <td>The just in time version of the language.
     * </table>
     * 
     */
    public static final class Downloading implements BaseColumns {

        private Downloading() {
        }
        /**
         * The name of the language to be downloaded (string). Example: "en-US",
         * "fr-FR", "en-UK", "fr-CA".
         */
        public static final String LANG = "lang";
        /** The just-in-time version of the language (string). */
        public static final String VERSION = "version";

        /**
         * Gets a content URI to the languages being downloaded.
         * 
         * @return A URI such as <i>content://com.evtatec.[...]/downloading</i>.
         */

        public static final Uri getContentURI() {
            // Rows cover the languages being downloaded, then the queued ones. Queued languages
            // get the highest version found among the downloading ones.
            return Uri.parse("content://" + getAuthority() + "/downloading");
        }
    }

    /**
     * Convenience class for accessing the language data. <br>
     * Values for each row are separated into:
     * 
     * <table>
     * <tr>
     * <th>Column
     * <th>Description
     * <tr>
     * <td>_ID <i>(int)</i>
     * <td>Key identifier.
     * <tr>
     * <td>{@link #LANG} <i>(string)</i>
     * <td>The name of the language.
     * <tr>
     * <td>{@link #VERSION} <i>(string)</i>
     * <td>The version of the language.
     * </table>
     * 
     */
    public static final class Langs implements BaseColumns {

        private Langs() {
        }

        /**
         * The name of the language (string). Example: "en-US", "fr-FR",
         * "en-UK", "zh-CN".
         */
        public static final String LANG = "lang";
        /** The version of the language (string). */
        public static final String VERSION = "version";
        /**
         * The last available version of the language, which is not necessary
         * the latest version (string) */
        public static final String LAST_AVAILABLE_VERSION = "lastAvailableVersion";
        /**
         * tells if the Language is installed in the preload path of the
         * Resource Manager (boolean)
         */
        public static final String PRELOADED = "preloaded";

        /**
         * Gets a content URI to the installed languages.
         * 
         * @return A URI such as <i>content://com.evtatec.[...]/langs</i>.
         */

        public static final Uri getContentURI() {
            // Language-specific entries are left out. LAST_AVAILABLE_VERSION repeats VERSION
            // unless the last-available lookup is enabled and the server returns a version.
            return Uri.parse("content://" + getAuthority() + "/langs");
        }
    }

    /**
     * Convenience class for accessing the modes of a language. <br>
     * Values for each row are separated into:
     * 
     * <table>
     * <tr>
     * <th>Column
     * <th>Description
     * <tr>
     * <td>_ID <i>(int)</i>
     * <td>Key identifier.
     * <tr>
     * <td>{@link #MODE} <i>(string)</i>
     * <td>The name of the mode.
     * <tr>
     * <td>{@link #SPEED_QUALITY_COMPROMISE} <i>(int)</i>
     * <td>The speed/quality compromise of the mode.
     * </table>
     * 
     */
    public static final class Mode implements BaseColumns {

        /**
         * Mode rows come from "langs/<lang>". For a known language, a final "langfile" row with
         * compromise 0 is always added after its modes.
         */
        private Mode() {
        }

        /**
         * The name of the mode (string). Example: "cursive", "cursive-lm",
         * "mixed".
         */
        public static final String MODE = "mode";
        /** The speed/quality compromise of the mode (int). */
        public static final String SPEED_QUALITY_COMPROMISE = "speed_quality_compromise";
    }

    /**
     * Convenience class for accessing the resources. <br>
     * Values for each row are separated into:
     * 
     * <table>
     * <tr>
     * <th>Column
     * <th>Description
     * <tr>
     * <td>_ID <i>(int)</i>
     * <td>Key identifier.
     * <tr>
     * <td>{@link #RESOURCE} <i>(string)</i>
     * <td>The path to the resource.
     * </table>
     * 
     */
    public static final class Resource implements BaseColumns {

        /**
         * Resource rows come from "langs/<lang>/<mode>". The "langfile" mode returns the .lang
         * file path as its only row.
         */
        private Resource() {
        }

        /** The path to the resource (string). */
        public static final String RESOURCE = "resource";

    }

    /**
     * Convenience class for requesting a refresh of the remote data.
     */
    public static final class Refresh implements BaseColumns {

        private Refresh() {
        }

        /**
         * Gets a content URI that triggers a refresh of the remote data.
         *
         * @return A URI such as <i>content://com.evtatec.[...]/refresh</i>.
         */
        public static final Uri getContentURI() {
            // Querying this URI returns a null cursor, so callers must not read from the result.
            return Uri.parse("content://" + getAuthority() + "/refresh");
        }
    }
}
