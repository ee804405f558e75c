package com.melvozo.vncviewer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.melvozo.vncviewer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1810000;
  public static final String VERSION_NAME = "1.8.1";
    public static final String BUILD_VERSION = "1.8.1";
}
