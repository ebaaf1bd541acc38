package com.yw.util;

/**
 * Server address and the texts shown for a device status.
 */
public class AppConfig {

    public static final String SERVICE_URL = "http://www.tracker.example/AppService.asmx";

    /**
     * The text for the detail after the dash of a status "n-detail". No model of this app words
     * it otherwise, so the detail is shown as the server sends it.
     */
    public static String getStatusText(int model, int statusCode, String detail) {
        return detail;
    }
}
