package app.welvevel;

public final class BuildConfig {
    public static final String APPLICATION_ID = "app.welvevel";
    public static final String BASE_URL = "https://api.example";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String INVITE_HOST = "invite.example";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final String WS_URL = "wss://api.example/ws";
}
