package com.lorlabex.obterex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.obterex";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "68b3b5700";
  public static final String MODULE_VERSION = "1.0.5";
  public static final String BUILD_TIME = "2022.04.22-21:12:07";
}
