package com.evtatec.atk.rmc.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the device's download service. Robolectric's DownloadManager records the requests
 * and fetches nothing; this does the device's part: it fetches each enqueued request's URI into
 * its destination, marks it successful (failed when the fetch fails) and broadcasts
 * DownloadManager.ACTION_DOWNLOAD_COMPLETE with its id. Like a device, it never finishes a request
 * in the same round that it first sees it. Held, it fetches nothing.
 */
public final class DeviceDownloads {

    private final Context mContext;
    private final Set<Long> mSeen = new HashSet<>();
    private boolean mHeld;

    public DeviceDownloads(Context context) {
        mContext = context;
    }

    public void hold(boolean held) {
        mHeld = held;
    }

    /** The ids of the requests enqueued and not removed. */
    public List<Long> pending() {
        final DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        final List<Long> ids = new ArrayList<>();
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == 0) {
                    ids.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                }
            }
        }
        return ids;
    }

    /** One round of the device's work. */
    public void deliver() {
        final ShadowDownloadManager manager = shadowOf((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id : pending()) {
            final DownloadManager.Request enqueued = manager.getRequest(id);
            if (mSeen.add(id) || mHeld || enqueued == null) {
                continue;
            }
            final ShadowDownloadManager.ShadowRequest request = shadowOf(enqueued);
            // Only the URI and destination are used here, so headers added with addRequestHeader
            // and the allowed network types are ignored. Android's DownloadManager sends those
            // headers and waits for an allowed network.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            mContext.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }
}
