package com.lorlabex.tools;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorlabex.tools";
  public static final String BUILD_TYPE = "release";
  public static final String ciBuildTime = "2023.08.10-14:27:08";

  public static final String ciGitCommitId = "b1f561cac2ddd2f436474233208bf6a8cca2e985";

  public static final String ciSDKVersion = "local-build";
  public static final String BUILD_TIME = "2023.08.10-14:27:08";

  public static final String MODULE_VERSION = "1.0.9";

  public static final int VERSION_CODE = -1;

  public static final String VERSION_NAME = "b1f561cac";
}
