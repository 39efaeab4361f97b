package me.quanebex.rikkahub;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "me.quanebex.rikkahub.pm.debug";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_CODE = "277";
    public static final String VERSION_NAME = "2.2.120";
}
