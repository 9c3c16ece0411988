package com.evtatec.atk.rmc;

import com.evtatec.atk.rmc.model.LocalConfig;
import com.evtatec.atk.rmc.model.ServerConfig;

/**
 * The ResourceManagerConfig class provides methods to configure path or URL for the ResourceManagerService. 
 * It also offers methods about usage call to LastAvailableVersion. 
 * It is provided for application which have custom ResourceManagerService.
 */

public final class ResourceManagerConfig {

    /**
     * Default constructor is private.
     * Use available static methods.
     */
    private ResourceManagerConfig() {
    }

    /**
     * This function is used to set the local path.
     * Must be called before using Resource manager Service 
     */
    public static final void setLocalPath(String localPath) {
        // Static and process-wide, like every setting in this class.
        LocalConfig.sLocalPath = localPath;
    }
    
    /**
     * This function is used to set the preload path.
     * It also enables the usage of the preload path.
     * Must be called before using Resource manager Service 
     */
    public static final void setPreloadPath(String preloadPath) {
        // Also turns preload path usage on. A later enablePreloadPathUsage(false) turns it off
        // again, so the order of calls matters.
        LocalConfig.sUsePreloadPath = true;
        LocalConfig.sPreloadPath = preloadPath;
    }    
    
    /**
     * This function is used to enable the possibility to use a preload path or not.
     */
    public static final void enablePreloadPathUsage(boolean enable) {
        LocalConfig.sUsePreloadPath = enable;
    }

    /**
     * This function is used to enable to get the last available version in case of fallback.
     */
    public static final void enableLastAvailableVersion(boolean enable) {
        // When true, each langs query makes a remote version lookup to fill the last-available
        // column.
        LocalConfig.sUseLastAvailableVersion = enable;
    }
    
   /**
    * Enable for the Resource Manager to known if the nlg resources must be explicitly downloaded or not
    *
    * @param enable true to require an explicit download
    */
    public static final void enableNlgResExplicitDownload(boolean enable) {
        LocalConfig.sUseNlgResExplicitDownload = enable;
    }

    /**
     * This function enable/disable the usage of the math folder for resource management
     * The folder is used for equation, diagram and structure recognition.
     */
    public static final void enableMathFolderUsage(boolean enable) {
        LocalConfig.sUseMathFolder = enable;
    }

    /**
     * This function enable/disable the usage of the shape folder for resource management
     * The folder is used for shape recognition.
     */
    public static final void enableShapeFolderUsage(boolean enable) {
        LocalConfig.sUseShapeFolder = enable;
    }
    
    /**
     * This function enable/disable the usage of the music folder for resource management
     * The folder is used for music recognition.
     */
    public static final void enableMusicFolderUsage(boolean enable) {
        LocalConfig.sUseMusicFolder = enable;
    } 

    /**
     * This function enable/disable the usage of the analyzer folder for resource management
     * The folder is used for text recognition and gesture detection.
     */
    public static final void enableAnalyzerFolderUsage(boolean enable) {
        LocalConfig.sUseAnalyzerFolder = enable;
    }

    /**
     * This function enable/disable the usage of the symbol folder for resource management
     * The folder is used for symbol recognition.
     */
    public static final void enableSymbolFolderUsage(boolean enable) {
        LocalConfig.sUseSymbolFolder = enable;
    }

    /**
     * This function enable/disable the usage of the lib folder for resource management
     * The folder is used for engine management.
     */
    public static final void enableLibFolderUsage(boolean enable) {
        LocalConfig.sUseLibFolder = enable;
    }

    /**
     * This function is used to set the authority.
     * Must be called before using Resource manager Service
     */
    public static final void setAuthority(String authority) {
        // Also rebuilds the provider's URI matcher immediately.
        ResourceManagerContract.setAuthority(authority);
    }

    /**
     * This function is used to set the server URL.
     * Must be called before using Resource manager Service
     */
    public static final void setServer(String serverUrl) {
        ServerConfig.setServerUrl(serverUrl);
    }

    /**
     * This function is used to set the Broadcast Permission.
     * Must be called before using Resource manager Service
     */
    public static final void setBroadcastPermission(String broadcastPermission) {
        LocalConfig.sBroadcastPermission = broadcastPermission;
    }

}
