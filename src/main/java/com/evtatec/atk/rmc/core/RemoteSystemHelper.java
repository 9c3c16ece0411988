/*
 * Keeps one process-wide parser of the resources list, guarded by a shared lock, and decides
 * whether to build it from the newest local copy or from a fresh download from the configured
 * server. A successful download replaces the parser and is written to a local file for later runs.
 * A failed one leaves the helper in fallback mode, and getVersion retries the download. Static
 * download helpers run an async task and wait for it with a time limit, either into memory or into
 * a file. The per-language file lists are fetched over HTTP by path built from the parsed version.
 */
package com.evtatec.atk.rmc.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.evtatec.atk.rmc.model.FilesTxtParser;
import com.evtatec.atk.rmc.model.ResFileInfo;
import com.evtatec.atk.rmc.model.ResourcesTxtParser;
import com.evtatec.atk.rmc.model.VODBConfiguration;
import com.evtatec.atk.rmc.util.Version;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@SuppressWarnings("unused")
public class RemoteSystemHelper {
	private static final String TAG = RemoteSystemHelper.class.getSimpleName();
	private static final boolean DBG = false;

	private final Context mContext;
	/**
	 * Shared by every instance; all reads and replacements happen while holding sLock.
	 */
	private static ResourcesTxtParser sResTxtParser;
	/**
	 * True while the parser came from local data because the download failed; getVersion then
	 * retries the download.
	 */
	private static boolean sFallBackResTxt;
    private static Object sLock = new Object();

	public RemoteSystemHelper(Context context) {
		this(context, false);
	}

	public RemoteSystemHelper(Context context, boolean disableCache) {
        // Looked up before taking the lock, so a later fallback looks the path up again.
        String latestResTxtPath = FileSystemHelper.getLatestResourcesTxtFileName(context);

        mContext = context;

        synchronized (sLock) {
            final boolean needToUpdateResourceFile = sResTxtParser == null || disableCache;

            if (needToUpdateResourceFile) {
                sResTxtParser = new ResourcesTxtParser(latestResTxtPath);
                // Even a parsable local file triggers a remote check when caching is disabled, the
                // file is outdated or its path is a preloaded one.
                if (disableCache || sResTxtParser.failed() || sResTxtParser.isOutdated() || FileSystemHelper.isPreloadedPath(latestResTxtPath)) {
                    // check remotely whether a more recent resources file is available
                    byte[] downloadedResources = downloadToByteArray(VODBConfiguration.getInstance().getLatestFileName());
                    if (downloadedResources == null) {
                        // download failed, fall back to the latest local resources file
                        latestResTxtPath = FileSystemHelper.getLatestResourcesTxtFileName(context);
                        if (latestResTxtPath != null) {
                            sResTxtParser = new ResourcesTxtParser(latestResTxtPath);
                        } else {
                            // Keeps the parser built above but marks it failed, so the accessors
                            // below return null.
                            sResTxtParser.setFailed(true);
                        }
                        sFallBackResTxt = true;
                    } else {
                        initResourcesTxtParser(downloadedResources);
                    }
                } else {
                    sFallBackResTxt = false;
                }
            }
        }
	}

