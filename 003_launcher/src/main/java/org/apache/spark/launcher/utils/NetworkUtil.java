package org.apache.spark.launcher.utils;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {
    private static final int TIMEOUT_MS = 2000;

    /**
     * True when the URL answers within a short timeout. Any failure, an unknown host included,
     * gives false, so start-up is not held up where that host cannot be reached.
     */
    public static boolean isReachable(String url) {
        try {
            // A URL that is not HTTP fails this cast and so gives false.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status, 404 or 500 included, counts as reachable. Only getting an answer within
            // the timeouts matters.
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
