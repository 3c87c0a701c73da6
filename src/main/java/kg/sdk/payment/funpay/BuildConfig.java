package kg.sdk.payment.funpay;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.payment.funpay";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_TIME = "2026.01.05-21.41.32";
    public static final String GCID = "1185f2320d1315eb1ac06cd8dcd8a707d945e873";
    public static final String SDK_NAME = "sdk-payment-funpay";
    public static final String SDK_VERSION = "25.16.1";
}
