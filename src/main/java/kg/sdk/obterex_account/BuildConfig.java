package kg.sdk.obterex_account;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.obterex_account";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_TIME = "2025.03.04-16.38.54";
    public static final String GCID = "e30a633057db7e25bcb4adefa18a3c9d3a0b730c";
    public static final String SDK_NAME = "obterex-account";
    public static final String SDK_VERSION = "25.2.1";
}
