package com.dalmeria.inevent;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.basf.spring.retreat";
  public static final String FLAVOR = "generatingFlavor";
  public static final int VERSION_CODE = 374;
  public static final String VERSION_NAME = "3.3.3p2";
  public static final String BUILD_TYPE = "release";
  public static final boolean INSTRUMENTATION = Boolean.parseBoolean("false");
}
