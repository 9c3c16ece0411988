/*
 * Wraps the Android DownloadManager for language downloads, with state shared across instances in
 * static fields. Each constructor builds a per-device user-agent prefix once it can, creates the
 * temporary download directory, and registers its own completion receiver; only the first instance
 * fetches the DownloadManager and starts the ProgressMonitor on its own thread. enqueue submits a
 * file with a numbered user-agent and returns its id. onComplete maps a finished id back to its
 * LanguageToDownload through LanguageUpdater and reports the outcome on a new thread, while
 * notifyProgress broadcasts progress intents.
 */
package com.evtatec.atk.rmc.core;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.evtatec.atk.rmc.BuildVersion;
import com.evtatec.atk.rmc.ResourceManagerIntent;
import com.evtatec.atk.rmc.model.FileToDownload;
import com.evtatec.atk.rmc.util.Md5Builder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Encompass functionalities of Android DownloadManager
 *
 * - register BroadCast and notify language of DL completion
 * - register progress of DL and notify each language of its progress
 * - enqueue any language in background
 * - get back result of DL
 */
public class DownloadService {

	private static final String TAG = DownloadService.class.getSimpleName();

	// /////////////////////////////////
	// DEBUG tools
	//
	private static boolean DBG = false;
	//
	private final Context mContext;

	// Shared Android DownloadManager, progress monitor and download directory
	private static DownloadManager AndroidDownloadManager;
	/**
	 * Built only by the first instance, so the listener methods below need a DownloadService to
	 * have been constructed before they are called.
	 */
	private static ProgressMonitor sProgressMonitor;
	private static File ExternalStorage=null;

	/**
	 * Prefix ending in "request:", to which enqueue appends the static requestCount, so the third
	 * request sent from this process ends in "request:3".
	 */
	private static String userAgent ;
	private static String macAddressEncoded ;
	private static int requestCount =0;

	/**
	 * Overwritten by every constructor with the same external files path plus "/DownloadTemp".
	 */
	public static String directoryPath = null;

	/**
	 * Lets finalize skip unregistering once unregisterBroadCastReceiver has done it.
	 */
	private boolean mUnregisterCompleted = false;

	public DownloadService(Context context) {
		mContext = context;
		directoryPath= mContext.getExternalFilesDir(null).getAbsolutePath() + "/DownloadTemp";
		// The fallback path below leaves macAddressEncoded null, so each later instance tries the
		// MAC address again.
		if (macAddressEncoded==null) {
			try {
				WifiManager wifiMgr = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				String macAddress = wifiInfo.getMacAddress();
				// The user agent starts with the MD5 of the MAC address bytes rather than the
				// address itself.
				macAddressEncoded = Md5Builder.getMd5(new ByteArrayInputStream(
						macAddress.getBytes()));

				userAgent = macAddressEncoded+":"
						+ "RM-Version:" + BuildVersion.VersionName + "." + BuildVersion.VersionCode + ":"
						+ Build.DEVICE + ":" + Build.ID + ":"
						+ Build.MANUFACTURER + ":" + Build.MODEL + ":"
						+ Build.PRODUCT + ":" + "sdk:" + Build.VERSION.SDK_INT
						+ ":" + "request:";
			} catch (NoSuchAlgorithmException e) {
				// This case and the IOException below leave both fields unchanged, so a later
				// instance tries again.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch(Exception e){
				// Any other failure, such as a missing WifiManager or MAC address, falls back to
				// "GSMOnly" plus the first eight characters of a random UUID, leaving
				// macAddressEncoded null.
				String uuid  =UUID.randomUUID().toString().substring(0, 8) ;
				userAgent = "GSMOnly"+uuid+":"
						+ "RM-Version:" + BuildVersion.VersionName + "." + BuildVersion.VersionCode + ":"
						+ Build.DEVICE + ":" + Build.ID + ":"
						+ Build.MANUFACTURER + ":" + Build.MODEL + ":"
						+ Build.PRODUCT + ":" + "sdk:" + Build.VERSION.SDK_INT
						+ ":" + "request:";
			}
		}

		// The directory is made once per process, from the first instance's path.
		if (ExternalStorage==null) {
			ExternalStorage = new File(directoryPath);
			ExternalStorage.mkdirs();
		}

		// First instance initializes the shared downloadManager and progressMonitor
		if (AndroidDownloadManager == null) {
			// Get an instance of the Android DownloadManager
			AndroidDownloadManager = (DownloadManager) mContext
					.getSystemService(Context.DOWNLOAD_SERVICE);
			if (DBG) {
				Log.i(TAG, "> register downloadManager -> OK");
			}

			// Register for download completion message
			mContext.registerReceiver(onComplete, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));

			// Takes the shared manager so that it can report progress for all registered languages
			// from one thread.
			sProgressMonitor = new ProgressMonitor(AndroidDownloadManager);
			new Thread(sProgressMonitor).start();
		} else {
			if (DBG) {
				Log.i(TAG, "> register downloadManager -> OK");
			}
			// Register for download completion message
			mContext.registerReceiver(onComplete, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
	}

	@Override
	public void finalize() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, which is only logged here.
		if (!mUnregisterCompleted) {
			try {
				mContext.unregisterReceiver(onComplete);
			} catch (IllegalArgumentException e) {
				if (DBG) {
					Log.d(TAG, "Cannot unregister onComplete receiver");
				}
			}
		}
	}

