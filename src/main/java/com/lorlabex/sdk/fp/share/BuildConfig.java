package com.lorlabex.sdk.fp.share;

public final class BuildConfig {
    public static final String BUILD_TIME = "2025.03.14-20.05.49";
    public static final String SDK_NAME = "fp-share";
    public static final String SDK_VERSION = "25.2.1";
    public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.sdk.fp.share";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String GCID = "fec450154492a78f06c2ec05fedd82e34f970bde";
}
