package com.norvivel.android.cooperativa;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.norvivel.android.movilcoop.coop026";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String FLAVOR = "yabucoa";
    public static final String baseCoopNum = "026";
    public static final String baseURL = "https://h5.coop-portal.example";
    public static final int VERSION_CODE = 36;
    public static final String VERSION_NAME = "3.6";
}
