package com.lorlabex.common.view;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.common.view";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wm";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "ae8568350";
  public static final String MODULE_VERSION = "1.0.0";
  public static final String BUILD_TIME = "2023.04.13-21:02:56";
}
