/*
 * Converts between epoch-millisecond timestamps and text using shared static SimpleDateFormat
 * patterns, and formats a duration in seconds as minutes and seconds.
 */
package cn.talvizo.psychology.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat slashDateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static String formatMinute(Date date){
        return minuteFormat.format(date);
    }

    private static SimpleDateFormat compactMinuteFormat = new SimpleDateFormat("yyyyMMddHHmm");



    /**
     * A result of 0 stands for both empty input and text that does not match "yyyy-MM-dd
     * HH:mm:ss".
     */
    public static long parseDateTime(String dateTimeString) {
        if (TextUtils.isEmpty(dateTimeString)) {
            return 0;
        }

        long value = 0;
        try {
            value = dateTimeFormat.parse(dateTimeString).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return value;
    }

    public static String formatDateTime(long timestamp) {
        return formatTimestamp(timestamp, false);
    }

    /**
     * slash picks "yyyy/MM/dd HH:mm:ss", otherwise "yyyy-MM-dd HH:mm:ss", both in the default time
     * zone.
     */
    public static String formatTimestamp(long timestamp, boolean slash) {
        String formatted = "";

        if (slash) {
            formatted = slashDateTimeFormat.format(new Date(timestamp));
        } else {
            formatted = dateTimeFormat.format(new Date(timestamp));
        }
        return formatted;
    }

    /**
     * Uses the "yyyyMMddHHmm" pattern, so two calls within the same minute return the same text.
     */
    public static String formatNowCompact(){
        return compactMinuteFormat.format(new Date());
    }

    /**
     *
     * @param dateTimeString yyyy-MM-dd HH:mm:ss 或 yyyy/MM/dd HH:mm:ss
     * @param slash 未使用，按字符串中的分隔符选择格式
     */
    public static long parseAnyDate(String dateTimeString, boolean slash) {
        // The slash flag is ignored: the format is chosen by the separator found, "/" checked
        // first, and text with neither separator returns 0.
        long timestamp = 0;

        try {

            if (dateTimeString.contains("/")) {
                timestamp = slashDateTimeFormat.parse(dateTimeString).getTime();
            } else if (dateTimeString.contains("-")){
                timestamp = dateTimeFormat.parse(dateTimeString).getTime();
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timestamp;
    }


    public static String formatDuration(long totalSecs) {
        // Example: 125 seconds gives "2分钟5秒", 120 gives "2分钟", 5 gives "5秒", and 0 gives an empty
        // string.
        long minutes = totalSecs / 60;
        long seconds = totalSecs % 60;

        return (minutes == 0 ? "" : minutes+"分钟") + (seconds == 0 ? "" : seconds+"秒");
    }

}
