package com.dalmeria.inevent.helper;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates from the server are Unix seconds in UTC and are shown in UTC.
 */
public class UTCDate {

    public static SimpleDateFormat format(String pattern) {
        // Month and day names follow the device locale. The UTC zone keeps the shown time the same
        // as the server's, whatever zone the device is in. A new instance is returned each call
        // because a SimpleDateFormat must not be shared across threads.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
