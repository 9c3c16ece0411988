/*
 * Downloads a language's resource files for the current remote version, plus any out-of-date
 * shared mul, lib and nlg_* folders, each on its own thread. update decides what is needed,
 * enqueues every download in the static ENQUEUED_LANGUAGES list, sizes a static CountDownLatch to
 * the shared downloads and starts the language last. Each thread pins the remote version, reuses
 * files whose md5 matches and downloads the rest. finalizeLanguageUpdate then counts the latch
 * down or waits on it, checks "checked" marker files, broadcasts a result and posts a
 * notification. A static receiver aborts enqueued downloads on cancel and records them, so the
 * result reads as a user cancel.
 */
package com.evtatec.atk.rmc.core;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;

import com.evtatec.atk.rmc.DataStorageProvider;
import com.evtatec.atk.rmc.ResourceManagerIntent;
import com.evtatec.atk.rmc.ResourceManagerService;
import com.evtatec.atk.rmc.model.FileToMove;
import com.evtatec.atk.rmc.model.LocalConfig;
import com.evtatec.atk.rmc.model.ResFileInfo;
import com.evtatec.atk.rmc.model.VODBConfiguration;
import com.evtatec.atk.rmc.util.Utils;
import com.evtatec.atk.rmc.util.Version;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Instances share all download bookkeeping through static fields, so every updater sees one queue,
 * one latch, one version lock and one cancel record.
 */
public class LanguageUpdater
{
    private final static String         TAG                        = LanguageUpdater.class.getSimpleName();

    private final static boolean        DBG                        = false;
    /**
     * After a non-specific language's previous copy is removed, its old version folder is deleted
     * once exactly this many entries remain in it; see createCheckedFile.
     */
    private final static int            DELETE_OLD_LANGUAGE_LIMIT  = 3;

    /**
     * Every download in flight, both languages and the shared folders they depend on; entries
     * leave in finalizeLanguageUpdate. Iteration holds the list's own monitor, as a synchronized
     * list requires, so it does not race with adds and removes from download threads.
     */
    private final static List<LanguageToDownload> ENQUEUED_LANGUAGES = Collections.synchronizedList(new ArrayList<LanguageToDownload>());
    /**
     * Counts outstanding shared downloads that languages must wait for. It starts at zero so await
     * returns at once, and every shared-folder check returns false while the count is non-zero, so
     * update replaces it only after the old one has reached zero.
     */
    private static CountDownLatch       sMulAndLibDownloadLatch    = new CountDownLatch(0);
    /**
     * Remote version that running downloads were started against, or null when none holds the
     * lock; sVersionLockCount is the number of holders.
     */
    private static Version              sVersionLock               = null;
    private static int                  sVersionLockCount          = 0;

    /**
     * Next id handed to a requested language; it becomes the id of that language's completion
     * notification.
     */
    private static int                  sDownloadCount             = 0;

    /**
     * Downloads aborted by the cancel receiver. notifyAborted consumes one entry to report a user
     * cancel instead of a generic failure, and the copy-on-write list lets download threads read
     * it without locking.
     */
    private static List<LanguageToDownload> languagesCanceled      = new CopyOnWriteArrayList<>();

    private final Context               mContext;
    private FileSystemHelper            mFileSystemHelper;
    private final RemoteSystemHelper    mRemoteSystemHelper;
    private final DownloadService       mDownloadService;
    /**
     * Number of live instances that still count toward the single sOnCancel registration.
     */
    private static AtomicInteger sReceiverRegistrationCount = new AtomicInteger();

    /**
     * Set once unregisterBroadCastReceiver has released this instance's count, so finalize does
     * not release it a second time.
     */
    private boolean mUnregisterCompleted = false;

