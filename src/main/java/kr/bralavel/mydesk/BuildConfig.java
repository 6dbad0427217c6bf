package kr.bralavel.mydesk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "kr.bralavel.mydesk";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1018;
  public static final String VERSION_NAME = "1.0.1018";
  public static final String BASE_URL = "https://www.alldock.kr";
  public static final boolean PUSH = Boolean.parseBoolean("true");
}
