package com.obvarex.android.chinawalking.io.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Times and text as the GPX and KML files hold them.
 */
public class StringUtils {

    /**
     * xsd:dateTime, e.g. 2018-05-01T08:30:00Z, 2018-05-01T08:30:00.250+08:00. No zone means UTC.
     */
    private static final Pattern XSD_DATE_TIME = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?");

    private StringUtils() {
    }

    /**
     * The time the writers put in every file: UTC with milliseconds, so that the readers can
     * compare the times as text.
     */
    public static String formatDateTime(long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date(time));
    }

    /**
     * Parses an xsd:dateTime into milliseconds since the epoch.
     *
     * @throws IllegalArgumentException if the text is null or not such a time
     */
    public static long getTime(String xsdDateTime) {
        if (xsdDateTime == null) {
            throw new IllegalArgumentException("No time");
        }
        Matcher matcher = XSD_DATE_TIME.matcher(xsdDateTime.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid time: " + xsdDateTime);
        }
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1,
                Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)),
                Integer.parseInt(matcher.group(5)), Integer.parseInt(matcher.group(6)));
        long time = calendar.getTimeInMillis();
        if (matcher.group(7) != null) {
            time += Math.round(Double.parseDouble("0" + matcher.group(7)) * 1000);
        }
        String zone = matcher.group(8);
        if (zone != null && !"Z".equals(zone)) {
            String hhmm = zone.substring(1).replace(":", "");
            long offset = (Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(2))) * 60000L;
            time += (zone.charAt(0) == '-') ? offset : -offset;
        }
        return time;
    }

    /**
     * Escapes text for an XML element or attribute; null gives "".
     */
    public static String escapeXml(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
