package de.torbenia.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "de.torbenia.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 45;
    public static final String VERSION_NAME = "2.3.24";
    public static final boolean DIRECT_UPDATES = true;
}
