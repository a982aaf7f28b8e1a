package com.ixsaren.filegui.file.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class DateUtils {

    public static String formatTimestamp(Timestamp timestamp) {
        // A new formatter each call, since SimpleDateFormat must not be shared between threads.
        // The JVM's default time zone is used.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timestamp);
    }

}
