package com.melvifen.codexnative;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.melvifen.codexnative";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "native";
  public static final int VERSION_CODE = 69;
  public static final String VERSION_NAME = "1.0.68";
  public static final String BASE_URL = "https://codex.example";
  /** Trusted origin (same as BASE_URL). */
  public static final String TRUSTED_ORIGIN = "https://codex.example";
}
