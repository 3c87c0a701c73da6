package com.obterex.sdk.tool;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obterex.sdk.tool";
  public static final String BUILD_TYPE = "release";
  public static final String SDK_VERSION = "1.0.10.2";
  public static final String BUILD_TIME = "2023.02.02-11:31:50";
}
