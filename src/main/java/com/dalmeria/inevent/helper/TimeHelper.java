package com.dalmeria.inevent.helper;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

public class TimeHelper {

    /**
     * How long ago the date was, e.g. "5 minutes ago".
     */
    public static String fromNow(Date date, Context context) {
        // Resolution is one minute, so seconds are not shown. A date in the future reads as "in
        // ...".
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
