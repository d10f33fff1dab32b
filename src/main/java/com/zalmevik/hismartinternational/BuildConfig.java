package com.zalmevik.hismartinternational;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalmevik.hismartinternationalforandroid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hisense_eu_rel";
  public static final int VERSION_CODE = 22061901;
  public static final String VERSION_NAME = "1.0.8";
  public static final String ENV = "Release";
  public static final String LocaleCountry = "EU";
  public static final String apple_store_link = "hismart-life/id1443456533?mt=8";
  public static final String appKey = "YOUR_APP_KEY";
  public static final String appSecret = "YOUR_APP_SECRET";
  public static final String jhl_app_name = "Hismart Life";
  public static final String jhl_app_name_sub = "Hismart Life";
  public static final String res_logo = "icon_logo_hismart_life";
}
