package ai.lansarex.agentlink;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ai.lansarex.agentlink";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 100;
    public static final String VERSION_NAME = "1.0.0";
    public static final String UTSVersion = "44314433453130";
    public static final String OAK = "YOUR_OAK_PLACEHOLDER";
}
