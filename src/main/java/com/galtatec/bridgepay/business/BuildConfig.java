package com.galtatec.bridgepay.business;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
    public static final String APPLICATION_ID = "com.galtatec.bridgepay.business.debug";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "1.2.6";
    public static final String API_BASE = "https://business.example/api/pay/v1";
}
