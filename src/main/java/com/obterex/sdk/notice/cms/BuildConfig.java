package com.obterex.sdk.notice.cms;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obterex.sdk.notice.cms";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_TIME = "2023.02.07-18:19:36";
  public static final String SDK_VERSION = "1.4.7.6";
}
