package com.mivorio.dev137436.app252899;

import android.text.format.DateUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of feeds and of the app's own records. The app stores dates as "yyyy-MM-dd HH:mm:ss" in
 * UTC, which sorts as text in time order; parse also reads the RFC 822 dates of RSS and the
 * ISO 8601 dates of Atom.
 */
public class DateParser {
    private static final String STORED = "yyyy-MM-dd HH:mm:ss";

    private static final String[] PATTERNS = {
            STORED,
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    /**
     * Returns null when the text is null or in none of the known formats.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        for (String pattern : PATTERNS) {
            ParsePosition position = new ParsePosition(0);
            Date date = format(pattern).parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    public static String format(Date date) {
        return format(STORED).format(date);
    }

    public static String getCurrentDateString() {
        return format(new Date());
    }

    /**
     * For example "5 minutes ago" or "in 2 hours".
     */
    public static String getRelativeTime(Date date, Date now) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
