package com.nordetor.dmyygjyb;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.nordetor.dmyygjyb";
  public static final String BUILD_TYPE = "release";
  public static final String innerVersion = "10000000";
  public static final int VERSION_CODE = 100000;
  public static final String VERSION_NAME = "1.0.0";
}
