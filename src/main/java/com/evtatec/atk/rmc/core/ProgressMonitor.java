/*
 * Polls the platform download manager once a second on its own thread and reports each listener's
 * enqueued downloads back to that listener. Listeners are added and removed from other threads,
 * and each pass walks the listener list and asks every listener for its current ids. One set of
 * finished ids is shared by all listeners and only ever grows. Through that set, a download that
 * reaches its full size is reported as progress one last time and then skipped.
 */
package com.evtatec.atk.rmc.core;

import android.app.DownloadManager;
import android.database.Cursor;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProgressMonitor implements Runnable {

	private static final String TAG = ProgressMonitor.class.getSimpleName();
	private static boolean DBG = false;

	public interface OnProgressListener {
		void fileDownloadProgress(long fileId, int downloadedSize, int totalSize);

		void fileDownloadFinished(long fileId, boolean success, String md5);

		Set<Long> getEnqueuedFileIds();
	}

	private final DownloadManager mDownloadManager;
	/**
	 * Copy-on-write, so register and unregister calls from other threads never disturb the loop in
	 * run, which iterates over a snapshot of the list.
	 */
	private final List<OnProgressListener> mProgressListeners = new CopyOnWriteArrayList<ProgressMonitor.OnProgressListener>();
	/**
	 * In the code shown, only the polling thread reads or writes this set, so it needs no locking.
	 */
	private final Set<Long> mFinishedFiles = new HashSet<Long>();

	public ProgressMonitor(DownloadManager downloadManager) {
		this.mDownloadManager = downloadManager;
	}

	public void registerProgressListener(LanguageToDownload progressListener) {
		mProgressListeners.add(progressListener);
	}

	public void unregisterProgressListener(LanguageToDownload progressListener) {
		mProgressListeners.remove(progressListener);
	}

	@Override
	public void run() {
		// One query object is reused for every lookup; each id just replaces its filter.
		DownloadManager.Query query = new DownloadManager.Query();

		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt stops the monitor.
				return;
			}

			for (OnProgressListener progressListener : mProgressListeners) {
				for (long fileId : progressListener.getEnqueuedFileIds()) {
					query.setFilterById(fileId);
					Cursor cursor = mDownloadManager.query(query);

					int statusColumnID = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
					int reasonColumnID = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
					int currentDownloadedSizeColumnID = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
					int totalDownloadedSizeColumnID = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
					// The -1 defaults are never passed on: when the cursor has no row for the id,
					// the listener hears nothing for that poll.
					int status = -1;
					int reason = -1;
					int downloadedSize = -1;
					int totalDownloadedSize = -1;
					if (cursor.moveToFirst()) {
						status = cursor.getInt(statusColumnID);
						reason = cursor.getInt(reasonColumnID);
						downloadedSize = cursor.getInt(currentDownloadedSizeColumnID);
						totalDownloadedSize = cursor.getInt(totalDownloadedSizeColumnID);

						if (status == DownloadManager.STATUS_FAILED) {
							if (DBG) Log.i(TAG, " Cannot download file reason " + reason);
							mFinishedFiles.add(fileId);
							// A failed download is reported with an empty md5 and is not checked
							// against the finished set first.
							progressListener.fileDownloadFinished(fileId, false, "");
						} else {
							if (DBG) Log.i(TAG," Download progress on " + fileId + " : " + downloadedSize + "/" + totalDownloadedSize);
							if (!mFinishedFiles.contains(fileId)) {
								// Equal sizes count as completion: at 500/500 the id is marked
								// finished, still gets this last progress call, and every later
								// poll for it only logs.
								if (downloadedSize == totalDownloadedSize) {
									if (DBG) Log.i(TAG, " Download finished on " + fileId + " : " + downloadedSize + "/" + totalDownloadedSize);
									mFinishedFiles.add(fileId);
								}

								progressListener.fileDownloadProgress(fileId, downloadedSize, totalDownloadedSize);
							} else {
								if (DBG) Log.w(TAG, " Download already finished on " + fileId + " : " + downloadedSize + "/" + totalDownloadedSize);
							}
						}
					}
					cursor.close();
				}
			}
		}
	}
}
