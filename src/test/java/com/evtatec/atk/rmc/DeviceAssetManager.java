/*
 * Shadows AssetManager's native listing so that each name is cut to its first path segment, with
 * duplicates dropped and first-seen order kept by the LinkedHashSet.
 */
package com.evtatec.atk.rmc;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Robolectric's AssetManager.list(dir) gives every path below dir; a device gives dir's direct
 * children, which is what Utils.copyFileOrDirFromAssets walks.
 */
@Implements(AssetManager.class)
public class DeviceAssetManager extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        final Set<String> children = new LinkedHashSet<>();
        for (String name : ShadowArscAssetManager10.nativeList(ptr, path)) {
            // For example, "en_US/checked" and "en_US/en_US.lang" both become "en_US", which is
            // kept once.
            children.add(name.split("/")[0]);
        }
        return children.toArray(new String[0]);
    }
}
