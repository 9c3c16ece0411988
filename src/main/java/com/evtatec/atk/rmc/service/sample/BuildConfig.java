package com.evtatec.atk.rmc.service.sample;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