	/**
	 * Unregister the download completion BroadCast Receiver
	 */
	public void unregisterBroadCastReceiver() {
		try {
			mContext.unregisterReceiver(onComplete);
		} catch (IllegalArgumentException e) {
			if (DBG) {
				Log.d(TAG,
						"Cannot unregister onComplete receiver in unregisterBroadCastReceiver");
			}
		}
		// Set even when unregistering threw, so finalize never tries a second time.
		mUnregisterCompleted = true;
	}

	public File getExternalStorage() {
		return ExternalStorage;
	}

	public void registerProgressListener(LanguageToDownload language) {
		sProgressMonitor.registerProgressListener(language);
	}

	public void unregisterProgressListener(LanguageToDownload language) {
		sProgressMonitor.unregisterProgressListener(language);
	}

	/**
	 * Get notified of file download completion
	 *
	 * Find the language the file belongs to, query the download status and
	 * notify the language of the result on a separate thread
	 */
	public BroadcastReceiver onComplete = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {

			// The download id arrives as a Long extra and is used unboxed for the query.
			Long fileId = (Long) intent
					.getSerializableExtra(DownloadManager.EXTRA_DOWNLOAD_ID);

			if (DBG) {
				Log.i(TAG, "> onReceive -download complete- " + fileId);
			}

			// Find which language this file is associated to
			final LanguageToDownload language = LanguageUpdater
					.getLanguageForFileId(fileId);
			// An id that no language claims is ignored without querying the manager.
			if (language == null) {
				if (DBG) {
					Log.i(TAG, "> onReceive -download complete- " + fileId
							+ " stop processing");
				}
				return;
			}
			String dispName = null;
			if (DBG) {
				dispName = language.getLanguageKey();

			}

			// Query the DM for download details
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(fileId);
			Cursor c = AndroidDownloadManager.query(query);

			// An empty cursor reports nothing to the language; the cursor is still closed below.
			if (c.moveToFirst()) {

				// column for download status
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				int status = c.getInt(columnIndex);

				// A failure is reported with an empty filename and success false.
				if (status == DownloadManager.STATUS_FAILED) {
					// Get the reason for failure
					if (DBG) {
						int columnReason = c
								.getColumnIndex(DownloadManager.COLUMN_REASON);
						int reason = c.getInt(columnReason);

						Log.d(TAG, ">>> Download FAILED in " + dispName + ", reason " + reason);
					}

					// The language is notified on its own thread, off the receiver's onReceive.
					new Thread(new Runnable() {
						@Override
						public void run() {
							language.fileDownloadFinished(fileId, false, "");
						}
					}).start();

				} else if (status == DownloadManager.STATUS_PAUSED) {
					if (DBG) {
						Log.d(TAG, ">>> Download PAUSED in " + dispName);
					}

				} else if (status == DownloadManager.STATUS_PENDING) {
					if (DBG) {
						Log.d(TAG, ">>> Download PENDING in " + dispName);
					}

				} else if (status == DownloadManager.STATUS_RUNNING) {
					if (DBG) {
						Log.d(TAG, ">>> Download RUNNING in " + dispName);
					}
				} else {
					// Download is successful

					int columnFilename = c
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
					final String filename = c.getString(columnFilename);

					if (DBG) {
						Log.d(TAG, ">>> Download SUCCESSFUL in " + dispName + " " + filename);
					}
					new Thread(new Runnable() {
						@Override
						public void run() {
							language.fileDownloadFinished(fileId, true,
									filename);
						}
					}).start();
				}
			}
			c.close();
		}
	};

	/**
	 * Start downloading a file in background
	 *
	 * @param language
	 * @param file
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public long enqueue(final LanguageToDownload language,
			final FileToDownload file) {

		if (DBG) {
			Log.i(TAG, "> startFileDownload");
			Log.i(TAG, file.toString());
		}

		// Stays -1 when enqueueing throws, which remove treats as nothing to remove.
		long fileId = -1;

		final File tempFile = new File(file.getSrcFilename());

		// The manager writes straight to the file URI of the source filename.
		Uri tempUri = Uri.fromFile(tempFile);
		DownloadManager.Request request = new DownloadManager.Request(file.getUri())
			.setVisibleInDownloadsUi(false)
			.setMimeType("application/octet-stream");
		// Pre-increment, so the first request of the process gets suffix 1.
		request.addRequestHeader("user-agent", userAgent+(++requestCount));

		String title = language.getNotificationTitle();
		// With a title the notification shows it; without one, notifications are hidden on
		// Honeycomb and later.
		if (title != null) {
			request.setTitle(title);
		}else{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
			}
		}

		request.setDestinationUri(tempUri);
		try{
			fileId = AndroidDownloadManager.enqueue(request);
		}catch(IllegalArgumentException e){
			Log.e(TAG, "Error on enqueue: Android DownloadManager not started?",e);
		}catch(Exception e){
			Log.e(TAG, "Other error in enqueuing Android DownloadManager",e);
		}

		return fileId;
	}

	/**
	 * Remove a requested fileId from Android DownloadManager
	 * @return number of downloads removed, 0 if fileId is -1
	 */
	public int remove(final long fileId) {
		int ret = 0;
		// Skips the manager for the -1 id that a failed enqueue returns.
		if (fileId != -1L) {
			ret = AndroidDownloadManager.remove(fileId);
			}
		return ret;
	}

	/*
	 * Send situation of one language download progression
	 */
	public void notifyProgress(String langName,
			int progress, int progressSize, int totalSize) {

		if (DBG) {
			Log.d(TAG, "DownloadProgress of " + langName + " "
					+ progress + "/100 (" + totalSize + ")");
		}

		// Carries the language key, percentage, downloaded size and total size for receivers of
		// ACTION_UPDATE_LANG_PROGRESS.
		Intent intent = new Intent();
		intent.setAction(ResourceManagerIntent.ACTION_UPDATE_LANG_PROGRESS);
		intent.putExtra(ResourceManagerIntent.EXTRA_LANG_KEY, langName);
		intent.putExtra(ResourceManagerIntent.EXTRA_PROGRESS, progress);
		intent.putExtra(ResourceManagerIntent.EXTRA_PROGRESS_SIZE,
				progressSize);
		intent.putExtra(ResourceManagerIntent.EXTRA_TOTAL_SIZE, totalSize);
		mContext.sendBroadcast(intent);
	}
}
