package com.zalnovio.app.build;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalnovio.app_2396983ce0fc4452ae3a82fcd1fc37c1.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.157.313.537";
  public static final int VERSION_CODE = 97;
}
