package com.torvinix.presentation;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.torvinix.presentation";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 6327;
  public static final String VERSION_NAME = "1.0.6327";
  public static final Boolean NEED_EXPORT = true;
  public static final Boolean USE_WIFI = false;
  public static final String LICENSE_HOLDER = "ОБРАЗЕЦ";
  public static final String LICENSE_HOLDER_FORM = "АО ГК";
  public static final String LICENSE_EXPIRES = "01012050";
}