    /**
     * Handles a cancel request for one language key. The work runs on a new thread, so onReceive
     * returns at once while the lists are locked and searched.
     */
    public static BroadcastReceiver sOnCancel = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            new Thread(new Runnable() {
                public void run() {

                    String lang = intent.getStringExtra(ResourceManagerIntent.EXTRA_LANG_KEY);
                    // if it is a temp lang/letter, no need to enter the if.
                    // the cancel on waiting here will do enough
                    if (!ResourceManagerService.getWaitForDownloadingLanguage().contains(
                            lang)) {

                        // Held while searching and aborting, so no download thread removes entries
                        // mid-iteration.
                        synchronized (ENQUEUED_LANGUAGES) {
                            LanguageToDownload langToCancel = null;

                            for (LanguageToDownload lg : ENQUEUED_LANGUAGES) {
                                if ((lang.equals(lg.getLanguageKey()))) {
                                    langToCancel = lg;
                                    break;
                                }
                            }

                            if (langToCancel != null) {
                                // When the list size equals the latch count plus one, every entry
                                // is treated as part of this request and all are cancelled.
                                // Example: en with mul and lib pending gives size 3 and count 2,
                                // so all three abort; with another language also enqueued the size
                                // is 4 and only en aborts.
                                if ((ENQUEUED_LANGUAGES.size() == sMulAndLibDownloadLatch.getCount() + 1)) {

                                    // Recorded before the abort wakes the update, which reports
                                    // a recorded entry as cancelled.
                                    for (LanguageToDownload lg : ENQUEUED_LANGUAGES) {
                                        languagesCanceled.add(lg);
                                        lg.abort();
                                    }
                                }
                                else {
                                    // Otherwise only the matching entry is recorded and aborted,
                                    // and the shared downloads keep running.
                                    languagesCanceled.add(langToCancel);
                                    langToCancel.abort();
                                }
                            }
                            else {
                                // Language not enqueued yet: nothing to cancel
                                return;
                            }
                        }
                    }
                    else {
                        // For a key in the service's waiting list nothing is aborted here; the key
                        // is dropped from that list and the user-cancel result is broadcast
                        // directly.
                        ResourceManagerService.removeFromWaitingDownloadList(lang);
                        Intent intentCanceled = new Intent();
                        intentCanceled.setAction(ResourceManagerIntent.ACTION_UPDATE_LANG_RESULT);
                        intentCanceled.putExtra(ResourceManagerIntent.EXTRA_UPDATE_RESULT, ResourceManagerIntent.RESULT_FAILURE_USER_CANCEL);
                        intentCanceled.putExtra(ResourceManagerIntent.EXTRA_LANG_KEY, lang);
                        context.sendBroadcast(intentCanceled);
                    }

                    // Reached after either branch that handled a cancel; the early return for a
                    // key not enqueued skips it.
                    DataStorageProvider.clearCache();
                }
            }).start();
        }
    };

    public LanguageUpdater(Context context)
    {
        mContext = context;
        mFileSystemHelper = new FileSystemHelper(mContext);
        mRemoteSystemHelper = new RemoteSystemHelper(mContext);
        mDownloadService = new DownloadService(context);

        // The first instance registers the one static receiver, so that a cancel is handled once.
        // The counter lets the last instance to release it do the unregistering.
        if (sReceiverRegistrationCount.incrementAndGet() == 1) {
            // Senders must hold LocalConfig.sBroadcastPermission for the cancel to be delivered.
            mContext.registerReceiver(sOnCancel, new IntentFilter(ResourceManagerIntent.ACTION_CANCEL_LANG_UPDATE), LocalConfig.sBroadcastPermission, null);
        }
    }

    /**
     * Releases this instance's count if unregisterBroadCastReceiver was never called; the last
     * release unregisters the shared receiver. IllegalArgumentException, which Android throws when
     * the receiver is not registered, is ignored.
     */
    @Override
    public void finalize()
    {
        if (!mUnregisterCompleted) {
            int count = sReceiverRegistrationCount.decrementAndGet();
            if (0 == count) {
                try{
                    mContext.unregisterReceiver(LanguageUpdater.sOnCancel);
                }
                catch(IllegalArgumentException e)
                {

                }
            }
        }
    }

    /**
     * Explicit release: unregisters the download service's receiver, then drops this instance's
     * count and unregisters sOnCancel when the count reaches zero. Setting mUnregisterCompleted
     * keeps finalize from decrementing again.
     */
    public void unregisterBroadCastReceiver()
    {
        mDownloadService.unregisterBroadCastReceiver();

        int count = sReceiverRegistrationCount.decrementAndGet();
        if (0 == count) {
            try{
                mContext.unregisterReceiver(LanguageUpdater.sOnCancel);
            }
            catch(IllegalArgumentException e)
            {

            }
        }

        mUnregisterCompleted = true;
    }

    /**
     * Maps a download id to the first enqueued entry whose downloadsFile accepts it, in enqueue
     * order; returns null when none does, for example after that entry was finalized and removed.
     */
    public static LanguageToDownload getLanguageForFileId(long downloadId)
    {
        synchronized (ENQUEUED_LANGUAGES) {

            LanguageToDownload language = null;

            for (LanguageToDownload lang : ENQUEUED_LANGUAGES) {
                if (lang.downloadsFile(downloadId)) {
                    language = lang;
                    break;
                }
            }

            return language;
        }
    }

    /**
     * True only when the remote resource list parsed and names this language.
     */
    private boolean updateAvailableForLanguage(String language)
    {
        return (!mRemoteSystemHelper.hasResourcesParserfailed() && mRemoteSystemHelper.getLangs().contains(language));
    }

    /**
     * Needed when nothing is installed locally or the remote version compares strictly greater; an
     * equal or older remote version counts as up to date.
     */
    private boolean updateRequiredForLanguage(String language)
    {
        Version localVersion = mFileSystemHelper.getVersion(language);
        Version remoteVersion = mRemoteSystemHelper.getVersion();
        return ((localVersion == null) || (remoteVersion.compareTo(localVersion) > 0));
    }

    /**
     * Unlike the language check, any version difference counts, older or newer. Returns false when
     * lib folders are disabled or the latch is non-zero, so a shared download in flight is not
     * started twice. An equal version still needs a download when the installed lib lies under the
     * preload path.
     */
    private boolean libUpdateRequiredForLanguage(String language)
    {
        boolean updateRequired = false;

        Version localLibVersion;
        Version remoteLibVersion;

        localLibVersion = mFileSystemHelper.getVersion("lib");
        remoteLibVersion = mRemoteSystemHelper.getVersion();

        if (LocalConfig.sUseLibFolder && (sMulAndLibDownloadLatch.getCount() == 0)) {
            if ((localLibVersion == null) || (!localLibVersion.equals(remoteLibVersion))) {
                updateRequired = true;
            }
            else if ((localLibVersion.equals(remoteLibVersion))) {
                if (libIsInPreloadPath()) {
                    updateRequired = true;
                }
            }
        }

        return updateRequired;
    }

    /**
     * Same rules as lib without a configuration switch: a missing local version, a different one,
     * or an equal one found under the preload path requires a download, and only while the latch
     * is zero.
     */
    private boolean mulUpdateRequiredForLanguage(String language)
    {
        boolean updateRequired = false;

        Version remoteMulVersion = mRemoteSystemHelper.getVersion();
        Version localMulVersion = mFileSystemHelper.getVersion("mul");
        if (sMulAndLibDownloadLatch.getCount() == 0) {
            if ((localMulVersion == null) || (!localMulVersion.equals(remoteMulVersion))) {
                updateRequired = true;
            }
            // Verify that the version is in local path and not in Rom path
            else if (localMulVersion.equals(remoteMulVersion)) {
                if (mulIsInPreloadPath()) {
                    updateRequired = true;
                }
            }
        }

        return updateRequired;
    }

    /**
     * Checked only when nlg folders are not downloaded explicitly and the latch is zero; otherwise
     * returns false. A version difference, or an equal version under the preload path, makes the
     * download required.
     */
    private boolean nlgUpdateRequired(String nlgResName)
    {
        boolean updateRequired = false;

        Version remoteNlgVersion = mRemoteSystemHelper.getVersion();
        Version localNlgVersion = mFileSystemHelper.getVersion(nlgResName);

        if (!LocalConfig.sUseNlgResExplicitDownload && (sMulAndLibDownloadLatch.getCount() == 0)) {
            if ((localNlgVersion == null) || (!localNlgVersion.equals(remoteNlgVersion))) {
                updateRequired = true;
            }
            else if (localNlgVersion.equals(remoteNlgVersion)) {
                if (nlgIsInPreloadPath(nlgResName)) {
                    updateRequired = true;
                }
            }
        }

        return updateRequired;
    }

    /**
     * Returns the enabled nlg folders that need a download, in the fixed order math, shape, music,
     * analyzer, symbol, or an empty list. Its size becomes part of the latch count in update.
     */
    private List<String> getNlgResFolderUpdateRequired()
    {
        List<String> nlgDownloadRequired = new ArrayList<String>();

        if (LocalConfig.sUseMathFolder) {
            if (nlgUpdateRequired("nlg_math")) {
                nlgDownloadRequired.add("nlg_math");
            }
        }

        if (LocalConfig.sUseShapeFolder) {
            if (nlgUpdateRequired("nlg_shape")) {
                nlgDownloadRequired.add("nlg_shape");
            }
        }

        if (LocalConfig.sUseMusicFolder) {
            if (nlgUpdateRequired("nlg_music")) {
                nlgDownloadRequired.add("nlg_music");
            }
        }

        if (LocalConfig.sUseAnalyzerFolder) {
            if (nlgUpdateRequired("nlg_analyzer")) {
                nlgDownloadRequired.add("nlg_analyzer");
            }
        }

        if (LocalConfig.sUseSymbolFolder) {
            if (nlgUpdateRequired("nlg_symbol")) {
                nlgDownloadRequired.add("nlg_symbol");
            }
        }

        return nlgDownloadRequired;
    }

    /**
     * The test is a substring match, so a preload path found anywhere inside the local path
     * counts. A null local path or a null preload path gives false.
     */
    private boolean libIsInPreloadPath()
    {
        boolean isRomLibPath = false;
        String localLibPath = mFileSystemHelper.getPath("lib");

        if (localLibPath != null) {
            String preloadPath = LocalConfig.getPreloadPath();
            if (preloadPath != null) {
                if (localLibPath.contains(preloadPath)) {
                    isRomLibPath = true;
                }
            }
        }

        return isRomLibPath;
    }

    /**
     * Same substring test as libIsInPreloadPath, applied to the mul folder.
     */
    private boolean mulIsInPreloadPath()
    {
        boolean isRomMulPath = false;
        String localMulPath = mFileSystemHelper.getPath("mul");

        if (localMulPath != null) {
            String preloadPath = LocalConfig.getPreloadPath();
            if (preloadPath != null) {
                if (localMulPath.contains(preloadPath)) {
                    isRomMulPath = true;
                }
            }
        }

        return isRomMulPath;
    }

    /**
     * Same substring test as libIsInPreloadPath, applied to the named nlg folder.
     */
    private boolean nlgIsInPreloadPath(String nlgResFolderName)
    {
        boolean isRomNlgPath = false;
        String localNlgPath = mFileSystemHelper.getPath(nlgResFolderName);

        if (localNlgPath != null) {
            String preloadPath = LocalConfig.getPreloadPath();
            if (preloadPath != null) {
                if (localNlgPath.contains(preloadPath)) {
                    isRomNlgPath = true;
                }
            }
        }

        return isRomNlgPath;
    }

    /**
     * Returns false without counting when the remote list failed to parse or the remote version no
     * longer equals the pinned one. Example: pinned 2 with two holders and remote now 3, so the
     * call fails; after both holders call unlockVersion the pin clears and the next call pins 3.
     */
    private boolean isLanguageVersionLocked()
    {
        if (!mRemoteSystemHelper.hasResourcesParserfailed()) {
            Version remoteVersion = mRemoteSystemHelper.getVersion();

            // The first caller pins the remote version. Later downloads proceed only while the
            // remote version still equals it, and each one holds a count until unlockVersion.
            // The lock state is static, so it is guarded by the class.
            synchronized (LanguageUpdater.class) {
                if (sVersionLock == null) {
                    sVersionLock = remoteVersion;
                }

                if(remoteVersion.equals(sVersionLock))
                {
                    sVersionLockCount++;
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Pairs with a true result of isLanguageVersionLocked; the last holder clears the pin so a new
     * remote version can be accepted.
     */
    private void unlockVersion()
    {
        synchronized (LanguageUpdater.class) {
            sVersionLockCount--;
            if(sVersionLockCount == 0)
                sVersionLock = null;
        }
    }

    /**
     * Entry point for one language request. An unavailable language is reported aborted and an
     * up-to-date one successful at once, with nothing enqueued; otherwise the download threads
     * report the result later.
     */
    public void update(String language,
            final PendingIntent pendingIntent,
            final String notificationTitle,
            final String updateSuccessText,
            final String updateFailedText)
    {

        if (!updateAvailableForLanguage(language)) {
            notifyAborted(language);
        }
        else if (!updateRequiredForLanguage(language)) {
            notifySuccess(language);
        }
        else {
            // Start by downloading the lang
            final Version version = mRemoteSystemHelper.getVersion();
            // The pending intent and texts stored on the entry feed only the completion
            // notification.
            final LanguageToDownload lang = new LanguageToDownload(language, version, mDownloadService);

            lang.setPendingIntent(pendingIntent);
            lang.setNotificationTitle(notificationTitle);
            lang.setUpdateSuccessText(updateSuccessText);
            lang.setUpdateFailedText(updateFailedText);
            // The id is taken before the increment, so requests get 0, 1, 2 and so on.
            lang.setId(sDownloadCount);

            ENQUEUED_LANGUAGES.add(lang);
            sDownloadCount++;

            //Code to download mul and lib, safety check procedure.
            boolean libUpdateRequired = libUpdateRequiredForLanguage(language);
            boolean mulUpdateRequired = mulUpdateRequiredForLanguage(language);
            List<String> nlgResUpdateRequired = null;
            int nlgResDownloadCount = 0;
            int mulAndLibDownloadCount = 0;

            if (libUpdateRequired) {
                ++mulAndLibDownloadCount;
            }

            if (mulUpdateRequired) {
                ++mulAndLibDownloadCount;
            }

            // With explicit nlg download enabled the list stays null and the count stays zero, so
            // the loop below never reads it.
            if (!LocalConfig.sUseNlgResExplicitDownload) {
                nlgResUpdateRequired = getNlgResFolderUpdateRequired();
                nlgResDownloadCount = nlgResUpdateRequired.size();
            }

            // The latch counts every shared download about to start; for example lib, mul and two
            // nlg folders give 4. Because each check above returns false while an older latch is
            // non-zero, a latch that still counts is never replaced here.
            if (mulAndLibDownloadCount > 0 || nlgResDownloadCount > 0) {
                sMulAndLibDownloadLatch = new CountDownLatch (mulAndLibDownloadCount + nlgResDownloadCount);
            }

            if (libUpdateRequired) {
                // Shared entries get only a key, version and download service; no pending intent,
                // texts or id are set on them.
                final LanguageToDownload libLang = new LanguageToDownload("lib", version, mDownloadService);
                ENQUEUED_LANGUAGES.add(libLang);
                runUpdateThread(libLang);
            }

            if (mulUpdateRequired) {
                final LanguageToDownload mulLang = new LanguageToDownload("mul", version, mDownloadService);
                ENQUEUED_LANGUAGES.add(mulLang);
                runUpdateThread(mulLang);
            }

            if (nlgResDownloadCount > 0) {
                // nlgResDownloadCount is the size of nlgResUpdateRequired
                for (int i = 0; i < nlgResDownloadCount; i++) {
                    String nlgFolderName = nlgResUpdateRequired.get(i);
                    final LanguageToDownload nlgLangRes = new LanguageToDownload(nlgFolderName, version, mDownloadService);

                    ENQUEUED_LANGUAGES.add(nlgLangRes);
                    runUpdateThread(nlgLangRes);
                }
            }

            // The language thread starts last, after every shared download it may wait on has been
            // enqueued and counted.
            runUpdateThread(lang);
        }
    }

    /**
     * Each download runs on its own new thread, and the call returns immediately.
     */
    private void runUpdateThread(final LanguageToDownload language)
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                runUpdate(language);
            }
        });
        thread.start();
    }

    /**
     * Performs one download on its worker thread and always ends in finalizeLanguageUpdate, which
     * counts the latch down or waits on it and gives back the version lock when held.
     */
    private void runUpdate(LanguageToDownload language)
    {
        final String languageKey = language.getLanguageKey();

        // And check that all downloads are same version
        if (!isLanguageVersionLocked()) {
            // A changed remote version fails this download without touching the disk, or the
            // version lock that it never took.
            finalizeLanguageUpdate(language, false, false);
        }
        else {

            final Version version = mRemoteSystemHelper.getVersion();
            boolean success = true;

            // Files go under the folder for the remote version, in a subfolder named by the key.
            final String versionDir = FileSystemHelper.getVersionDir(mContext, version);
            // Make directory for language
            final File languageDirectory = new File(versionDir + File.separator + languageKey + File.separator);
            languageDirectory.mkdir();
            // The false owner-only flag grants execute and read to everyone, not just the owner.
            languageDirectory.setExecutable(true, false);
            languageDirectory.setReadable(true, false);

            // Get the dstFileName list
            ArrayList<FileToMove> localFileList = new ArrayList<FileToMove>();
            ArrayList<FileToMove> remoteFileList = new ArrayList<FileToMove>();
            HashMap<String, ResFileInfo> localFileInfoList = mFileSystemHelper.getResFileInfos(languageKey);
            HashMap<String, ResFileInfo> remoteFileInfoList = mRemoteSystemHelper.getResFileInfos(languageKey);

            // Without a remote file list for this key the download fails and nothing is copied or
            // fetched.
            if (remoteFileInfoList == null) {
                success = false;
            }
            else {
                // An empty map makes every key miss the local lookup, so every file is downloaded.
                if (localFileInfoList == null) {
                    localFileInfoList = new HashMap<String, ResFileInfo>();
                }

                // Current installed folder for this key, the source of files reused on an md5
                // match.
                final String localDir = mFileSystemHelper.getPath(languageKey);
                final Set<String> keys = remoteFileInfoList.keySet();
                for (final String key : keys) {
                    final String dstFile = versionDir + File.separator + languageKey + File.separator + key;
                    // A key that resolves outside the language folder, such as one containing ../,
                    // fails the whole download before anything is copied or fetched.
                    if (!isWithinDirectory(languageDirectory, new File(dstFile))) {
                        success = false;
                        break;
                    }
                    final ResFileInfo remoteResFileInfo = remoteFileInfoList.get(key);
                    final ResFileInfo localResFileInfo = localFileInfoList.get(key);
                    // Local version exists and local file md5 equals to remote file md5
                    if (localResFileInfo != null && localResFileInfo.getMd5().equals(remoteResFileInfo.getMd5())) {
                        // The copy keeps the local file info, whose md5 equals the remote one.
                        final String srcFile = localDir + File.separator + key;
                        final FileToMove fileToMove = new FileToMove(srcFile, dstFile, localResFileInfo);
                        localFileList.add(fileToMove);
                    }
                    // File has to be downloaded
                    else {
                        String srcFile;

                        // Use server URL as prefix; lib files are stored per CPU ABI
                        if (languageKey.equals("lib")) {
                            srcFile = VODBConfiguration.getInstance().getServerUrl() + version + File.separator + languageKey + File.separator + Build.CPU_ABI
                                    + File.separator + key;
                        }
                        else {
                            srcFile = VODBConfiguration.getInstance().getServerUrl() + version + File.separator + languageKey + File.separator + key;
                        }

                        // Keys missing locally or with a different md5 are fetched from the server
                        // address built above, whose parts are joined with File.separator.
                        final FileToMove fileToMove = new FileToMove(srcFile, dstFile, remoteResFileInfo);
                        remoteFileList.add(fileToMove);
                    }
                }

                // Do the local move and remote download
                if (success) {
                    // LanguageToDownload.update performs the copies and downloads; its boolean
                    // result decides whether the files.txt step runs.
                    language.setFilesToCopy(localFileList);
                    language.setFilesToDownload(remoteFileList);
                    success = language.update();
                }

                // Move the files.txt file to its local location
                if (success) {
                    // The key's files.txt list is saved into the new version folder only after
                    // update succeeded.
                    final String remoteFilesTxtFilePath = mRemoteSystemHelper.getFilesTxtFilePath(languageKey);
                    final String localFilesTxtFileName = FileSystemHelper.getFilesTxtFileName(versionDir, languageKey);
                    success = RemoteSystemHelper.downloadToLocalFile(remoteFilesTxtFilePath, localFilesTxtFileName);
                }
            }

            // Finalize the language update and latch exit in any case in order to unlock a potential wait
            finalizeLanguageUpdate(language, success, true);
        }
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The trailing
     * separator keeps a sibling such as en2 from matching folder en. An IOException while
     * resolving counts as outside.
     */
    private static boolean isWithinDirectory(File directory, File file)
    {
        try {
            final String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Completes a download whatever its outcome. Keys for which Utils.isSpecificLanguage is true
     * write their marker on success and count the latch down even on failure, so waiting languages
     * are released. Other keys wait only when they succeeded, then require checked markers on mul
     * and, where used, lib.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void finalizeLanguageUpdate(LanguageToDownload language, boolean success, boolean versionLocked)
    {
        final String lang = language.getLanguageKey();
        final String languageDirectory = FileSystemHelper.getVersionDir(mContext, language.getVersion()) + File.separator + lang + File.separator;

        boolean mulAndLibReady = true;

        if (Utils.isSpecificLanguage(lang)) {
            // Create a checked file
            if (success) {
                success = createCheckedFile(languageDirectory, lang);
            }
            //decrement count of Download object;
            sMulAndLibDownloadLatch.countDown();
        }
        else if (success) {
            // If mul or lib have been updated wait until it's done
            try {
                // Interruption is ignored, so an interrupted wait goes straight on to the marker
                // checks below.
                sMulAndLibDownloadLatch.await();
            }
            catch (InterruptedException e) {
            }

            // Ensure that mul and lib has been updated, update the success state
            if (success) {

                // Paths are built from this entry's version, so only that version's shared folders
                // are checked.
                final String mulDirectory = FileSystemHelper.getVersionDir(mContext, language.getVersion()) + File.separator + "mul" + File.separator;
                final String libDirectory = FileSystemHelper.getVersionDir(mContext, language.getVersion()) + File.separator + "lib" + File.separator;

                File mulCheckedFile = new File(mulDirectory + "checked");
                File libCheckedFile = new File(libDirectory + "checked");

                File mulDir = new File(mulDirectory);
                File libDir = new File(libDirectory);

                // A mul or lib directory without its "checked" marker means that shared download
                // did not complete. Both are then deleted and this language fails. A failed shared
                // download has already deleted its directory, so a missing mul directory, or a
                // missing lib directory where lib is used, fails too.
                if (mulDir.exists()) {
                    if (mulCheckedFile.exists())
                        success = true;
                    else
                        mulAndLibReady = false;
                }
                else
                    mulAndLibReady = false;
                // Example with lib folders enabled: mul checked and the lib directory missing
                // reaches the else branch and fails; with lib disabled the same state stays ready.
                if (mulAndLibReady && libDir.exists()) {
                    if (libCheckedFile.exists())
                        success = true;
                    else
                        mulAndLibReady = false;
                }
                else if (LocalConfig.sUseLibFolder)
                    mulAndLibReady = false;
                if (!mulAndLibReady) {
                    Utils.deleteDir(mulDirectory);
                    Utils.deleteDir(libDirectory);
                    success = false;
                }
            }

            // Checked file
            if (success) {
                // Written last, so a language's marker exists only once its own files arrived and
                // the shared marker checks passed.
                success = createCheckedFile(languageDirectory, lang);
            }
        }

        // Notify
        if (success) {
            // Broadcast before the version lock is released and the entry leaves the queue.
            notifySuccess(lang);
        }
        else {
            // Delete all language files
            Utils.deleteDir(languageDirectory);
            // notifyAborted turns a recorded cancel for this key into a user-cancel result.
            notifyAborted(lang);
        }

        // Now we can switch version again
        if (versionLocked) {
            // Only a download that passed isLanguageVersionLocked holds a count to give back.
            unlockVersion();
        }
        // Remove download from the list

        ENQUEUED_LANGUAGES.remove(language);
        // display download complete notification.
        createDownloadCompleteNotification(language, success);
    }

    /**
     * Posts a notification only when the entry has a title and non-null text for this outcome, and
     * only on Honeycomb or later. A present pending intent opens on tap, and auto-cancel dismisses
     * the notification then.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void createDownloadCompleteNotification(final LanguageToDownload language, boolean success)
    {
        final String contentTitle = language.getNotificationTitle();
        String contentText = "";
        if (success) {
            contentText = language.getUpdateSuccessText();
        }
        else {
            contentText = language.getUpdateFailedText();
        }

        if (contentTitle != null && contentText != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                final PendingIntent pendingIntent = language.getPendingIntent();
                final Notification.Builder builder = new Notification.Builder(mContext);
                builder.setAutoCancel(true);
                builder.setSmallIcon(android.R.drawable.stat_sys_download);
                builder.setContentTitle(contentTitle);
                builder.setContentText(contentText);
                if (pendingIntent != null) {
                    builder.setContentIntent(pendingIntent);
                }

                // Jelly Bean and later call build(); Honeycomb-level releases use
                // getNotification(), available before build() existed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    launchJellyBeanNotification(language, builder);
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    launchHoneyCombNotification(language, builder);
                }
            }
        }
    }

    /**
     * The notification id is the language id, so a later notification with the same id replaces
     * the earlier one.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void launchJellyBeanNotification(LanguageToDownload language, Notification.Builder builder)
    {
        final NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(language.getId(), builder.build());
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void launchHoneyCombNotification(LanguageToDownload language, Notification.Builder builder)
    {
        NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(language.getId(), builder.getNotification());
        }
    }

    /**
     * Writes an empty checked marker in the folder. createNewFile's false result for an existing
     * file is not checked, so an existing marker counts as success, while an IOException fails.
     * For non-specific languages it then removes the previously installed copy and possibly its
     * whole version folder.
     */
    private boolean createCheckedFile(String languageDirectory, String language)
    {
        final File checkedFile = new File(languageDirectory + "checked");
        boolean success = true;

        try {
            checkedFile.createNewFile();
        }
        catch (IOException ioe) {
            success = false;
        }

        if (!success) {
            return success;
        }

        // Cleaning dir if needed
        if (!Utils.isSpecificLanguage(language)) {
            String languagePath;
            File oldVersionDir;
            String[] fileList;
            String oldVersionPath;

            languagePath = mFileSystemHelper.getPath(language);

            // Only a previous copy under the app's local path is deleted, so a copy under the
            // preload path is left in place.
            if (languagePath != null && languagePath.startsWith(LocalConfig.getLocalPath(mContext))) {

                Utils.deleteDir(languagePath);

                // Parent of the old language folder, its version folder. Example: after removing
                // en from a folder holding en, mul, lib and the resources list, three entries
                // remain, so the list file, mul, lib and the folder are deleted; if fr were also
                // there, four remain and the folder stays.
                oldVersionPath = languagePath.substring(0, languagePath.lastIndexOf(File.separator));
                oldVersionDir = new File(oldVersionPath);
                fileList = oldVersionDir.list();
                if (fileList != null && fileList.length == DELETE_OLD_LANGUAGE_LIMIT) {

                    File f = new File(oldVersionPath + File.separator + VODBConfiguration.getInstance().getResourcesTxtName());
                    f.delete();

                    Utils.deleteDir(oldVersionPath + File.separator + "mul");
                    Utils.deleteDir(oldVersionPath + File.separator + "lib");
                    Utils.deleteDir(oldVersionPath);
                }
            }
            // Replaced by a new instance after the folders changed, so this updater's later
            // lookups go through a helper created after the install.
            mFileSystemHelper = new FileSystemHelper(mContext);
        }

        return true;
    }

    /**
     * The cache is cleared before the broadcast, so a receiver that reads data in response does
     * not get entries cached before the update.
     */
    private void notifySuccess(String language)
    {
        DataStorageProvider.clearCache();

        final Intent updateIntent = new Intent();
        updateIntent.setAction(ResourceManagerIntent.ACTION_UPDATE_LANG_RESULT);
        updateIntent.putExtra(ResourceManagerIntent.EXTRA_UPDATE_RESULT, ResourceManagerIntent.RESULT_SUCCESS);
        updateIntent.putExtra(ResourceManagerIntent.EXTRA_LANG_KEY, language);
        mContext.sendBroadcast(updateIntent);
    }

    /**
     * Picks the failure code in priority order: a recorded cancel for this key, then removed
     * external storage, then a full local partition, else a generic failure. Only the first
     * matching cancel record is removed, so each recorded cancel is reported once.
     */
    private void notifyAborted(String language)
    {
        DataStorageProvider.clearCache();

        final Intent updateIntent = new Intent();
        updateIntent.setAction(ResourceManagerIntent.ACTION_UPDATE_LANG_RESULT);
        boolean found = false;
        LanguageToDownload lgFound = null;
        for (LanguageToDownload lg : languagesCanceled) {
            if (lg.getLanguageKey().equals(language)) {
                found = true;
                lgFound = lg;
                break;
            }
        }
        if (found) {
            languagesCanceled.remove(lgFound);
            updateIntent.putExtra(ResourceManagerIntent.EXTRA_UPDATE_RESULT, ResourceManagerIntent.RESULT_FAILURE_USER_CANCEL);
        }
        else {
            if (Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState()))
                updateIntent.putExtra(ResourceManagerIntent.EXTRA_UPDATE_RESULT, ResourceManagerIntent.RESULT_FAILURE_MEDIA_REMOVED);
            else if (Utils.LocalPartitionFull)
                updateIntent.putExtra(ResourceManagerIntent.EXTRA_UPDATE_RESULT, ResourceManagerIntent.RESULT_FAILURE_NO_SPACE_LEFT);
            else
                updateIntent.putExtra(ResourceManagerIntent.EXTRA_UPDATE_RESULT, ResourceManagerIntent.RESULT_FAILURE);
        }
        updateIntent.putExtra(ResourceManagerIntent.EXTRA_LANG_KEY, language);
        mContext.sendBroadcast(updateIntent);
    }

    /**
     * Looks for this exact recorded entry; the String overload matches any recorded entry with the
     * same key.
     */
    public static boolean isCancelled(LanguageToDownload language)
    {
        return languagesCanceled.contains(language);
    }

    /**
     * True while a recorded cancel for this key has not yet been consumed by notifyAborted.
     */
    public static boolean isCancelled(String language)
    {
        for (LanguageToDownload lg : languagesCanceled) {
            if (lg.getLanguageKey().equals(language))
                return true;
        }
        return false;
    }
}
