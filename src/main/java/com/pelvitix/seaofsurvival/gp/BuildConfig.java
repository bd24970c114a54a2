package com.pelvitix.seaofsurvival.gp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelvitix.seaofsurvival.gp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 735;
  public static final String VERSION_NAME = "25.0623.3";
}
