package com.velvador.minfo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velvador.minfo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Minfo";
  public static final int VERSION_CODE = 413;
  public static final String VERSION_NAME = "4.1.3";
}
