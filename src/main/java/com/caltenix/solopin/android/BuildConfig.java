package com.caltenix.solopin.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.caltenix.solopin.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 44;
  public static final String VERSION_NAME = "2.1.0";
  public static final String UDR_COMPANY_NAME = "Sample Topup Company";
  public static final String UDR_WS_API_KEY = "solopin-local-key";
  public static final String UDR_WS_HOST = "http://localhost:18089";
  public static final int UDR_WS_TOPUP_PROVIDER = 2;
  public static final int UDR_CALL_DELAY = 2000;
  public static final String UDR_WSCONTENT_PATH = "cdn/udr/";

    public static final java.lang.String UDR_WSCONTENT_HOST = "https://content.host.example:9004";
  public static final int UDR_WS_CODE_INVALID_SESSION = 4026;

  public static final int UDR_WS_CODE_SESSION_EXPIRED = 4004;

  public static final int UDR_WS_LOCAL_TOPUP_PROVIDER = 4;
}
