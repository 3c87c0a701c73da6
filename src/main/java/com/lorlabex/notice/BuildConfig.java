package com.lorlabex.notice;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.notice";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wm";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "7dc294763";
  public static final String SDK_VERSION = "1.0.0";
  public static final String BUILD_TIME = "2022.10.17-15:14:17";
}
