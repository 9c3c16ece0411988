/*
 * Runs language update, cancel and delete requests that arrive as broadcasts, and keeps only a few
 * updates in flight at once. onCreate registers the receivers and starts a background preparation.
 * Until that preparation finishes, update requests are queued, and a cancel receiver can withdraw
 * queued ones. Preparation posts to mHandler, whose prepareFinished drains the queue. Each
 * dispatched request becomes a MSG_VO_MAKE_UPDATE message, which makeUpdate turns into a
 * LanguageUpdater kept per language key. Each ACTION_UPDATE_LANG_RESULT frees a slot and pulls the
 * next queued request, and the receivers and prepareFinished change the static queue and counter
 * while holding the queue's monitor.
 */
package com.evtatec.atk.rmc;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.evtatec.atk.rmc.core.FileSystemHelper;
import com.evtatec.atk.rmc.core.LanguageUpdater;
import com.evtatec.atk.rmc.core.RemoteSystemHelper;
import com.evtatec.atk.rmc.helper.LanguageNameHelper;
import com.evtatec.atk.rmc.model.LocalConfig;
import com.evtatec.atk.rmc.util.PermissionActivity;
import com.evtatec.atk.rmc.util.Utils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Service handling the language update, cancel and delete requests received as broadcast
 * intents defined in {@link ResourceManagerIntent}.
 **/
public class ResourceManagerService extends Service implements PermissionActivity.OnPermissionResultListener {

    private final static boolean DBG = false;
    /**
     * Message codes for mHandler. The preparation thread posts the first one once, and each
     * request to dispatch posts the second, with its intent as msg.obj.
     */
    private static final int MSG_VO_WAITING_PREPARATION_TO_BE_FINISHED = 1;
    private static final int MSG_VO_MAKE_UPDATE = 2;

    /**
     * At most three updates are dispatched at once. numberLanguagesProcessing counts them: it
     * goes up when MSG_VO_MAKE_UPDATE is posted, or when a queued language is removed to be
     * answered, and down on ACTION_UPDATE_LANG_RESULT.
     */
    private static final int MAX_CONCURRENT_DOWNLOADS = 3;
    private static int numberLanguagesProcessing = 0;
    /**
     * Static, so the queue and counter are shared by any service instance in the process. A queued
     * entry keeps the full ACTION_UPDATE_LANG intent so makeUpdate can later read all of its
     * extras.
     */
    private static ArrayList<Intent> waitingForDownloadLanguages = new ArrayList<Intent>();
    /**
     * Set by prepareFinished. Until then every non-ignored update request is queued instead of
     * being dispatched.
     */
    private boolean isPrepareFinished = false;
    private boolean isOnCancelReceiverRegistered = false;
    /**
     * These flags let onDestroy unregister only what is still registered; the
     * IllegalArgumentException that unregisterReceiver throws for an unknown receiver is also
     * caught there.
     */
    private boolean isUpdateReceiverRegistered = false;
    private boolean isUpdateDoneReceiverRegistered = false;
    private boolean isDeleteReceiverRegistered = false;
    /**
     * isPermissionRequested blocks a second PermissionActivity launch while one is pending.
     * isPermissionGranted starts true, so requests are not held back for permission when the
     * runtime check is skipped.
     */
    private static boolean isPermissionRequested = false;
    private static boolean isPermissionGranted = true;
    private LanguageNameHelper mLanguageNameHelper;

    private BroadcastReceiver mOnCancelReceiver;
    private UpdateReceiver mUpdateReceiver;
    private UpdateReceiver mUpdateDoneReceiver;
    private DeleteReceiver mDeleteReceiver;
    /**
     * Holds one LanguageUpdater per language key. An entry lives from makeUpdate until that
     * language's result broadcast or onDestroy, and each of those unregisters its receiver.
     */
    private HashMap<String, LanguageUpdater> mLanguageUpdaterCreated;
    /**
     * While this is false, the runtime-permission branch in UpdateReceiver is skipped.
     * permissionRequestId gives each PermissionActivity launch a new id.
     */
    private static boolean useAndroidPermissionFeature = false;
    private static int permissionRequestId = 0;

