package com.evtatec.atk.rmc;

/**
 * Intent definition for the {@link ResourceManagerService}
 **/
public class ResourceManagerIntent {

    /** The operation has been successfully done **/
    public static final int RESULT_SUCCESS = 0;
    /** The operation failed **/
    public static final int RESULT_FAILURE = -1;
    /** The operation failed because there is no space left on device **/
    public static final int RESULT_FAILURE_NO_SPACE_LEFT = -2;
    /** The operation failed because storage media have been removed **/
    public static final int RESULT_FAILURE_MEDIA_REMOVED = -3;
    /** The operation has been cancelled by the user **/
    public static final int RESULT_FAILURE_USER_CANCEL = -4;
    /** The operation failed since user denies permission **/
    public static final int RESULT_FAILURE_USER_DENIED_PERMISSION = -5;

    /** Prefix of the action and extra names below **/
    public static String PREFIX = ResourceManagerContract.getAuthority() + ".com.evtatec.atk.rmc.";
    /**
     * Literal class name, not built from PREFIX, so definePrefix leaves it unchanged.
     */
    public static String RESOURCE_MANAGER_SERVICE_NAME = "com.evtatec.atk.rmc.ResourceManagerService";

    /** Broadcast intent to start an update of a specific language **/
    public static String ACTION_UPDATE_LANG = PREFIX + "ACTION_UPDATE_LANG";
    /** Broadcast intent to provide a progress status from an update of a specific language **/
    public static String ACTION_UPDATE_LANG_PROGRESS = PREFIX + "ACTION_UPDATE_LANG_PROGRESS";
    /** Broadcast intent to provide a result status from an update of a specific language **/
    public static String ACTION_UPDATE_LANG_RESULT = PREFIX + "ACTION_UPDATE_LANG_RESULT";
    /** Broadcast intent to cancel an update of a specific language **/
    public static String ACTION_CANCEL_LANG_UPDATE = PREFIX + "ACTION_CANCEL_LANG_UPDATE";
    /** Broadcast intent to delete a specific language **/
    public static String ACTION_DELETE_LANG = PREFIX + "ACTION_DELETE_LANG";
    /** Broadcast intent to provide result status from a delete of a specific language **/
    public static String ACTION_DELETE_LANG_RESULT = PREFIX + "ACTION_DELETE_LANG_RESULT";

    /** Intent extra key to specify a language **/
    public static String EXTRA_LANG_KEY = PREFIX + "EXTRA_LANG";
    /** Intent extra key to specify a language name **/
    public static String EXTRA_LANG_NAME = PREFIX + "EXTRA_LANG_NAME";
    /** Intent extra key for a notification intent **/
    public static String EXTRA_NOTIFICATION_INTENT = PREFIX + "EXTRA_NOTIFICATION_INTENT";
    /** Intent extra key for a language alias (deprecated, use {@link #EXTRA_LANG_KEY} instead)**/
    @Deprecated
    public static String EXTRA_LANG = EXTRA_LANG_KEY;
    /** Intent extra to provide information on whether a language is preloaded (non-updatable) or not**/
    public static String EXTRA_LANG_PRELOADED = PREFIX + "EXTRA_LANG_PRELOADED";
    /** Intent extra key for an update progress status **/
    public static String EXTRA_PROGRESS = PREFIX + "EXTRA_PROGRESS";
    /** Intent extra key to specify the total size of a update operation **/
    public static String EXTRA_TOTAL_SIZE = PREFIX + "EXTRA_TOTAL_SIZE";
    /** Intent extra key to specify the size an update operation **/
    public static String EXTRA_PROGRESS_SIZE = PREFIX + "EXTRA_PROGRESS_SIZE";
    /** Intent extra key for update operation result (one of the RESULT_* values) **/
    public static String EXTRA_UPDATE_RESULT = PREFIX + "EXTRA_UPDATE_RESULT";
    /** Intent extra key for delete operation result (one of {@link #RESULT_SUCCESS}, {@link #RESULT_FAILURE}) **/
    public static String EXTRA_DELETE_RESULT = PREFIX + "EXTRA_DELETE_RESULT";
    /** Intent extra key for pending intent during update operaiton **/
    public static String EXTRA_PENDING_INTENT = PREFIX + "EXTRA_PENDING_INTENT";
    /** Intent extra key for notification title on update operation **/
    public static String EXTRA_NOTIFICATION_TITLE = PREFIX + "EXTRA_NOTIFICATION_TITLE";
    /** Intent extra key for notification text on update operation **/
    public static String EXTRA_UPDATE_SUCCESS_TEXT = PREFIX + "EXTRA_UPDATE_SUCCESS_TEXT";
    /** Intent extra key for notification text on failed update operation **/
    public static String EXTRA_UPDATE_FAILED_TEXT = PREFIX + "EXTRA_UPDATE_FAILED_TEXT";

