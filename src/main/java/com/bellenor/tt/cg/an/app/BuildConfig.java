package com.bellenor.tt.cg.an.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bellenor.tt.transit.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nocitySingleappCgtransit";
  public static final int VERSION_CODE = 1283;
  public static final String VERSION_NAME = "4.2.0";
  // Fields from product flavor: nocitySingleappCgtransit
  public static final String FLAVOR_city = "nocity";
  public static final String FLAVOR_app_subtype = "singleapp";
  public static final String FLAVOR_app_type = "cgtransit";
}
