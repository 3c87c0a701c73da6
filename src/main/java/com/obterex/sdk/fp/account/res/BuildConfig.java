package com.obterex.sdk.fp.account.res;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obterex.sdk.fp.account.res";
  public static final String BUILD_TYPE = "release";
  public static final String SDK_VERSION = "0.3.15";
  public static final String BUILD_TIME = "2023.04.11-10:27:55";
}
