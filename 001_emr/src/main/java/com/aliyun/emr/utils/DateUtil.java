package com.aliyun.emr.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    /**
     * Local date and time of an epoch milliseconds value, for example 2024-05-01 13:45:07.123.
     */
    public static String formatDate(long millis) {
        // A new formatter per call, because a SimpleDateFormat must not be shared between threads.
        // It formats in the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
    }
}
