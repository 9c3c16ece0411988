/*
 * Copies the application's configured string resources into the resource manager settings and
 * switches folder and preload options on. DataStorageProvider.onCreate invokes Initialize
 * reflectively before building its URI matcher.
 */
package com.evtatec.atk.rmc;

import android.content.res.Resources;

/**
 * All specific applicative ResourceManagerService be configured before all using by this
 * file 
 */
public class InitResourceManagerService {

    public static void Initialize(Resources res) {

        String str;

        // An empty authority string keeps the contract default. A non-empty one goes through
        // setAuthority, which also rebuilds the URI matcher.
        str = res.getString(R.string.rmc_authority);
        ResourceManagerIntent.definePrefix("com.evtatec.atk.rmc.");
        if (str != null && !str.equals("")) {
            ResourceManagerConfig.setAuthority(str);
        }

        str = res.getString(R.string.rmc_local_path);
        if (str != null && !str.equals("")) {
            ResourceManagerConfig.setLocalPath(str);
        }

        // setPreloadPath also turns preload usage on, and enablePreloadPathUsage below turns it on
        // regardless.
        str = res.getString(R.string.rmc_preload_path);
        if (str != null && !str.equals("")) {
            ResourceManagerConfig.setPreloadPath(str);
        }

        str = res.getString(R.string.rmc_server);
        if (str != null && !str.equals("")) {
            ResourceManagerConfig.setServer(str);
        }
        
        str = res.getString(R.string.rmc_broadcastPermission);
        if (str != null && !str.equals("")) {
            ResourceManagerConfig.setBroadcastPermission(str);
        }

        // enable the math, shape, analyzer and symbol folders
        ResourceManagerConfig.enableMathFolderUsage(true);
        ResourceManagerConfig.enableShapeFolderUsage(true);
        ResourceManagerConfig.enableAnalyzerFolderUsage(true);
        ResourceManagerConfig.enableSymbolFolderUsage(true);
        
        // enable default configuration
        ResourceManagerConfig.enablePreloadPathUsage(true);
        // Keeps the langs query from consulting the remote version.
        ResourceManagerConfig.enableLastAvailableVersion(false);
        
    }

}
