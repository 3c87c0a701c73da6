package com.milavia.sdk.fun_base;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.milavia.sdk.fun_base";
  public static final String BUILD_TYPE = "release";
  public static final String GCID = "367859a5103773af0b1296001568957869a6436e";
  public static final String SDK_VERSION = "3.7.8";
  public static final String FPX_VERSION = "2.9.0";
  public static final String SDK_NAME = "fp.plugins.fun-base";
  public static final String BUILD_TIME = "2024.10.17-15.06.09";
}
