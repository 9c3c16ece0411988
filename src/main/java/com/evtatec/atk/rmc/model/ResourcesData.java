/*
 * Mutable holder for the contents of a resources listing: a version, a date, a delay and a
 * per-language MD5 map filled through addLanguage.
 */
package com.evtatec.atk.rmc.model;

import com.evtatec.atk.rmc.util.Version;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * Resources data.
 */
public class ResourcesData {

    private Version mVersion;
    private Date mDate;
    private int mDelay;
    /**
     * Keyed by language. Adding the same key again replaces the earlier MD5.
     */
    private final HashMap<String, String> mLanguagesMd5Map = new HashMap<>();

    public Version getVersion() {
        return mVersion;
    }

    public void setVersion(Version version) {
        this.mVersion = version;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(final Date date) {
        this.mDate = date;
    }

    public int getDelay() {
        return mDelay;
    }

    public void setDelay(int delay) {
        this.mDelay = delay;
    }

    public void addLanguage(String languageKey, String md5) {
        mLanguagesMd5Map.put(languageKey, md5);
    }

    /**
     * Returns the map's live key view in no set order, so it also reflects later addLanguage
     * calls.
     */
    public Set<String> getLanguageKeys() {
        return mLanguagesMd5Map.keySet();
    }

    /**
     * Returns null for a language that was never added.
     */
    public String getLanguageMd5(String languageKey) {
        return mLanguagesMd5Map.get(languageKey);
    }

}
