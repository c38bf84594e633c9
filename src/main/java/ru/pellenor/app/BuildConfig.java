package ru.pellenor.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.pellenor.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "0.8.1";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String API_BASE_URL = "https://rides.example";
}