    /**
     * Rebuilds every prefixed action and extra name from newPrefix, which is used verbatim with no
     * separator added. definePrefix("a.b.") gives ACTION_UPDATE_LANG = "a.b.ACTION_UPDATE_LANG".
     * Call it before ResourceManagerService.onCreate, because the service copies the action
     * strings into its IntentFilters there and later changes do not reach registered receivers.
     * Senders and the service must agree on the prefix, or broadcasts are not matched.
     */
    public static void definePrefix (String newPrefix) {
        PREFIX = newPrefix;
        ACTION_UPDATE_LANG = PREFIX + "ACTION_UPDATE_LANG";
        ACTION_UPDATE_LANG_PROGRESS = PREFIX + "ACTION_UPDATE_LANG_PROGRESS";
        ACTION_UPDATE_LANG_RESULT = PREFIX + "ACTION_UPDATE_LANG_RESULT";
        ACTION_CANCEL_LANG_UPDATE = PREFIX + "ACTION_CANCEL_LANG_UPDATE";
        ACTION_DELETE_LANG = PREFIX + "ACTION_DELETE_LANG";
        ACTION_DELETE_LANG_RESULT = PREFIX + "ACTION_DELETE_LANG_RESULT";
        // The key is built with the suffix "EXTRA_LANG", not "EXTRA_LANG_KEY", so that senders and
        // receivers match the same extra name.
        EXTRA_LANG_KEY = PREFIX + "EXTRA_LANG";
        EXTRA_LANG = EXTRA_LANG_KEY;
        EXTRA_LANG_NAME = PREFIX + "EXTRA_LANG_NAME";
        EXTRA_NOTIFICATION_INTENT = PREFIX + "EXTRA_NOTIFICATION_INTENT";
        EXTRA_LANG_PRELOADED = PREFIX + "EXTRA_LANG_PRELOADED";
        EXTRA_PROGRESS = PREFIX + "EXTRA_PROGRESS";
        EXTRA_TOTAL_SIZE = PREFIX + "EXTRA_TOTAL_SIZE";
        EXTRA_PROGRESS_SIZE = PREFIX + "EXTRA_PROGRESS_SIZE";
        EXTRA_UPDATE_RESULT = PREFIX + "EXTRA_UPDATE_RESULT";
        EXTRA_DELETE_RESULT = PREFIX + "EXTRA_DELETE_RESULT";
        EXTRA_PENDING_INTENT = PREFIX + "EXTRA_PENDING_INTENT";
        EXTRA_NOTIFICATION_TITLE = PREFIX + "EXTRA_NOTIFICATION_TITLE";
        EXTRA_UPDATE_SUCCESS_TEXT = PREFIX + "EXTRA_UPDATE_SUCCESS_TEXT";
        EXTRA_UPDATE_FAILED_TEXT = PREFIX + "EXTRA_UPDATE_FAILED_TEXT";
    }
}
