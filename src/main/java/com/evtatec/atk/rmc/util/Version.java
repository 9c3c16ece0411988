/*
 * Wraps the exact text of a version and orders versions part by part, so sorting or picking the
 * newest version folder follows numeric order while equality stays purely textual.
 */
package com.evtatec.atk.rmc.util;

/**
 * A resource version such as "1.5.0", read from a resources list or from a version folder name.
 * toString gives back exactly the text it was made from, since paths are built from it. Dotted
 * numbers compare as numbers, so 1.10 comes after 1.9.
 */
public class Version implements Comparable<Version> {

    private final String mVersion;

    public Version() {
        this("0");
    }

    public Version(String version) {
        mVersion = version;
    }

    @Override
    public int compareTo(Version other) {
        // The dots are literal, so "2.0" gives ["2", "0"], and an empty string gives a single
        // empty part.
        final String[] parts = mVersion.split("\\.");
        final String[] otherParts = other.mVersion.split("\\.");
        for (int i = 0; i < Math.min(parts.length, otherParts.length); i++) {
            int result;
            // Parts that both parse as longs compare as numbers, so 10 comes after 9; if either
            // part is not a number, as in "1a", the two parts compare as text, where "10" sorts
            // before "9".
            try {
                result = Long.compare(Long.parseLong(parts[i]), Long.parseLong(otherParts[i]));
            } catch (NumberFormatException e) {
                result = parts[i].compareTo(otherParts[i]);
            }
            if (result != 0) {
                return result;
            }
        }
        // "1.0" comes after "1"; equal parts written differently, as "01" and "1", are told apart
        // by their text so that only equal versions compare as 0.
        if (parts.length != otherParts.length) {
            // For example, "1.0" against "1" gives 2 - 1 = 1.
            return parts.length - otherParts.length;
        }
        return mVersion.compareTo(other.mVersion);
    }

    @Override
    public boolean equals(Object other) {
        // Text equality keeps "01" and "1" unequal, which matches compareTo never returning 0 for
        // them.
        return (other instanceof Version) && mVersion.equals(((Version) other).mVersion);
    }

    @Override
    public int hashCode() {
        return mVersion.hashCode();
    }

    @Override
    public String toString() {
        return mVersion;
    }
}
