package com.valsavan.luciddream.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    private static final String PATTERN = "yyyy-MM-dd";
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat(PATTERN);
    public static String format(Date date) {
        return SIMPLE_DATE_FORMAT.format(date);
    }

    public static Date getToday() {
        return parse(format(new Date()));
    }

    public static int generateId() {
        // Milliseconds since local midnight, at most 86,399,999, so the int cast cannot overflow.
        Date today = DateUtils.parse(DateUtils.format(new Date()));
        Date now = new Date();
        return (int) (now.getTime() - today.getTime());
    }

    public static boolean isAfter(Date lastTime, int interval) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(lastTime);
        // E.g. lastTime 10:00 with interval 30 gives true only once the clock is past 10:30.
        cal.add(Calendar.MINUTE, interval);
        return new Date().after(cal.getTime());
    }
    public static Date getTime(String time) {
        long minutes = timeToMin(time);
        Calendar cal = Calendar.getInstance();
        cal.setTime(DateUtils.getToday());
        // Hours past 23 roll into the next day through Calendar.add, e.g. "25:00" gives 01:00
        // tomorrow.
        cal.add(Calendar.MINUTE, (int) minutes);
        return cal.getTime();
    }

    public static long timeToMin(String time) {
        String[] array = time.split(":");
        // E.g. "7:05" gives 7 * 60 + 5 = 425; text without a colon throws.
        return Long.parseLong(array[0]) *60 + Long.parseLong(array[1]);
    }

    public static Date parse(String string) {
        try {
            return SIMPLE_DATE_FORMAT.parse(string);
        } catch (ParseException e) {
            return null;
        }
    }
}
