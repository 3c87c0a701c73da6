package kg.sdk.obterex_user_center;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.obterex_user_center";
  public static final String BUILD_TYPE = "release";
  public static final String GCID = "3d9b4a31369b0830eec3a980919b6e5726187b7d";
  public static final String BUILD_TIME = "2024.11.06-11.15.57";
  public static final String SDK_VERSION = "24.14.0";
  public static final String SDK_NAME = "user-center-wrapper";
}
