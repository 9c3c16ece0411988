/*
 * Holds one file transfer record: source and destination names plus the expected MD5 and size,
 * either copied from a ResFileInfo or given directly; only the size can change after construction.
 */
package com.evtatec.atk.rmc.model;

public class FileToMove {
  private String mSrcFilename;
  private String mDestFilename;
  private String mMd5;
  private int mSize;

  /**
   * Takes the MD5 and size from fileInfo when the object is built and does not keep fileInfo
   * itself.
   */
  public FileToMove(String srcFilename, String destFilename, ResFileInfo fileInfo) {
    mSrcFilename = srcFilename;
    mDestFilename = destFilename;
    mMd5 = fileInfo.getMd5();
    mSize = fileInfo.getSize();
  }

  public FileToMove(String srcFilename, String destFilename, String md5, int size) {
    mSrcFilename = srcFilename;
    mDestFilename = destFilename;
    mMd5 = md5;
    mSize = size;
  }

  public void setSize(int size) {
    mSize = size;
  }

  public String getSrcFilename() {
    return mSrcFilename;
  }

  public String getDestFilename() {
    return mDestFilename;
  }

  public String getMd5() {
    return mMd5;
  }

  public int getSize() {
    return mSize;
  }

  public String toString() {
    return "file[name:" + mSrcFilename + "][dest:" + mDestFilename + "][md5:" + mMd5 + "]";
  }
}
