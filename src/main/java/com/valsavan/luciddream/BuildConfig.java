package com.valsavan.luciddream;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.valsavan.luciddream";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.11";
  public static final int VERSION_CODE = 13;
}
