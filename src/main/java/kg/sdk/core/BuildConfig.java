package kg.sdk.core;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.core";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_TIME = "2025.04.23-15.59.40";
    public static final String GCID = "e08b4b074ca7a14302ed14e461a6dee14887cc16";
    public static final String SDK_NAME = "sdk-core";
    public static final String SDK_VERSION = "25.4.0";
}
