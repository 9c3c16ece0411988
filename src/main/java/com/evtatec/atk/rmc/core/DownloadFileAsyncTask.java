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
     * Size in bytes of each chunk copied from the connection to the output.
     */
    private static final int MAX_BYTE_ARRAY_SIZE = 8192;
    public DownloadFileAsyncTask(String remotePath,
                                 OutputStream outputStream) {
        mRemotePath = remotePath;
        mOutputStream = outputStream;
    }

    /**
     * Each call opens a new connection and copies the whole body again. The caller's output stream
     * is flushed but never closed here, so the caller keeps ownership of it.
     */
    private void process(HttpURLConnection conn, BufferedInputStream in, BufferedOutputStream out, boolean isReTry)
            throws IOException {
        // No separator is inserted, so mRemotePath is appended to the root URL exactly as given.
        final URL url = new URL(VODBConfiguration.getInstance().getRootUrl()
                + mRemotePath);
        conn = (HttpURLConnection) url.openConnection();
        // A retry uses the extended timeout for both connecting and reading.
        conn.setConnectTimeout(isReTry ? LocalConfig.sConnectionExtendedTimeout: LocalConfig.sConnectionTimeout);
        conn.setReadTimeout(isReTry ? LocalConfig.sConnectionExtendedTimeout: LocalConfig.sConnectionTimeout);
        conn.connect();
        in = new BufferedInputStream(conn.getInputStream());
        out = new BufferedOutputStream(mOutputStream);
        final byte buffer[] = new byte[MAX_BYTE_ARRAY_SIZE];
        int nbOfReadBytes;
        // read returns -1 only at end of stream; each count it returns, up to 8192, is written
        // as-is.
        while ((nbOfReadBytes = in.read(buffer)) != -1) {
            out.write(buffer, 0, nbOfReadBytes);
        }
        // Pushes bytes held in the BufferedOutputStream through to mOutputStream.
        out.flush();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        boolean isOk = true;

        // Initialize variable
        HttpURLConnection conn = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        boolean connOpen = false;
        boolean inOpen = false;
        boolean outOpen = false;

        // Only a SocketTimeoutException gets a second attempt; every other failure returns false
        // at once.
        try {
            //First try
            process(conn, in, out, false);
        } catch (NullPointerException e) {
            // A NullPointerException is taken to mean no server root is configured.
            Log.i(TAG, "no server set");
            isOk = false;
        } catch (SocketTimeoutException e) {
            // This catch must come before the IOException one, since SocketTimeoutException is an
            // IOException. Any failure of this second attempt returns false with no further retry.
            try {
                //Try again with longer timeout
                process(conn, in, out, true);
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
            if (connOpen) {
                conn.disconnect();
            }
            try {
                if (inOpen) {
                    in.close();
                }
                if (outOpen) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to close input/output steam", e);
            } catch (Exception e) {
                Log.e(TAG, "Other error on closing input/output steam", e);
            }
        }

        // True only when the first or the retried copy reached end of stream.
        return isOk;
    }

    // Called after doInBackground method
    // Can access the UI Thread
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
