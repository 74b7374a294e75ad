package com.obritra.adventurecompany;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obritra.adventurecompany";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "astc";
  public static final int VERSION_CODE = 100034;
  public static final String VERSION_NAME = "1.00.03.4";
  public static final String CHARTBOOST_ID = "YOUR_CHARTBOOST_APP_ID";
  public static final String CHARTBOOST_SIGNATURE = "YOUR_CHARTBOOST_APP_SIGNATURE";
  public static final int TEXTURETYPE = 4;
}
