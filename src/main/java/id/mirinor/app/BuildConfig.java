package id.mirinor.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "id.mirinor.mitra";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pemilik";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.0.17";
  public static final String START_PAGE = "pemilik.html";
  // warna bar/latar native
  public static final int BAR_COLOR = 0xFF0B3D2A;
  public static final boolean DEBUG = false;
}
