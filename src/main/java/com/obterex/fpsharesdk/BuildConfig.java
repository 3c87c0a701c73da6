package com.obterex.fpsharesdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obterex.fpsharesdk";
  public static final String BUILD_TYPE = "release";
  public static final String SDK_VERSION = "0.0.5";
  public static final String BUILD_TIME = "2023.08.02-20:25:26";
}
