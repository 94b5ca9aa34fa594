/*
 * Constant strings for the web origin, the home page, a playback host name and the update manifest
 * URL; the class cannot be instantiated.
 */
package com.melvatix.app;

public final class AppConfig {

    public static final String WEB_ORIGIN = "https://www.live-app.example";

    public static final String WEB_HOME_URL = "https://app.web-host.example/";

    public static final String TRUSTED_PLAYBACK_HOST = "www.live-app.example";

    public static final String UPDATE_MANIFEST_URL =
        "https://ver.web-host.example/downloads/android-update.json";

    private AppConfig() {
    }
}
