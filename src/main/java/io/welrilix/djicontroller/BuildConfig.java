package io.welrilix.djicontroller;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String API_URL = "https://flight-api.example";
  public static final boolean ENABLE_FLIGHT_LOG_UPLOAD = true;
  public static final String APPLICATION_ID = "io.welrilix.djicontroller";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.2";
  public static final int VERSION_CODE = 6;
}
