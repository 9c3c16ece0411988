/*
 * Holds the server base URL in a static field, normalized to end with a slash, along with the
 * fixed names of files fetched from it.
 */
package com.evtatec.atk.rmc.model;

public class ServerConfig {

	public static final String RESOURCES_TXT = "resources.txt";

	public static final String FILES_TXT = "files.txt";

	public static final String LATEST_TXT = "latest.txt";

	public static String SERVER;

	public static void setServerUrl(String url) {
		// "abc" is stored as "abc/" and "abc/" is kept as is, so file names can be appended
		// directly.
		if (!url.endsWith("/")) {
			SERVER = url + "/";
		} else {
			SERVER = url;
		}

	}

	/**
	 * False until setServerUrl has stored a non-empty value.
	 */
	public static boolean isServerSet() {
		return ((SERVER != null) && (!SERVER.equals("")));
	}

}
