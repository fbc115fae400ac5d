package ir.bravalia.shafadoc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ir.bravalia.shafadoc";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30028;
  public static final String VERSION_NAME = "3.7.7";
  public static final String SAU = "https://clinic.example/api/";
  public static final String SU = "https://clinic.example/";
}
