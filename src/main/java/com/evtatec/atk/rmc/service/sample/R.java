package com.evtatec.atk.rmc.service.sample;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class string {
        public static final int rmc_app_name=0x7f030000;
        public static final int rmc_authority=0x7f030001;
        public static final int rmc_local_path=0x7f030002;
        public static final int rmc_preload_path=0x7f030003;
        public static final int rmc_server=0x7f030004;
        public static final int rmc_broadcastPermission = 0x7f030005;
    }
}
