package com.allalix.moves;

/**
 * The environment the app runs in: names of intents and keys, and where the API is.
 * The API base URL and the environment are settings: the system properties
 * "moves.api_base_url" and "moves.environment" override the defaults.
 */
public enum AppEnvironment {

    INSTANCE;

    private static final String PACKAGE_NAME = "com.allalix.moves";
    private static final String DEFAULT_API_BASE_URL = "http://127.0.0.1:8080/";

    public String getPackageName() {
        return PACKAGE_NAME;
    }

    /** "production", or "test" for test builds */
    public String getEnvironment() {
        return System.getProperty("moves.environment", "production");
    }

    public boolean isTestMode() {
        return "test".equals(getEnvironment());
    }

    /** ends with "/" */
    public static String getApiBaseUrl() {
        String url = System.getProperty("moves.api_base_url", DEFAULT_API_BASE_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    public String getAppsUrl() {
        return getApiBaseUrl() + "apps";
    }

    public static String getRegion() {
        return "default";
    }

    public static String getApiKey() {
        return PACKAGE_NAME;
    }

    public static String intentAction(String name) {
        return PACKAGE_NAME + ".intent.action." + name;
    }

    public static String extraKey(String name) {
        return PACKAGE_NAME + ".intent.extra." + name;
    }

    public static String key(String name) {
        return PACKAGE_NAME + "." + name;
    }
}
