/*
 * Build identity constants, returned as the single row of the version query.
 */
package com.evtatec.atk.rmc;

public class BuildVersion {
    public static final String VersionName = "1.5.0";
    public static final int VersionCode = 1503060074;
    public static final String CompanyName = "MyScript";
}
