package com.obterex.sdk.fp.account;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.obterex.sdk.fp.account";
  public static final String BUILD_TYPE = "release";
  public static final String SDK_VERSION = "0.3.17";
  public static final String BUILD_TIME = "2023.03.22-17:47:47";
}
