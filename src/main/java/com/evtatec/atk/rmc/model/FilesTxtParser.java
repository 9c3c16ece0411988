/*
 * Loads a tab-separated manifest into two maps keyed by file name, one line per file holding a
 * name, an MD5 and a decimal size. Parsing runs entirely inside a constructor, which records a
 * single error code instead of throwing. Callers check hasFailed or getError before reading
 * results through getNames, getMd5 and getSize. Parsing stops at the first bad line, and entries
 * read before that line stay in the maps.
 */
package com.evtatec.atk.rmc.model;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Set;

public class FilesTxtParser {

  private static final String TAG = FilesTxtParser.class.getSimpleName();
  private static final boolean DBG = false;

  private static final int PARSING_RADIX = 10;
  private static final int DATA_PART_COUNT = 3;

  // Error codes
  public static final int SUCCESS = 0;
  /**
   * Error codes are negative, so any nonzero mError means failure; SUCCESS is also the field's
   * default value, so parse starts in the success state.
   */
  public static final int ERROR_FILE_IS_EMPTY = -1;
  public static final int ERROR_FILE_NOT_FOUND = -2;
  public static final int ERROR_IO_EXCEPTION = -3;
  public static final int ERROR_INVALID_SIZE = -4;
  public static final int ERROR_INVALID_FILE_FORMAT = -5;

  private HashMap<String, String> mFilesMd5 = new HashMap<String, String>();
  private HashMap<String, Integer> mFilesSize = new HashMap<String, Integer>();

  private int mError;

  /**
   * Opens the named file, parses it and closes the stream. A missing file sets
   * ERROR_FILE_NOT_FOUND and skips parsing, while an IOException from closing is only printed.
   */
  public FilesTxtParser(String filesTxtFilename) {
    FileInputStream fis = null;
    try {
      try {
        fis = new FileInputStream(filesTxtFilename);
        parse(fis);
      } catch (FileNotFoundException fnfe) {
        mError = ERROR_FILE_NOT_FOUND;
        fnfe.printStackTrace();
      } finally {
        if (fis != null) {
          fis.close();
        }
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  public FilesTxtParser(InputStream filesTxtInputStream) {
    parse(filesTxtInputStream);
  }

  private void parse(InputStream filesTxtInputStream) {
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(filesTxtInputStream));
    String line;
    int totalLineRead = 0;
    try {
      // The ternary ends the loop as soon as an error is recorded, so nothing after the first
      // malformed line is read.
      while (null != (line = (mError == SUCCESS) ? bufferedReader.readLine() : null)) {
        // Example: "a.bin\tabc123\t2048" trims and splits into the name a.bin, the MD5 abc123 and
        // the size 2048; a blank line yields one part and sets ERROR_INVALID_FILE_FORMAT.
        String[] part = line.trim().split("\t");

        if (part.length == DATA_PART_COUNT) {
          String fileId = part[0];
          String md5 = part[1];
          String sizeStr = part[2];
          mFilesMd5.put(fileId, md5);
          mFilesSize.put(fileId, Integer.parseInt(sizeStr, PARSING_RADIX));
        } else {
          mError = ERROR_INVALID_FILE_FORMAT;
        }

        // Counts every line read, including a malformed one, so a file whose only line is bad
        // reports the format error rather than ERROR_FILE_IS_EMPTY.
        totalLineRead++;
      }

      if (totalLineRead == 0) {
        mError = ERROR_FILE_IS_EMPTY;
      }
    } catch (IOException ioe) {
      mError = ERROR_IO_EXCEPTION;
      ioe.printStackTrace();
    } catch (NumberFormatException nfe) {
      // Thrown by Integer.parseInt();
      mError = ERROR_INVALID_SIZE;
      nfe.printStackTrace();
    } finally {
      if (DBG) {
        Log.i(TAG, "Result of reading file.txt : " + ((mError == SUCCESS) ? "SUCCESS" : "FAIL"));
        Log.i(TAG, "total lines   :: " + totalLineRead);
        Log.i(TAG, "files fields  :: " + mFilesMd5.size());
        Log.i(TAG, "result map    :: " + mFilesMd5);
      }
    }
  }

  public boolean hasFailed() {
    return mError != SUCCESS;
  }

  public int getError() {
    return mError;
  }

  public Set<String> getNames() {
    return mFilesMd5.keySet();
  }

  public String getMd5(String filename) {
    return mFilesMd5.get(filename);
  }

  /**
   * Unboxes the stored Integer, so filename must be one of the names from getNames, because the
   * size map has no default value.
   */
  public int getSize(String filename) {
    return mFilesSize.get(filename);
  }
}