    private void initResourcesTxtParser(byte[] downloadedResources) {
        final String latestResTxtPath;
        // Java monitors are reentrant, so this lock is also taken without blocking when called
        // from the constructor or getVersion while sLock is already held.
        synchronized (sLock) {
            sResTxtParser = new ResourcesTxtParser(new ByteArrayInputStream(downloadedResources));
            if (!sResTxtParser.failed()) {
                latestResTxtPath = FileSystemHelper.getResourcesTxtFileName(mContext, sResTxtParser.getVersion());

                // Store the downloaded resources file locally for the next run
                File resTxtFile = new File(latestResTxtPath);

                // create directory if needed
                File resTxtFileBasePath = resTxtFile.getParentFile();
                // The permission loop runs only when the directory had to be created.
                if (!resTxtFileBasePath.exists()) {
                    resTxtFileBasePath.mkdirs();

                    String pathSplit[] = latestResTxtPath.split(File.separator);
                    String pathSoFar = "";
                    for (int i = 0; i < (pathSplit.length-1); i++) {
                        pathSoFar += pathSplit[i] + File.separator;
                        // Only the two deepest directories get world read and execute access: for
                        // "/p/q/r/f.txt" the split gives five parts, i runs 0 to 3, and i of 2 and
                        // 3 produce "/p/q/" and "/p/q/r/".
                        if (i >= (pathSplit.length-3)) {
                            File pathSoFarFile = new File(pathSoFar);
                            pathSoFarFile.setExecutable(true, false);
                            pathSoFarFile.setReadable(true, false);
                        }
                    }
                }

                BufferedOutputStream writer = null;
                try {
                    writer = new BufferedOutputStream(new FileOutputStream(resTxtFile));
                    writer.write(downloadedResources);
                    writer.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Set after the write attempt even if storing failed, since the in-memory parser
                // already holds the downloaded data.
                sFallBackResTxt = false;
            }
        }
    }

    public boolean hasResourcesParserfailed() {
        synchronized (sLock) {
            return sResTxtParser.failed();
        }
	}

	public Set<String> getLangs() {
        synchronized (sLock) {
            // Null marks a failed parser; callers cannot tell it apart from a parser with no
            // languages unless they check.
            return !sResTxtParser.failed() ? sResTxtParser.getLangs() : null;
        }
	}

	public String getMd5(String recognizer) {
        synchronized (sLock) {
            return !sResTxtParser.failed() ? sResTxtParser.getMd5(recognizer) : null;
        }
	}

	public Version getVersion() {
        synchronized (sLock) {
            // Each call retries the download while in fallback mode, and blocks for up to the
            // download time limit.
            if (sFallBackResTxt) {
                byte[] downloadedResources = downloadToByteArray(VODBConfiguration.getInstance().getLatestFileName());
                if (downloadedResources != null) {
                    initResourcesTxtParser(downloadedResources);
                }
            }
            return !sResTxtParser.failed() ? sResTxtParser.getVersion() : null;
        }
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static boolean downloadFile(final String remotePath, final OutputStream outputStream) {
        boolean success = false;
        // A missing, empty or "/" root URL skips the download entirely and reports failure.
        if (VODBConfiguration.getInstance().getRootUrl() != null
                && !VODBConfiguration.getInstance().getRootUrl().equals("")
                && !VODBConfiguration.getInstance().getRootUrl().equals("/")) {
			final DownloadFileAsyncTask downloadTask = new DownloadFileAsyncTask(remotePath, outputStream);
			// in order to execute all online control in parallel
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				downloadTask.execute((Void[]) null);
			}
			try {
				// Blocks the calling thread at most 9.5 seconds; any exception leaves success
				// false.
				success = downloadTask.get(9500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
                Log.e(TAG,"!!!!! InterruptedException during GET: " + e);
			} catch (ExecutionException e) {
                Log.e(TAG,"!!!!! ExecutionException during GET: " + e);
			} catch (TimeoutException e) {
                Log.e(TAG, "!!!!! Exception timeout to avoid Android ANR: " + e);
			} catch (Exception e) {
                Log.e(TAG, "!!!!! Other exception on running download Task: " + e);
            }
			if (!success) {
				// Interrupts the task so a timed-out transfer stops writing into the caller's
				// stream.
				downloadTask.cancel(true);
			}
		}
        return success;
	}

    public static boolean downloadToLocalFile(String remotePath, String localPath) {
		File localFile = new File(localPath);
		File parentDir = localFile.getParentFile();
		// The result of mkdirs is not checked; a failure shows up as the open below failing.
		if (!parentDir.exists())
			parentDir.mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(localFile);
		} catch (FileNotFoundException fnf) {
            Log.e(TAG, "Error accessing local file \"" + localFile + "\"");
		}
		if (out == null) {
			return false;
		}
		boolean success = downloadFile(remotePath, out);
		try {
			out.close();
			final FilesTxtParser parser = new FilesTxtParser(localPath);
			// Non-short-circuit AND, so the written file is always parsed as a files list, and
			// only a successful download of a parsable list counts as success.
			success = success & !parser.hasFailed();
		} catch (IOException e) {
			success = false;
		}

		return success;
	}

    /**
     * Returns null on any download failure; otherwise every byte written to the buffer.
     */
    public static byte[] downloadToByteArray(String remotePath) {
		byte[] array = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		if (downloadFile(remotePath, outputStream)) {
			array = outputStream.toByteArray();
		}
		return array;
	}

    public HashMap<String, ResFileInfo> getResFileInfos(final String lang) {
        synchronized (sLock) {
            // Only this membership check runs under the lock; the HTTP fetch below runs outside
            // it.
            if (!sResTxtParser.getLangs().contains(lang)) {
                return null;
            }
        }

        final HashMap<String, ResFileInfo> result = new HashMap<String, ResFileInfo>();
		HttpURLConnection urlConnection = null;
		try {
			// An unset root URL or a failed parser can still yield a usable-looking string here,
			// because string concatenation turns null into "null".
			final String filesTxtPath = VODBConfiguration.getInstance().getRootUrl() + getFilesTxtFilePath(lang);
			URL url = new URL(filesTxtPath);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();

			InputStream inputStream = urlConnection.getInputStream();
			FilesTxtParser filesTxtParser = new FilesTxtParser(inputStream);
			// A files list that fails to parse gives an empty map, not null; null is kept for
			// connection, null-pointer and security errors.
			if (!filesTxtParser.hasFailed()) {
				final Set<String> filesTxtFiles = filesTxtParser.getNames();
                for (String filesTxtFilename : filesTxtFiles) {
                    // Each entry maps a file name to its name, md5 and size as listed in the files
                    // list.
                    result.put(filesTxtFilename, new ResFileInfo(filesTxtFilename, filesTxtParser.getMd5(filesTxtFilename), filesTxtParser.getSize(filesTxtFilename)));
                }
			}
		} catch (IOException e) {
            Log.e(TAG, "> the target server failed to respond: " + e);
			return null;
		} catch (NullPointerException npe) {
			Log.d(TAG, "server not yet set");
            return null;
		} catch (SecurityException secu) {
			Log.d(TAG, "security exception, user may have forbidden internet access");
            return null;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
        return result;
	}

	/**
	 * Only logs whether the permission is granted to this process or its caller; nothing else
	 * depends on the result.
	 */
	private void checkPermissionForDebug(final String permission) {
		// debug permission
		final int res = mContext.checkCallingOrSelfPermission(permission);
		final boolean hasPermission = (res == PackageManager.PERMISSION_GRANTED);
        Log.w(TAG, "..... check permission " + permission + " : " + hasPermission);
	}

    public String getFilesTxtFilePath(String recognizer) {
        synchronized (sLock) {
            if (sResTxtParser.failed()) {
                return null;
            } else {
                // Only "lib" gets the device's primary ABI as an extra level: version V gives
                // "V/lib/<abi>/<files list name>", while any other recognizer gives
                // "V/<recognizer>/<files list name>".
                if (recognizer.equals("lib")) {
                    return sResTxtParser.getVersion() + "/" + recognizer + '/' + Build.CPU_ABI + '/' + VODBConfiguration.getInstance().getFilesTxt();
                } else {
                    return sResTxtParser.getVersion() + "/" + recognizer + '/' + VODBConfiguration.getInstance().getFilesTxt();
                }
            }
        }
	}
}
