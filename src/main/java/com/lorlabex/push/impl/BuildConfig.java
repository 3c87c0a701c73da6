package com.lorlabex.push.impl;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.push.impl";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "5b499797f";
  public static final String BUILD_TIME = "2022.10.08-15:53:27";
}
