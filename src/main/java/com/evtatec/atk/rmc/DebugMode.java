package com.evtatec.atk.rmc;

/**
 * These are compile-time constants, so code that reads them must be recompiled after a change.
 */
public interface DebugMode {

    // DEBUG MODE
    static final boolean RM_ACTIVATION_ALL_DBG = false; // all DBG log in RM
    static final boolean TAG_NO_OBFUSCATED = false; // All TAG are not displayed obfuscated

}
