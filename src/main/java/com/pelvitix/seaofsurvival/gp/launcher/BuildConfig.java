package com.pelvitix.seaofsurvival.gp.launcher;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.pelvitix.seaofsurvival.gp";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "25.1107.1";
  // Field from default config.
  public static final int VERSION_CODE = 876;
}
