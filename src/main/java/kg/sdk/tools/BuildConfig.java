package kg.sdk.tools;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.tools";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_TIME = "2025.12.03-16.23.45";
    public static final String GCID = "b5542cc636e08d8b47c5924dbf00f74be59c9d07";
    public static final String SDK_NAME = "sdk-tools";
    public static final String SDK_VERSION = "25.15.3";
}
