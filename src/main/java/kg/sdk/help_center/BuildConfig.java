package kg.sdk.help_center;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.help_center";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "common";
    public static final String BUILD_TIME = "2025.10.20-16.04.04";
    public static final String GCID = "49b10a5522c2e6e6939a66e24fba6ecaabc9aaa1";
    public static final String SDK_NAME = "sdk-help-center";
    public static final String SDK_VERSION = "25.13.2";
}
