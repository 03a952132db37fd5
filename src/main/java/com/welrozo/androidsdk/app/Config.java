package com.welrozo.androidsdk.app;

public class Config {

    // host:port of the backend, from the system property welrozo.host
    private static final String HOST = System.getProperty("welrozo.host", "203.0.113.20:3000");

    // TLS unless the system property welrozo.tls is "false", as for a plain local backend
    private static final boolean TLS = !"false".equals(System.getProperty("welrozo.tls"));

    public static final String BASE_URL = (TLS ? "https://" : "http://") + HOST + "/api/v1/";
    public static final String BASE_URL_WS = (TLS ? "wss://" : "ws://") + HOST + "/";
    public static final String URL_WS = BASE_URL_WS + "cable";

    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";


    public static final int PRIORITY_STANDARD = 0;
    public static final int PRIORITY_HIGH = 1;

    // carousel interval for priority 0 ad
    public static final int AD_DISPLAY_INTERVAL_STANDARD = 15000;

    // carousel interval for priority 1 ad
    public static final int AD_DISPLAY_INTERVAL_HIGH = 30000;

    // carousel interval to display till next surroundings ads (pause)
    public static final int AD_PAUSE_INTERVAL = 15000;

    // minimum interval between carousel runs
    public static final int AD_CAROUSEL_INTERVAL = 15 * 60; // in seconds

    // minimum interval for location updates
    public static final int LOCATION_INTERVAL = 60 * 1000; // milli seconds

}
