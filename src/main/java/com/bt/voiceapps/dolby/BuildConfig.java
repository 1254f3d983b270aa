package com.bt.voiceapps.dolby;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.bt.voiceapps.dolby";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "btProd";
    public final static int VERSION_CODE = 209801;
    public final static String VERSION_NAME = "2.98.1";
    // Field from product flavor: bt
    public final static String FLAVOR_mode = "bt";
    // Field from product flavor: prod
    public final static String FLAVOR_environment = "prod";
}
