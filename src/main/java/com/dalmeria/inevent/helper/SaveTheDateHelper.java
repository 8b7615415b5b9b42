/*
 * Opens the device calendar's insert screen with an event filled in. Begin and end are given as
 * Unix-second strings, and the title, description and location are turned from HTML into plain
 * text.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class SaveTheDateHelper {

    /**
     * Returns the plain text of the HTML, or the input unchanged if the conversion throws.
     */
    private static String stripHtml(String html) {
        try {
            Spanned spanned = Html.fromHtml(html);
            char[] chars = new char[spanned.length()];
            TextUtils.getChars(spanned, 0, spanned.length(), chars, 0);
            html = new String(chars);
        } catch (Exception ignored) {

        }
        return html;

    }

    public static void saveToCalendar(Context context, String location, String dateBegin, String dateEnd, String title, String description) {

        TimeZone tz = TimeZone.getTimeZone("UTC");
        Calendar dateBeginC = Calendar.getInstance();
        // Seconds become milliseconds, for example "90" becomes 90000. A non-numeric string throws
        // NumberFormatException to the caller.
        dateBeginC.setTimeInMillis(Long.parseLong(dateBegin)*1000L);
        Calendar dateEndC = Calendar.getInstance();
        dateEndC.setTimeInMillis(Long.parseLong(dateEnd)*1000L);

        // Converting to a UTC local time and back in UTC leaves the millisecond values unchanged,
        // and the event's time zone extra is set to UTC to match.
        LocalDateTime localDateTimeBegin = new LocalDateTime(dateBeginC, DateTimeZone.forTimeZone(tz));
        LocalDateTime localDateTimeEnd = new LocalDateTime(dateEndC, DateTimeZone.forTimeZone(tz));

        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.EVENT_TIMEZONE, tz.getID())
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, localDateTimeBegin.toDateTime(DateTimeZone.forTimeZone(tz)).getMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, localDateTimeEnd.toDateTime(DateTimeZone.forTimeZone(tz)).getMillis())
                .putExtra(CalendarContract.Events.TITLE, stripHtml(title))
                .putExtra(CalendarContract.Events.DESCRIPTION, stripHtml(description))
                .putExtra(CalendarContract.Events.EVENT_LOCATION, stripHtml(location));

        // Throws ActivityNotFoundException if no app handles calendar inserts.
        context.startActivity(intent);

    }

}
