/*
 * Parses a resources listing in its constructor. The first line is a version, the second an
 * integer delay, and every later line a tab-separated language key and MD5. Parsing stops at the
 * first problem and records a negative error code instead of throwing, so callers must check
 * failed() or getError() before trusting the getters. isOutdated combines the delay with a date:
 * the file's last-modified time, or the construction time when parsing a stream.
 */
package com.evtatec.atk.rmc.model;

import com.evtatec.atk.rmc.util.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class ResourcesTxtParser {

	private Version mVersion;

	private int mDelay;

	private HashMap<String, String> mLangsMd5 = new HashMap<String, String>();

	/**
	 * Defaults to construction time. Only the file constructor replaces it.
	 */
	private Date mDate = new Date();

	/**
	 * Stays SUCCESS (0) unless one of the steps below sets a negative code.
	 */
	private int mError;

	public static final int SUCCESS = 0;
	public static final int ERROR_FILE_IS_EMPTY = -1;
	public static final int ERROR_FILE_NOT_FOUND = -2;
	public static final int ERROR_IO_EXCEPTION = -3;
	public static final int ERROR_INVALID_DELAY = -4;
	public static final int ERROR_OUT_OF_BOUND_ARRAY = -5;
	public static final int ERROR_OTHER_UNKNOWN = -6;

	public ResourcesTxtParser(final String resourcesFilename) {
		if (resourcesFilename == null) {
			mError = ERROR_FILE_NOT_FOUND;
		} else {
			final File resources = new File(resourcesFilename);
			if (resources.exists()) {
				// Taken before parsing, so isOutdated measures from when the file was last
				// written.
				mDate = new Date(resources.lastModified());
				FileInputStream in = null;
				try {
					in = new FileInputStream(resources);
					parse(in);

				} catch (FileNotFoundException e) {
					mError = ERROR_FILE_NOT_FOUND;
				} catch (Exception e) {
					mError = ERROR_OTHER_UNKNOWN;
				}finally{
					if(in!=null){
						try {
							// closing fileInputStream
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				mError = ERROR_FILE_NOT_FOUND;
			}
		}
	}

	public ResourcesTxtParser(final InputStream in) {
		try {
			parse(in);
		} catch (Exception e) {
			mError = ERROR_OTHER_UNKNOWN;
		}
	}

	/**
	 * Values read before an error stay set. For example, a bad delay line leaves the version
	 * filled and the map empty.
	 */
	private void parse(final InputStream in) {

		int lineCount = 0;
		BufferedReader r = new BufferedReader(new InputStreamReader(in));

		String currentLine;
		try {
			while ((currentLine = r.readLine()) != null) {
				if (lineCount == 0) {
					mVersion = new Version(currentLine.trim());
				} else if (lineCount == 1) {
					// A line of exactly "7" gives a delay of seven. Any other text, including
					// surrounding spaces, raises NumberFormatException and ends parsing with
					// ERROR_INVALID_DELAY.
					mDelay = Integer.parseInt(currentLine, 10);
				} else {
					// Extra tab fields are ignored. A line with no tab gives a one-element array,
					// so reading str[1] ends parsing with ERROR_OUT_OF_BOUND_ARRAY.
					String[] str = currentLine.trim().split("\t");
					mLangsMd5.put(str[0], str[1]);

				}
				lineCount++;
			}
			if (lineCount == 0) {
				mError = ERROR_FILE_IS_EMPTY;
			}
		} catch (IOException e) {
			mError = ERROR_IO_EXCEPTION;
			e.printStackTrace();
		} catch (NumberFormatException e) {
			mError = ERROR_INVALID_DELAY;
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			mError = ERROR_OUT_OF_BOUND_ARRAY;
			e.printStackTrace();
		}
	}

	/**
	 * True when the file date plus the delay in days is before now. A file dated the 1st with a
	 * delay of 7 counts as outdated from the 8th onward.
	 */
	public boolean isOutdated() {
		final Calendar cal = Calendar.getInstance();
		cal.setTime(mDate);
		cal.add(Calendar.DATE, mDelay);
		return cal.getTime().before(new Date());
	}

	public boolean failed() {
		return mError != SUCCESS;
	}

	public int getError() {
		return mError;
	}

	public Version getVersion() {
		return mVersion;
	}

	public int getDelay() {
		return mDelay;
	}

	public Set<String> getLangs() {
		return mLangsMd5.keySet();
	}

	public String getMd5(String lang) {
		return mLangsMd5.get(lang);
	}

	public void setFailed(boolean type) {
		mError = ERROR_IO_EXCEPTION;
	}

}
