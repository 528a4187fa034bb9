package com.altarix.princess.puzzles;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.altarix.princess.puzzles";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 640002;
  public static final String VERSION_NAME = "1.2.8";
}
