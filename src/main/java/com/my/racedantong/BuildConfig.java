package com.my.racedantong;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.my.racedantong";
  public static final int VERSION_CODE = 180;
  public static final String VERSION_NAME = "1.80";
}
