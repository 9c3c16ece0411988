package com.evtatec.atk.rmc.core;

import android.os.AsyncTask;
import android.util.Log;

import com.evtatec.atk.rmc.model.LocalConfig;
import com.evtatec.atk.rmc.model.VODBConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * AsyncTask for downloading a file from the VODB root URL into an output
 * stream
 */
public class DownloadFileAsyncTask extends AsyncTask<Void, Void, Boolean> {

    // /////////////////////////////////////
    // DEBUG TOOLS
    // /////////////////////////////////////
    private static final boolean DBG = false;
    private static final String TAG = DownloadFileAsyncTask.class
            .getSimpleName();

    private final String mRemotePath;
    private final OutputStream mOutputStream;

    /**
     * What the attempts opened, kept here so that doInBackground closes it whatever the outcome.
     */
    private HttpURLConnection mConnection = null;
    private BufferedInputStream mBufferedInputStream = null;
    private BufferedOutputStream mBufferedOutputStream = null;
    private boolean mConnectionOpen = false;
    private boolean mInputOpen = false;
    private boolean mOutputOpen = false;
    /**
     * Bytes of the body already written to the output, which a retry skips instead of writing
     * them again.
     */
    private long mWrittenSize = 0;

    /**
     * Size in bytes of each chunk copied from the connection to the output.
     */
    private static final int MAX_BYTE_ARRAY_SIZE = 8192;
    public DownloadFileAsyncTask(String remotePath,
                                 OutputStream outputStream) {
        mRemotePath = remotePath;
        mOutputStream = outputStream;
    }

    /**
     * Each call opens a new connection, dropping the one of the attempt that timed out, and reads
     * the whole body again, writing only what earlier attempts did not. The output is closed by
     * doInBackground, as the caller's stream beneath it.
     */
    private void process(boolean isRetry)
            throws IOException {
        // No separator is inserted, so mRemotePath is appended to the root URL exactly as given.
        final URL url = new URL(VODBConfiguration.getInstance().getRootUrl()
                + mRemotePath);
        if (mConnectionOpen) {
            mConnection.disconnect();
        }
        mConnection = (HttpURLConnection) url.openConnection();
        mConnectionOpen = true;
        // A retry uses the extended timeout for both connecting and reading.
        mConnection.setConnectTimeout(isRetry ? LocalConfig.sConnectionExtendedTimeout: LocalConfig.sConnectionTimeout);
        mConnection.setReadTimeout(isRetry ? LocalConfig.sConnectionExtendedTimeout: LocalConfig.sConnectionTimeout);
        mConnection.connect();
        mBufferedInputStream = new BufferedInputStream(mConnection.getInputStream());
        mInputOpen = true;
        // A retry keeps the first attempt's buffer, so that the bytes still held there, already
        // counted as written, reach the output once.
        if (!mOutputOpen) {
            mBufferedOutputStream = new BufferedOutputStream(mOutputStream);
            mOutputOpen = true;
        }
        final byte buffer[] = new byte[MAX_BYTE_ARRAY_SIZE];
        int nbOfReadBytes;
        long toSkip = mWrittenSize;
        // read returns -1 only at end of stream; each count it returns, up to 8192, is written
        // as-is, less the bytes still to skip.
        while ((nbOfReadBytes = mBufferedInputStream.read(buffer)) != -1) {
            final int skipped = (int) Math.min(toSkip, nbOfReadBytes);
            toSkip -= skipped;
            mBufferedOutputStream.write(buffer, skipped, nbOfReadBytes - skipped);
            mWrittenSize += nbOfReadBytes - skipped;
        }
        // Pushes bytes held in the BufferedOutputStream through to mOutputStream.
        mBufferedOutputStream.flush();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        boolean isOk = true;

        // Only a SocketTimeoutException gets a second attempt; every other failure returns false
        // at once.
        try {
            //First try
            process(false);
        } catch (NullPointerException e) {
            // A NullPointerException is taken to mean no server root is configured.
            Log.i(TAG, "no server set");
            isOk = false;
        } catch (SocketTimeoutException e) {
            // This catch must come before the IOException one, since SocketTimeoutException is an
            // IOException. Any failure of this second attempt returns false with no further retry.
            try {
                //Try again with longer timeout
                process(true);
            } catch (IOException e1) {
                e1.printStackTrace();
                isOk = false;
            } catch (Exception e1) {
                Log.e(TAG, "Other error case found in 2nd try", e1);
                isOk = false;
            }
        } catch (IOException e) {
            Log.e(TAG, "No connection right now or file not found", e);
            isOk = false;
        } catch (Exception e) {
            Log.e(TAG, "Other error case found in 1st try", e);
            isOk = false;
        } finally {
            if (mConnectionOpen) {
                mConnection.disconnect();
            }
            try {
                if (mInputOpen) {
                    mBufferedInputStream.close();
                }
                if (mOutputOpen) {
                    mBufferedOutputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to close input/output stream", e);
            } catch (Exception e) {
                Log.e(TAG, "Other error on closing input/output stream", e);
            }
        }

        // True only when the first or the retried copy reached end of stream.
        return isOk;
    }
}
