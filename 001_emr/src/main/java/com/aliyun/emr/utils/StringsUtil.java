package com.aliyun.emr.utils;

import java.util.List;

public class StringsUtil {
    /**
     * Joins the items with the separator; an empty list gives an empty string.
     */
    public static String join(List<String> items, String separator) {
        // String.join throws NullPointerException on a null list or separator, and writes a null
        // element as "null".
        return String.join(separator, items);
    }
}
