/*
 * Lazily created single instance that exposes the server URL and the remote file names by reading
 * ServerConfig on every call. It keeps no state of its own, so a later setServerUrl is seen
 * immediately by getServerUrl and getRootUrl.
 */
package com.evtatec.atk.rmc.model;

/**
 * VODB Configuration.
 */
public class VODBConfiguration {

    private static final boolean DBG = false;

    private static final String TAG = VODBConfiguration.class.getSimpleName();

    private static VODBConfiguration sInstance;

    private VODBConfiguration() {

    }

    /**
     * Gets the {@link VODBConfiguration} instance of the application.
     *
     * @return {@link VODBConfiguration} instance of the application.
     */
    public static VODBConfiguration getInstance() {
        // Created on the first call and reused after that.
        if (sInstance == null) {
            sInstance = new VODBConfiguration();
        }
        return sInstance;
    }

    /**
     * Gets the server Url.
     *
     * @return The sever Url.
     */
    public String getServerUrl() {
        // Null until ServerConfig.setServerUrl has run.
        return ServerConfig.SERVER;
    }

    /**
     * Get the root Url.
     *
     * @return The root Url (same as server url).
     */
    public String getRootUrl() {
        return getServerUrl();
    }

    /**
     * Gets the name of the file containing the files and pack URL.
     *
     * @return The name of the file containing the files and pack URL.
     */
    public String getLatestFileName() {
        return ServerConfig.LATEST_TXT;
    }

    /**
     * Gets the name of files.txt.
     *
     * @return The name of files.txt.
     */
    public String getFilesTxt() {
        return ServerConfig.FILES_TXT;
    }


    /**
     * Gets the name of resources.txt.
     *
     * @return The name of resources.txt.
     */
    public String getResourcesTxtName() {
        return ServerConfig.RESOURCES_TXT;
    }

}
