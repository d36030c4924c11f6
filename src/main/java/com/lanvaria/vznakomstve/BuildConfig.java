package com.lanvaria.vznakomstve;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanvaria.vznakomstve";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 204070;
  public static final String VERSION_NAME = "2.4.7";
}
