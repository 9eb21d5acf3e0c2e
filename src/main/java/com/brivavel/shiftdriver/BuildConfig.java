package com.brivavel.shiftdriver;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.move.withmove";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "move";
    public static final int VERSION_CODE = 159;
    public static final String VERSION_NAME = "3.59";
}
