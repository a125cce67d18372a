/*
 * Time helpers: now and today work in epoch seconds, while toUnix converts a Date, a second count
 * or date text into epoch milliseconds.
 */
package com.velsavan.kit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateKit {

    /**
     * 当前时间，单位秒
     */
    static public long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * 今天零点，单位秒
     */
    static public long today() {
        // Midnight of the current date in the system default time zone, so the result follows the
        // server's zone setting.
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    static public String toString(Date date, String pattern) {
        // A new SimpleDateFormat is made per call, because that class is not thread-safe.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 转为毫秒：Date 取其时间，数字按秒，文本为秒数或 yyyy-MM-dd[ HH:mm:ss]
     */
    static public long toUnix(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Number) {
            // Numbers count seconds: 90 gives 90000, and a fractional 1.5 is cut to 1 before
            // multiplying.
            return ((Number) value).longValue() * 1000;
        }
        String s = value.toString().trim();
        // Text made only of digits is also read as seconds, so "90" gives 90000.
        if (s.matches("\\d+")) {
            return Long.parseLong(s) * 1000;
        }
        try {
            // Text of 10 or fewer characters uses the date-only pattern and longer text uses the
            // date-time pattern, both read in the default zone. A parse failure becomes an
            // IllegalArgumentException carrying the text.
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式错误:" + s, e);
        }
    }
}
