package jp.co.draralor.jid;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "jp.co.draralor.jid";
  public static final String BUILD_TYPE = "debug";
}
