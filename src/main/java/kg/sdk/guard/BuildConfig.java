package kg.sdk.guard;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.guard";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_TIME = "2025.05.30-10.55.31";
    public static final String GCID = "b2c36ad8ffee74e4ed4cf7db0e4e05ebe97dc4d7";
    public static final String SDK_NAME = "sdk-guard";
    public static final String SDK_VERSION = "25.5.1";
}
