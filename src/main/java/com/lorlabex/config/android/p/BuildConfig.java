package com.lorlabex.config.android.p;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.config.android.p";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_TIME = "2021.02.24-16:48:05";

  public static final String VERSION_NAME = "develop:3c9ff2ab8889efb9d9edbbe7cf69860d4fe64943";
  public static final int VERSION_CODE = -1;
}
