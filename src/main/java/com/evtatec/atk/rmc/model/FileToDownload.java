/*
 * Extends the move record with a download source Uri and a downloaded-size counter that starts at
 * zero and changes only through setDownloadedSize.
 */
package com.evtatec.atk.rmc.model;

import android.net.Uri;

public class FileToDownload extends FileToMove {

    private Uri uri;
    private int downloadedSize = 0;

    public FileToDownload(String srcFilename, String destFilename, String md5, int size, Uri uri) {
        super(srcFilename, destFilename, md5, size);
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public int getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(int downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

}
