package com.obterex.sdk.chat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obterex.sdk.chat";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "";
  public static final int VERSION_CODE = -1;
  public static final String MODULE_VERSION = "1.1.26";
  public static final String GIT_HASH = "f898771a0";
  public static final String BUILD_TIME = "2023.08.14-15:45:38";
}
