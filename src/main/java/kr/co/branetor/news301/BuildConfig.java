package kr.co.branetor.news301;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "kr.co.branetor.news301";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100114;
  public static final String VERSION_NAME = "10.1.14";
}
