/*
 * Cache record for one installed language: version, path and preloaded flag. Its LangConfig is
 * parsed from path on the first getLangConfig call and reused afterwards. An IOException while
 * parsing is rethrown as an unchecked RuntimeException naming the language.
 */
package com.evtatec.atk.rmc;

import com.evtatec.atk.rmc.model.LangConfig;

import java.io.IOException;

/**
 * For an internal use only.
 */
public class LangCacheEntry {
    public String version;
    public String path;
    public boolean preloaded;
    private LangConfig mConfig;
    private String mLang;

    public LangCacheEntry(String version, String path, boolean preloaded, String lang) {
        this.version = version;
        this.path = path;
        this.preloaded = preloaded;
        mLang = lang;
        mConfig = null;
    }

    public LangConfig getLangConfig() {
        if (mConfig == null) {
            try {
                mConfig = new LangConfig(path, mLang);
            } catch (IOException e) {
                throw new RuntimeException("Lang file for language " + mLang + " is corrupted!");
            }
        }
        return mConfig;
    }
}
