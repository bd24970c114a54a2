package net.garrimex.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtil {
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm";

    /** The time, in milliseconds, in the pattern, or in "yyyy-MM-dd HH:mm" for null. */
    public static String dateFormat(long time, String pattern) {
        return new SimpleDateFormat(pattern == null ? DEFAULT_PATTERN : pattern, Locale.getDefault()).format(new Date(time));
    }
}
