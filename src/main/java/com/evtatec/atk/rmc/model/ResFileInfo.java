/*
 * Holds one resource file's MD5 text and its size as read from a files.txt line; both values are
 * fixed when the object is built.
 */
package com.evtatec.atk.rmc.model;

/**
 * One line of a files.txt: a resource file's MD5 and size. Callers key it by the file's name.
 */
public class ResFileInfo {

    private final String mMd5;
    private final int mSize;

    public ResFileInfo(String name, String md5, int size) {
        mMd5 = md5;
        mSize = size;
    }

    public String getMd5() {
        return mMd5;
    }

    public int getSize() {
        return mSize;
    }
}
