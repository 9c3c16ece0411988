package com.evtatec.atk.rmc.core;

import android.app.PendingIntent;
import android.net.Uri;
import android.util.Log;

import com.evtatec.atk.rmc.model.FileToDownload;
import com.evtatec.atk.rmc.model.FileToMove;
import com.evtatec.atk.rmc.util.Utils;
import com.evtatec.atk.rmc.util.Version;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Updates one language: it moves local files, enqueues downloads, and blocks in update until the
 * last download finishes or abort is called.
 */
public class LanguageToDownload implements ProgressMonitor.OnProgressListener {

	final private static String TAG = LanguageToDownload.class.getSimpleName ();
	final private static boolean DBG = false;
	
	private final DownloadService mDownloadService;
	private int mId;
	
	private final Object mMonitorOnUpdate = new Object ();
	private final Object mMonitorOnCancel = new Object ();
	private final List<FileToMove> mFilesToCopy = new CopyOnWriteArrayList<FileToMove>();
	private final List<FileToDownload> mFilesToDownload = new CopyOnWriteArrayList<FileToDownload>();
	private final Map<Long, FileToDownload> mEnqueuedFiles = new ConcurrentHashMap<Long, FileToDownload> ();
	private final String mLanguageKey;
	private final Version mVersion;
	private boolean mSuccess = true;
	
	private int mProcessedSize;
	private int mLastProgress;
	
	private String mNotificationTitle;
	private String mUpdateSuccessText;
	private String mUpdateFailedText;
	private PendingIntent mPendingIntent;
	private boolean mAbortedPending;

	/**
	 * enqueue returns this value when the download could not be queued.
	 */
	private final long DownloadManagerFailed = -1;
	
	public LanguageToDownload (String languageKey, Version version, DownloadService downloadService)
	{
		mLanguageKey = languageKey;
		mVersion = version;
		mDownloadService = downloadService;
	}
	
	public void setPendingIntent (PendingIntent pendingIntent) {
		mPendingIntent = pendingIntent;
	}
	public void setNotificationTitle (String s) {
		mNotificationTitle = s;
	}
	public void setUpdateSuccessText (String s) {
		mUpdateSuccessText = s;
	}
	public void setUpdateFailedText (String s) {
		mUpdateFailedText = s;
	}
	
	public void setId (int id) {
		mId = id;
	}
	
	public void setFilesToCopy (List<FileToMove> filesToCopy) {
		mFilesToCopy.clear ();
		mFilesToCopy.addAll (filesToCopy);
	}
	
	public void setFilesToDownload (List<FileToMove> filesToDownload)
	{
		mFilesToDownload.clear ();
		FileToDownload fileToDownload;
		for (FileToMove file : filesToDownload) {
			final Uri uri = Uri.parse(file.getSrcFilename ());
			// Each download lands under a random name in external storage, and its final
			// destination is carried separately.
			final String localFilename = mDownloadService.getExternalStorage () + File.separator + Utils.getRandomFileName ();
			
			fileToDownload = new FileToDownload (localFilename, file.getDestFilename (), file.getMd5 (), file.getSize (), uri);
			mFilesToDownload.add (fileToDownload);
		}
	}
	
	public boolean update ()
	{
		// Files to be downloaded are enqueued, then this method waits.
		// For every finished file download, fileDownloadFinished method will be called.
		// When all files are downloaded, the last call to fileDownloadFinished notifies the monitor and the update is over.
		
		synchronized (mMonitorOnCancel) {
			// abort sets mAbortedPending and, through fileDownloadFinished, clears mSuccess. Only
			// the two together stop the update here.
			if (!mAbortedPending || mSuccess) {

				mSuccess = Utils.processLocalMove (mFilesToCopy);
				if (mSuccess && !mFilesToDownload.isEmpty ()) {
					
					mDownloadService.registerProgressListener (this);
					try {
						for (FileToDownload file : mFilesToDownload) {
							final long fileId = mDownloadService.enqueue (this, file);
							if (fileId != DownloadManagerFailed) {
								// After cancellation, new ids are not recorded, so nothing waits
								// on them.
								if (!LanguageUpdater.isCancelled (this)) {
									mEnqueuedFiles.put (fileId, file);									
								}
							} else {
								mSuccess = false;
								mDownloadService.unregisterProgressListener (this);
								return mSuccess;
							}
						}
					} catch (SecurityException e) {
						Log.d (TAG, "SecurityException while queuing for download: " + e.toString ());
						// Execution still falls through to the wait for files that were already
						// enqueued.
						mSuccess = false;
					}
				} else {
					// local move failed or nothing to download
					return mSuccess;
				}
			} else {
				// we just got cancelled, don't enqueue anything...
				Log.d (TAG, "..... [update] abort is pending.. Don't progress update");
				return mSuccess;
			}
		}
		
		// The wait happens outside mMonitorOnCancel so that abort can take that lock while update
		// is blocked.
		try {
			// wait for the last fileDownloadFinished of the set to be called (it will notify mMonitorOnUpdate)
			// while a download is still enqueued: one that has already emptied the map is not waited for
				
			synchronized (mMonitorOnUpdate) {
				while (!mEnqueuedFiles.isEmpty () && !LanguageUpdater.isCancelled (this)) {
					mMonitorOnUpdate.wait ();
				}
			}
		} catch (InterruptedException e) {
			Log.d (TAG, "InterruptedException while waiting for download: " + e.toString ());
			mSuccess = false;
		}

		mDownloadService.unregisterProgressListener (this);
		
		return mSuccess;
	}

