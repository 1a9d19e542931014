package com.pelvotra.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pelvotra.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 30;
    public static final String VERSION_NAME = "1.0.29";
    public static final String API_BASE_URL = "https://api-host.example/app/";
}
