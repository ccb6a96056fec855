package cz.zenrario.mobiles5;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cz.zenrario.mobiles5";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final int VERSION_CODE = 64;
  // Field from default config.
  public static final String VERSION_NAME = "1.94.9.0";
}