	public void abort () {
		synchronized (mMonitorOnCancel) {
			mAbortedPending = true;
			// remove the enqueued downloads:
			final Set<Long> fileIds = mEnqueuedFiles.keySet ();
			for (Long fileId : fileIds) {
				mDownloadService.remove (fileId);
			}
			// notify the wait () in our update
			fileDownloadFinished (-1, false, "");
		}
	}
	
	
	
	@Override
	public synchronized void fileDownloadFinished (long fileId, boolean success, String filename)
	{
		// called by Download Service when downloading a file is finished
		// When it is the last file to be downloaded:
		// "this" will be notified
		// Each completion arrives on its own thread; one ends before the next is weighed, so a file
		// still being checked keeps a later completion from waking update with a stale success.
		
		FileToDownload fileToDownload = mEnqueuedFiles.remove (fileId);
		
		if((fileToDownload!=null) && (success)){
			
			//rename the file to add a temp suffix
			File f = new File(fileToDownload.getSrcFilename());
			File newFile = new File(fileToDownload.getSrcFilename()+Utils.TempSuffix);			
			final boolean renamed = f.renameTo (newFile);
			if (!renamed) {
				Log.i(TAG, "> fileDownloadFinished - renameTo failed in id: " + fileId + " filename: " + filename);
			}

			if ((filename != null) && (!filename.equals (""))) {

				// The scheme is stripped so the name can be compared with a plain path.
				if (filename.startsWith("file://")) {
					filename = filename.substring("file://".length());
				}

				//check if the filename has changed.
				if (!fileToDownload.getSrcFilename().equals(filename)) {
											
					fileToDownload = new FileToDownload(filename, fileToDownload.getDestFilename(), fileToDownload.getMd5(), fileToDownload.getSize(), fileToDownload.getUri());
				}
			}
								
			success = Utils.processLocalMove (fileToDownload);
			if (!success) {
				Log.i(TAG, "> fileDownloadFinished - processLocalMove failed in id: " + fileId + " filename: " + filename);
			}

			// Remove the file with the suffix. ProcessLocalMove has return anyhow
			newFile.delete ();
			// Finished files count toward the base that notifyProgress starts from.
			mProcessedSize += fileToDownload.getSize ();
		}
		
		mDownloadService.remove (fileId);
		if (success) {
			mEnqueuedFiles.remove(fileId);
		} else {
			// One failure cancels every remaining download and empties the map, which triggers the
			// wake-up below.
			mSuccess = false;
			Set<Long> fileIds = mEnqueuedFiles.keySet();
			
			//try to stop downloading
			
			mDownloadService.remove (fileId);
			mEnqueuedFiles.remove(fileId);
			for (Long id : fileIds){
				mDownloadService.remove (id);
				mEnqueuedFiles.remove(id);
			}
		}
		
		// Only the last completion, or a failure, wakes update. The final 100% is reported only on
		// success.
		if (mEnqueuedFiles.size () == 0) {
			// if success, notify progress
			if (mSuccess) {
				mDownloadService.notifyProgress (mLanguageKey, 100, mProcessedSize, mProcessedSize);
			}
			
			synchronized (mMonitorOnUpdate) {
				mMonitorOnUpdate.notify ();
			}
		}
	}
	
	public boolean downloadsFile (Long fileId) {
		return mEnqueuedFiles.containsKey (fileId);
	}
	public String getLanguageKey ()
	{
		return mLanguageKey;
	}
	public Version getVersion ()
	{
		return mVersion;
	}
	
	@Override
	public void fileDownloadProgress (long fileId, int bytesSoFar, int totalBytes)
	{
		final FileToDownload file = mEnqueuedFiles.get (fileId);
		if (file != null) {
			// -1 means the total is unknown, so the size only grows to the bytes seen so far.
			if (totalBytes != -1) {
				file.setSize (totalBytes);
			} else if (bytesSoFar > file.getSize ()) {
				file.setSize (bytesSoFar);
			}
			file.setDownloadedSize (bytesSoFar);
			
			notifyProgress ();
		}
	}

	private void notifyProgress () {
		int totalSize = mProcessedSize;
		int processedSize = mProcessedSize;
		
		for (Long fileId : mEnqueuedFiles.keySet ()){
			final FileToDownload file = mEnqueuedFiles.get (fileId);
			if (file != null) {
				totalSize += file.getSize ();
				processedSize += file.getDownloadedSize ();
			}
		}
		
		// For example, 1000 bytes done plus one file of 3000 with 1500 received gives 2500 * 100 /
		// 4000 = 62. The product is taken as a long, and no size known yet gives 0.
		// Only increases are reported.
		final int progress = totalSize == 0 ? 0 : (int) ((long) processedSize * 100 / totalSize);
		if (progress > mLastProgress) {
			mLastProgress = progress;
			mDownloadService.notifyProgress (mLanguageKey, progress, processedSize, totalSize);
		}
	}

	@Override
	public Set<Long> getEnqueuedFileIds ()
	{
		// returns every file that is in the download manager:
		return mEnqueuedFiles.keySet ();
	}
	
	public PendingIntent getPendingIntent ()
	{
		return mPendingIntent;
	}
	public String getNotificationTitle () {
		return mNotificationTitle;
	}
	public String getUpdateSuccessText ()
	{
		return mUpdateSuccessText;
	}
	public String getUpdateFailedText () {
		return mUpdateFailedText;
	}
	
	@Override
	public String toString () {
		return mLanguageKey + "(" + mVersion + ")";
	}

	public int getId ()
	{
		return mId;
	}
	
	public boolean hasBeenAborted ()
	{
		return mAbortedPending;
	}
}
