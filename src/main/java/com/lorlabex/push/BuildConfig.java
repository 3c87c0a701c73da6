package com.lorlabex.push;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.push";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "88f805870";
  public static final String SDK_VERSION = "1.0.5";
  public static final String BUILD_TIME = "2023.01.06-10:52:22";
}
