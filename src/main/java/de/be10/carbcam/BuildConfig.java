package de.be10.carbcam;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "de.be10.carbcam.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "sideload";
  public static final int VERSION_CODE = 503044;
  public static final String VERSION_NAME = "5.3.44-debug";
  public static final boolean IS_SIDELOAD = true;
  public static final String APP_VERSION_NAME = "5.3.44";
  public static final int APP_VERSION_CODE = 503044;
}
