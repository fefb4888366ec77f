package in.dando.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "in.dando.vendor";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "vendor";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.2.0";
    public static final String API_BASE = "https://" + "api.example";
}
