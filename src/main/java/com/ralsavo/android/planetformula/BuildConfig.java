package com.ralsavo.android.planetformula;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ralsavo.android.planetformula";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 19141371;
  public static final String VERSION_NAME = "1.37.1";
}
