package com.talnolix.ivrjack.ru01;

/**
 * 自动生成的文件。请不要修改此文件。
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talnolix.ivrjack.ru01";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "2.0";
}
