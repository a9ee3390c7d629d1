package com.obterex.kingofavalonptr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obterex.kingofavalonptr";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "11.5.0";
  public static final int VERSION_CODE = 3524;
}
