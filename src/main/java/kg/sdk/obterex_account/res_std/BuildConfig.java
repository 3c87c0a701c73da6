package kg.sdk.obterex_account.res_std;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.obterex_account.res_std";
  public static final String BUILD_TYPE = "release";
  public static final String GCID = "3d9b4a31369b0830eec3a980919b6e5726187b7d";
  public static final String BUILD_TIME = "2024.11.06-11.14.24";
  public static final String SDK_VERSION = "24.14.0";
  public static final String SDK_NAME = "obterex-account-res-std";
}
