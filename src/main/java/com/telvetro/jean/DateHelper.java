/*
 * Converts between epoch milliseconds and wall-clock text in the fixed zone named by DTZ_UTC_ID.
 * Formatting wraps the millis in a Date and prints it with a SimpleDateFormat set to that zone,
 * and parsing goes back through BuildDate and Date.getTime. The getFixedTime methods join the
 * zone's date for an instant with a caller-given HH:mm:ss and parse the result, giving the instant
 * of that clock time on that day. Each call builds its own formatter, so no state is shared.
 */
package com.telvetro.jean;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {
    
    /**
     * The products are evaluated in int arithmetic before widening to long, and they fit:
     * MS_PER_WEEK = 604,800,000, below the int maximum of about 2.1 billion.
     */
    public static final long NANOS_PER_MS = 1000000;
    public static final long MS_PER_WEEK = 1000 * 60 * 60 * 24 * 7;
    public static final long MS_PER_DAY = 1000 * 60 * 60 * 24;
    public static final long MS_PER_HOUR = 1000 * 60 * 60;
    public static final long MS_PER_MINUTE = 1000 * 60;
    public static final long MS_PER_SECOND = 1000;
    
    public static final String dateFormat_yyyyMMdd = "yyyy-MM-dd";
    public static final String dateFormat_yyyyMMdd_HHmmss = "yyyy-MM-dd HH:mm:ss";
    public static final String dateFromat_HHmmss = "HH:mm:ss";
    
    public static final String DTZ_UTC_ID = "GMT+8";
    /**
     * Eight hours in milliseconds: 8 × 3,600,000 = 28,800,000, the offset of the zone id above.
     */
    public static final long DTZ_UTC_OFFSET_MS = 28800000L;

    public static long getCurUtcMs() {
        return System.currentTimeMillis();
    }

    public static String getCurDtzYyyyMMddHHmmss() {
        return getDtzYyyyMMddHHmmss_FromUtcMs(getCurUtcMs());
    }

    // 获取 指定 UTC Ms 对应的 LocalTime
    public static String getDtzYyyyMMddHHmmss_FromUtcMs(long utcMs) {
        // A new formatter per call, since SimpleDateFormat holds mutable state and is not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(dateFormat_yyyyMMdd_HHmmss);
        format.setTimeZone(TimeZone.getTimeZone(DTZ_UTC_ID));
        return format.format(getUtcDate_FromUtcNum(utcMs));

    }

    public static String getDtzHHmmss_FromUtcMs(long utcMs) {
        SimpleDateFormat format = new SimpleDateFormat(dateFromat_HHmmss);
        format.setTimeZone(TimeZone.getTimeZone(DTZ_UTC_ID));
        return format.format(getUtcDate_FromUtcNum(utcMs));
    }

    public static Date getUtcDate_FromUtcNum(long utcMs) {
        return new Date(utcMs);
    }

    public static Date getUtcDate_FromDtzYyyyMMddHHmmss(String dtzYyyyMMddHHmmss) {
        return BuildDate(DTZ_UTC_ID, dtzYyyyMMddHHmmss);
    }

    /**
     * Parsing with a ParsePosition returns null instead of throwing when the text does not match,
     * and text after a matching prefix is ignored; the formatter is lenient by default, so a month
     * of 13 rolls into the next year.
     */
    public static Date BuildDate(String dtzId, String dtzYyyyMMddHHmmss) {
        SimpleDateFormat format = new SimpleDateFormat(dateFormat_yyyyMMdd_HHmmss);
        format.setTimeZone(TimeZone.getTimeZone(dtzId));
        return format.parse(dtzYyyyMMddHHmmss, new ParsePosition(0));
    }

    public static long getUtcMs_FromDtzyyyyMMddHHmmss(String dtzYyyyMMddHHmmss) {
        // Unparseable input makes the parsed Date null, so this getTime call throws
        // NullPointerException.
        return getUtcDate_FromDtzYyyyMMddHHmmss(dtzYyyyMMddHHmmss).getTime();
    }

    /**
     * Argument order does not matter because of min and max; the test is strict, so equal bounds,
     * or now exactly on a bound, give false.
     */
    public static boolean isBetweenString_FromDtzYyyyMMddHHmmss(String dtzYyyyMMddHHmmss_early, String dtzYyyyMMddHHmmss_late) {
        try {
            long utcMs_early = getUtcMs_FromDtzyyyyMMddHHmmss(dtzYyyyMMddHHmmss_early);
            long utcMs_late = getUtcMs_FromDtzyyyyMMddHHmmss(dtzYyyyMMddHHmmss_late);
            long utcMs_TimeStart = Math.min(utcMs_early, utcMs_late);
            long utcMs_TimeEnd = Math.max(utcMs_early, utcMs_late);
            long utcMs_TimeNow = getCurUtcMs();
            return utcMs_TimeNow > utcMs_TimeStart && utcMs_TimeNow < utcMs_TimeEnd;
        } catch (Exception e) {
            throw new RuntimeException("时间格式不对，必须是 : yyyy-MM-dd HH:mm:ss");
        }
    }

    public static long getFixedTimeUtcMsForToday(String dtzTime) { // dtzTime as HH:mm:ss
        SimpleDateFormat sdfYyyyMMdd = new SimpleDateFormat(dateFormat_yyyyMMdd);
        sdfYyyyMMdd.setTimeZone(TimeZone.getTimeZone(DateHelper.DTZ_UTC_ID));
        // The date is taken in the zone, not in UTC: at 20:00 UTC it is already 04:00 the next day
        // in GMT+8, so that next day is used.
        String today = sdfYyyyMMdd.format(DateHelper.getUtcDate_FromUtcNum(DateHelper.getCurUtcMs()));
        String todayTime = today + " " + dtzTime;
        return getUtcMs_FromDtzyyyyMMddHHmmss(todayTime);
    }

    public static long getFixedTimeUtcMs(long utcMs, String dtzTime) { // dtzTime as HH:mm:ss
        SimpleDateFormat sdfYyyyMMdd = new SimpleDateFormat(dateFormat_yyyyMMdd);
        sdfYyyyMMdd.setTimeZone(TimeZone.getTimeZone(DateHelper.DTZ_UTC_ID));
        String date = sdfYyyyMMdd.format(DateHelper.getUtcDate_FromUtcNum(utcMs));
        String dateTime = date + " " + dtzTime;
        return getUtcMs_FromDtzyyyyMMddHHmmss(dateTime);
    }
}
