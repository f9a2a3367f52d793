package solutions.kuro.tracking;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "solutions.kuro.tracking";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 474;
  public static final String VERSION_NAME = "2.1.474";
  public static final String BASE_URL = "https://tracker.example";
  public static final String PAGE = "/kp/features/tracking/station.html";
  public static final String SOURCE_COMMIT = "7d468e9fce380d58";
}
