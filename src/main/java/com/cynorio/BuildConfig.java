package com.cynorio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.tx.driver.grand.shymkent";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "GrandShymkent";
  public static final int VERSION_CODE = 94;
  public static final String VERSION_NAME = "0.12.94.08082017";
}
