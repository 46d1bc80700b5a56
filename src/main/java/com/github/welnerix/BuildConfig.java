package com.github.welnerix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.github.welnerix";
  public static final String BUILD_TYPE = "release";
  public static final String COMMAND_LINE = "-env=game";
  public static final String EXECUTE_TARGET = "SCEGame";
  public static final int BINARY_VERSION = 123512;
  public static final boolean SCE_RUNECLR_CLIENT = true;
  public static final java.lang.Boolean EMBEDDED = false;
  public static final java.lang.Boolean RND = EMBEDDED;
  public static final java.lang.Boolean TOKEN_VERIFICATION = RND;
  public static final java.lang.Boolean USE_TAPPAYMENT = TOKEN_VERIFICATION;
}
