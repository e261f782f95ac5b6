package cz.ixvovo.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cz.sherlogtrace.MovistarGPSColumbie";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Movistar_COL";
  public static final int VERSION_CODE = 124;
  public static final String VERSION_NAME = "2.103 COL";
}
