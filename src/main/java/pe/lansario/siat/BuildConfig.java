package pe.lansario.siat;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pe.lansario.siat";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "0.25-prueba";
  public static final String BASE_URL = "https://backend.example";
}
