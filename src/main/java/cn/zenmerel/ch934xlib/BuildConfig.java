package cn.zenmerel.ch934xlib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.zenmerel.ch934xlib";
  public static final String BUILD_TYPE = "release";
}