    /**
     * Returning null means the service cannot be bound, so callers reach it only through the
     * broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Calls a static Initialize(Resources) on the named class when it exists. Every listed
        // reflective failure, including an exception thrown inside Initialize, is swallowed so
        // startup continues.
        try {
            Class<?> clazz = Class.forName("com.evtatec.atk.rmc.InitResourceManagerService");
            Class<?>[] params = {Resources.class};
            Method methodInit = clazz.getDeclaredMethod("Initialize", params);
            Resources res = getResources();
            methodInit.invoke(null, res);
        } catch (ClassNotFoundException e) {
            //The resource provider may not require initialization
        } catch (NoSuchMethodException e) {
            //The resource provider may not require initialization
        } catch (IllegalArgumentException e) {
            //The resource provider may not require initialization
        } catch (IllegalAccessException e) {
            //The resource provider may not require initialization
        } catch (InvocationTargetException e) {
            //The resource provider may not require initialization
        }

        // The update request and its result are both handled by the UpdateReceiver class, which
        // branches on the action. Two instances are registered so each filter has its own receiver
        // to unregister.
        IntentFilter filterUpdate = new IntentFilter(ResourceManagerIntent.ACTION_UPDATE_LANG);
        IntentFilter filterUpdateDone = new IntentFilter(ResourceManagerIntent.ACTION_UPDATE_LANG_RESULT);
        IntentFilter filterDelete = new IntentFilter(ResourceManagerIntent.ACTION_DELETE_LANG);
        IntentFilter filterCancel = new IntentFilter(ResourceManagerIntent.ACTION_CANCEL_LANG_UPDATE);
        mOnCancelReceiver = new CancelReceiver();
        mUpdateReceiver = new UpdateReceiver();
        mUpdateDoneReceiver = new UpdateReceiver();
        mDeleteReceiver = new DeleteReceiver();

        // A receiver registered with a broadcast permission only accepts senders that hold
        // LocalConfig.sBroadcastPermission. The receivers are registered before the preparation
        // thread starts, so requests arriving during preparation land in the queue.
        registerReceiver(mUpdateReceiver, filterUpdate, LocalConfig.sBroadcastPermission, null);
        this.isUpdateReceiverRegistered = true;
        registerReceiver(mUpdateDoneReceiver, filterUpdateDone, LocalConfig.sBroadcastPermission, null);
        this.isUpdateDoneReceiverRegistered = true;
        registerReceiver(mDeleteReceiver, filterDelete, LocalConfig.sBroadcastPermission, null);
        this.isDeleteReceiverRegistered = true;
        registerReceiver(mOnCancelReceiver, filterCancel, LocalConfig.sBroadcastPermission, null);
        this.isOnCancelReceiverRegistered = true;
        mLanguageUpdaterCreated = new HashMap<String, LanguageUpdater>();
        runPrepareThread(getApplicationContext());

        cleanFailedLangs();
        // mService is the listener that UpdateReceiver hands to PermissionActivity.
        mService = this;
    }


    private void cleanFailedLangs() {
        // This is the same DownloadTemp location that onPermissionResult cleans, and leftovers in
        // it are removed on each service start.
        String downloadTempPath = getExternalFilesDir(null).getAbsolutePath() + "/DownloadTemp";
        FileSystemHelper.cleanFailedLangs(this);
        FileSystemHelper.cleanDownloadFiles(downloadTempPath);
    }

    @Override
    public void onDestroy() {
        if (this.isUpdateReceiverRegistered) {
            try {
                unregisterReceiver(mUpdateReceiver);
            } catch (IllegalArgumentException e) {
            }
            isUpdateReceiverRegistered = false;
        }

        if (this.isUpdateDoneReceiverRegistered) {
            try {
                unregisterReceiver(mUpdateDoneReceiver);
            } catch (IllegalArgumentException e) {
            }
            isUpdateDoneReceiverRegistered = false;
        }

        if (this.isDeleteReceiverRegistered) {
            try {
                unregisterReceiver(mDeleteReceiver);
            } catch (IllegalArgumentException e) {
            }
            this.isDeleteReceiverRegistered = false;
        }

        // prepareFinished already unregisters the cancel receiver, so it is still registered here
        // only if the service is destroyed before preparation completes.
        if ((!this.isPrepareFinished) && this.isOnCancelReceiverRegistered) {
            try {
                unregisterReceiver(mOnCancelReceiver);
            } catch (IllegalArgumentException e) {
            }
            this.isOnCancelReceiverRegistered = false;
        }

        // Each LanguageUpdater registered its own receiver, which is released here. The map is
        // cleared after the loop, not inside it, so the key iterator stays valid.
        Set<String> langs = mLanguageUpdaterCreated.keySet();
        Iterator<String> itr = langs.iterator();
        while (itr.hasNext()) {
            String lang = itr.next();
            LanguageUpdater toUnregister = mLanguageUpdaterCreated.get(lang);
            if (toUnregister != null) {
                toUnregister.unregisterBroadCastReceiver();
            }
        }
        mLanguageUpdaterCreated.clear();
        super.onDestroy();
    }

    public class CancelReceiver extends BroadcastReceiver {

        /**
         * Logging in this receiver is on regardless of the service's own flag.
         */
        private static final boolean DBG = true;
        private final String TAG = CancelReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intentToCancel) {
            String langName = intentToCancel.getStringExtra(ResourceManagerIntent.EXTRA_LANG_KEY);
            if (DBG) Log.i(TAG, "> onReceive : lang=" + langName);
            // Only a language that is still queued is handled here: it is removed and answered
            // with RESULT_FAILURE_USER_CANCEL. A language that was already dispatched is left
            // alone by this receiver.
            if (getWaitForDownloadingLanguage().contains(langName)) {
                removeFromWaitingDownloadList(langName);
                Intent intent = new Intent();
                intent.setAction(ResourceManagerIntent.ACTION_UPDATE_LANG_RESULT);
                intent.putExtra(ResourceManagerIntent.EXTRA_UPDATE_RESULT, ResourceManagerIntent.RESULT_FAILURE_USER_CANCEL);
                intent.putExtra(ResourceManagerIntent.EXTRA_LANG_KEY, langName);
                if (DBG) {
                    Log.i(TAG, "SENDING FAIL ACTION_UPDATE_LANG_RESULT : lang=" + langName);
                }
                context.sendBroadcast(intent);
            }
        }
    }


    private class UpdateReceiver extends BroadcastReceiver {

        private final static boolean DBG = false;
        private final String TAG = UpdateReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions run under the queue's monitor, so the slot check, the increment and the
            // queue changes below happen as one step relative to prepareFinished and the static
            // helpers.
            synchronized (waitingForDownloadLanguages) {
                if (intent.getAction().equals(ResourceManagerIntent.ACTION_UPDATE_LANG)) {
                    String lg = intent.getExtras().getString(ResourceManagerIntent.EXTRA_LANG_KEY);
                    // Languages that Utils.isSpecificLanguage matches are dropped and never
                    // counted, and the result branch skips its decrement for them to match.
                    if (Utils.isSpecificLanguage(lg)) {
                        Log.i(TAG, "> onReceive ( " + lg + ") : Ignoring intent as it is not an explicit download language.");
                    } else {
                        // Only on API 23 and later, with the feature on: if write-storage
                        // permission is missing and no prompt is pending, PermissionActivity is
                        // started from this non-activity context, hence FLAG_ACTIVITY_NEW_TASK.
                        // isPermissionGranted then goes false, so requests queue until
                        // onPermissionResult.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (useAndroidPermissionFeature ) {
                                int permissionGrant = getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                if (permissionGrant != PackageManager.PERMISSION_GRANTED && !isPermissionRequested) {
                                    PermissionActivity.setOnPermissionsResultListener(mService);
                                    Intent startPermissionIntent = new Intent(getApplicationContext(), PermissionActivity.class);
                                    startPermissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startPermissionIntent.putExtra(PermissionActivity.INTENT_KEY_REQUEST_ID, permissionRequestId++);
                                    startActivity(startPermissionIntent);
                                    isPermissionGranted = false;
                                    isPermissionRequested = true;
                                } else if (permissionGrant == PackageManager.PERMISSION_GRANTED && !isPermissionRequested) {
                                    isPermissionGranted = true;
                                }
                            }
                        }
                        // Dispatch needs a free slot, finished preparation and permission;
                        // otherwise the whole intent is queued. For example, with 3 in flight a
                        // fourth request is queued and waits for a result.
                        if (numberLanguagesProcessing < MAX_CONCURRENT_DOWNLOADS && isPrepareFinished && isPermissionGranted) {
                            numberLanguagesProcessing++;
                            // Posting to mHandler defers makeUpdate until after onReceive returns
                            // and the lock is released.
                            Message msg = mHandler.obtainMessage(MSG_VO_MAKE_UPDATE, intent);
                            mHandler.sendMessage(msg);
                        } else {
                            waitingForDownloadLanguages.add(intent);
                        }
                    }
                } else if (intent.getAction().equals(ResourceManagerIntent.ACTION_UPDATE_LANG_RESULT)) {
                    String lg = intent.getExtras().getString(ResourceManagerIntent.EXTRA_LANG_KEY);
                    // The finished language's updater is released and forgotten, so a later
                    // request for that language starts with a new updater.
                    LanguageUpdater toUnregister = mLanguageUpdaterCreated.get(lg);
                    if (toUnregister != null) {
                        toUnregister.unregisterBroadCastReceiver();
                    }
                    mLanguageUpdaterCreated.remove(lg);
                    if (!Utils.isSpecificLanguage(lg)) {
                        numberLanguagesProcessing--;
                    }
                    // A freed slot pulls the queue head, and any head that
                    // LanguageUpdater.isCancelled reports as cancelled is discarded without a
                    // result. For example, with 3 in flight a result drops the count to 2, the
                    // first non-cancelled entry is dispatched, and the count is back to 3. If
                    // every remaining entry is cancelled, nothing is dispatched.
                    if (isPrepareFinished && waitingForDownloadLanguages.size() > 0 && numberLanguagesProcessing < MAX_CONCURRENT_DOWNLOADS) {
                        Intent queuedIntent = waitingForDownloadLanguages.remove(0);
                        String lang = queuedIntent.getExtras().getString(ResourceManagerIntent.EXTRA_LANG_KEY);
                        boolean languageCancelled = LanguageUpdater.isCancelled(lang);
                        while (languageCancelled && waitingForDownloadLanguages.size() > 0) {
                            queuedIntent = waitingForDownloadLanguages.remove(0);
                            languageCancelled = LanguageUpdater.isCancelled(queuedIntent.getExtras().getString(ResourceManagerIntent.EXTRA_LANG_KEY));
                        }
                        if (!languageCancelled) {
                            numberLanguagesProcessing++;
                            Message msg = mHandler.obtainMessage(MSG_VO_MAKE_UPDATE, queuedIntent);
                            mHandler.sendMessage(msg);
                        }
                    }
                }
            }
        }
    }



    /**
     * Runs on the handler after the preparation thread posts, and stops the service's own cancel
     * receiver. Queued requests are dispatched up to the limit before the flag is set, all under
     * the monitor, so no request is left between the drain and the flag. For example, 5 queued
     * with 0 in flight dispatches 3 and leaves 2 for later results.
     */
    public void prepareFinished(){
        synchronized (waitingForDownloadLanguages) {
            if (this.isOnCancelReceiverRegistered) {
                try {
                    unregisterReceiver(mOnCancelReceiver);
                } catch (IllegalArgumentException e) {
                }
                this.isOnCancelReceiverRegistered = false;
            }
            while (waitingForDownloadLanguages.size() > 0 && numberLanguagesProcessing < MAX_CONCURRENT_DOWNLOADS) {
                Intent queuedIntent = waitingForDownloadLanguages.remove(0);
                numberLanguagesProcessing++;
                Message msg = mHandler.obtainMessage(MSG_VO_MAKE_UPDATE, queuedIntent);
                mHandler.sendMessage(msg);
            }
            this.isPrepareFinished = true;
        }
    }


    /**
     * Starts the update of the language given in the intent with a {@link LanguageUpdater},
     * using the pending intent and notification texts carried by the intent.
     *
     * @param intent       ACTION_UPDATE_LANG intent describing the language to update
     * @param context      the service context
     */
    private void makeUpdate(Intent intent, Context context) {
        // Any earlier updater for the same key is replaced and its receiver unregistered, so only
        // one updater per language is listening.
        LanguageUpdater updater = new LanguageUpdater(context);
        String languageKey = intent.getExtras().getString(ResourceManagerIntent.EXTRA_LANG_KEY);
        PendingIntent pendingIntent = intent.getExtras().getParcelable(ResourceManagerIntent.EXTRA_PENDING_INTENT);
        String notificationTitle = intent.getExtras().getString(ResourceManagerIntent.EXTRA_NOTIFICATION_TITLE);
        String notificationSuccessText = intent.getExtras().getString(ResourceManagerIntent.EXTRA_UPDATE_SUCCESS_TEXT);
        String notificationFailedText = intent.getExtras().getString(ResourceManagerIntent.EXTRA_UPDATE_FAILED_TEXT);
        final LanguageUpdater previous = mLanguageUpdaterCreated.put(languageKey, updater);
        if (previous != null) {
            previous.unregisterBroadCastReceiver();
        }
        updater.update(languageKey, pendingIntent, notificationTitle, notificationSuccessText, notificationFailedText);
        // The provider cache is cleared after each update start, as it also is after each delete.
        DataStorageProvider.clearCache();
    }


    /**
     * Returns a copy of the queued language keys in queue order, duplicates included, so callers
     * can loop over it while the real queue changes.
     */
    public static List<String> getWaitForDownloadingLanguage() {
        ArrayList<String> result = new ArrayList<String>();
        synchronized (waitingForDownloadLanguages) {
            Iterator<Intent> iterator = waitingForDownloadLanguages.iterator();

            while (iterator.hasNext()) {
                Intent intent = iterator.next();
                result.add(intent.getExtras().getString(ResourceManagerIntent.EXTRA_LANG_KEY));
            }
            return result;
        }
    }

    /**
     * Removes only the first queued intent with this key, and does nothing if none matches.
     * Removing through the list inside the iterator loop works only because the loop breaks at
     * once; another next() would throw ConcurrentModificationException.
     */
    public static void removeFromWaitingDownloadList(String langName) {
        synchronized (waitingForDownloadLanguages) {
            Iterator<Intent> iterator = waitingForDownloadLanguages.iterator();
            while (iterator.hasNext()) {
                Intent intent = iterator.next();
                if (intent.getExtras().getString(ResourceManagerIntent.EXTRA_LANG_KEY).equals(langName)) {
                    waitingForDownloadLanguages.remove(intent);
                    // Every caller then broadcasts this language's result, whose decrement this
                    // balances: a queued language was never counted.
                    numberLanguagesProcessing++;
                    break;
                }
            }
        }
    }

    /**
     * Fetches the remote language list off the calling thread, then posts back to mHandler so
     * prepareFinished runs on the handler's looper.
     */
    private void runPrepareThread(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                runPrepare(context);
            }
        }).start();
    }

    private void runPrepare(final Context context) {
        // mLanguageNameHelper is filled from the remote language list before the finish message is
        // posted.
        RemoteSystemHelper remoteSystemHelper = new RemoteSystemHelper(context, true);
        this.mLanguageNameHelper = new LanguageNameHelper(remoteSystemHelper.getLangs());
        Message msg = mHandler.obtainMessage(MSG_VO_WAITING_PREPARATION_TO_BE_FINISHED);
        mHandler.sendMessage(msg);
    }

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that constructs the service; both prepareFinished and makeUpdate run there.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_VO_WAITING_PREPARATION_TO_BE_FINISHED:
                    prepareFinished();
                    break;
                case MSG_VO_MAKE_UPDATE:
                    Intent intent = (Intent) msg.obj;
                    makeUpdate(intent, getApplicationContext());
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Dispatches at most one queued, non-cancelled language after permission is granted. Before
     * preparation has finished, the queue is left for prepareFinished to drain.
     */
    private void makeUpdateWaitingLanguages() {
        // For example, a queue of [a cancelled, b] dispatches b, while a queue of [a cancelled]
        // dispatches nothing and ends up empty.
        if(this.isPrepareFinished && waitingForDownloadLanguages.size() > 0){
            Intent queuedIntent = waitingForDownloadLanguages.remove(0);
            String lang = queuedIntent.getExtras().getString(ResourceManagerIntent.EXTRA_LANG_KEY);
            boolean languageCancelled = LanguageUpdater.isCancelled(lang);
            while (languageCancelled && waitingForDownloadLanguages.size() > 0) {
                queuedIntent = waitingForDownloadLanguages.remove(0);
                languageCancelled = LanguageUpdater.isCancelled(queuedIntent.getExtras().getString(ResourceManagerIntent.EXTRA_LANG_KEY));
            }
            if (!languageCancelled) {
                numberLanguagesProcessing++;
                Message msg = mHandler.obtainMessage(MSG_VO_MAKE_UPDATE, queuedIntent);
                mHandler.sendMessage(msg);
            }
        }
    }

    private class DeleteReceiver extends BroadcastReceiver {

        private final static boolean DBG = false;
        private final String TAG = DeleteReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            // Result is RESULT_SUCCESS only when the language directory existed and was deleted; a
            // missing path or folder, or a failed delete, gives RESULT_FAILURE.
            if (intent.getAction().equals(ResourceManagerIntent.ACTION_DELETE_LANG)) {
                // defaultLanguage becomes EXTRA_LANG_PRELOADED, and it stays false when no path
                // was found at first.
                boolean defaultLanguage = false;
                FileSystemHelper fileSystemHelper = new FileSystemHelper(context);
                String lang = intent.getExtras().getString(ResourceManagerIntent.EXTRA_LANG_KEY);
                int result;
                String path = fileSystemHelper.getPath(lang);
                if (path != null) {
                    File folderToDelete = new File(path);
                    result = ResourceManagerIntent.RESULT_FAILURE;
                    if (folderToDelete.exists() && folderToDelete.isDirectory()) {
                        if (Utils.deleteDir(folderToDelete)) {
                            result = ResourceManagerIntent.RESULT_SUCCESS;
                        } else {
                            result = ResourceManagerIntent.RESULT_FAILURE;
                        }
                    }
                    // The path is looked up again with a new helper after the delete, so the
                    // preloaded flag reflects where the language resolves now rather than the
                    // folder that was just removed.
                    fileSystemHelper = new FileSystemHelper(context);
                    path = fileSystemHelper.getPath(lang);
                    if (path != null && FileSystemHelper.isPreloadedPath(path)) {
                        defaultLanguage = true;
                    }
                } else {
                    result = ResourceManagerIntent.RESULT_FAILURE;
                }
                // The cache is cleared whatever the result, and then the outcome is broadcast with
                // the language key.
                DataStorageProvider.clearCache();
                Intent returnIntent = new Intent();
                returnIntent.setAction(ResourceManagerIntent.ACTION_DELETE_LANG_RESULT);
                returnIntent.putExtra(ResourceManagerIntent.EXTRA_DELETE_RESULT, result);
                returnIntent.putExtra(ResourceManagerIntent.EXTRA_LANG_KEY, lang);
                returnIntent.putExtra(ResourceManagerIntent.EXTRA_LANG_PRELOADED, defaultLanguage);
                context.sendBroadcast(returnIntent);

            }

        }

    }

    @Override
    public void onPermissionResult(int requestCode, int[] grantResults) {
        // Only the first grant result is read, so exactly one requested permission is expected.
        if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            String downloadTempPath = getExternalFilesDir(null).getAbsolutePath() + "/DownloadTemp";
            isPermissionGranted = true;
            // On grant, partial downloads are removed before the queue resumes. Later queued
            // requests then follow one per result broadcast.
            FileSystemHelper.cleanDownloadFiles(downloadTempPath);
            makeUpdateWaitingLanguages();
        } else {
            // On denial, every queued request is answered with
            // RESULT_FAILURE_USER_DENIED_PERMISSION.
            cancelAllWaitingDownloads();
        }
        // The flag is cleared either way, so the next update request without permission can prompt
        // again.
        isPermissionRequested = false;
    }

    private PermissionActivity.OnPermissionResultListener mService = null;

    public void cancelAllWaitingDownloads() {
        // Loops over a snapshot, so removing from the real queue inside the loop is allowed. Each
        // entry, including duplicates, gets its own removal and its own result broadcast.
        for (String langName : getWaitForDownloadingLanguage()) {
            removeFromWaitingDownloadList(langName);
            Intent intent = new Intent();
            intent.setAction(ResourceManagerIntent.ACTION_UPDATE_LANG_RESULT);
            intent.putExtra(ResourceManagerIntent.EXTRA_UPDATE_RESULT, ResourceManagerIntent.RESULT_FAILURE_USER_DENIED_PERMISSION);
            intent.putExtra(ResourceManagerIntent.EXTRA_LANG_KEY, langName);
            getApplicationContext().sendBroadcast(intent);
        }
    }
}
