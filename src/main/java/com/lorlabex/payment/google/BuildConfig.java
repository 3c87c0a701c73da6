package com.lorlabex.payment.google;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.payment.google";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "49703f756";
  public static final String BUILD_TIME = "2022.09.08-16:58:34";
  public static final String SDK_VERSION = "1.0.2";
}
