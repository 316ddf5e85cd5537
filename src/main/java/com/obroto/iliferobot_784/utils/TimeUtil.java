package com.obroto.iliferobot_784.utils;

import android.content.Context;

import com.obroto.iliferobot_784.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times and weekdays of the robot's timers. A week mask has one bit a day: 0x01 Monday ... 0x40
 * Sunday.
 */
public class TimeUtil {
    private static final int[] DAYS = {R.string.clock_aty_time_mon, R.string.clock_aty_time_tues,
            R.string.clock_aty_time_wed, R.string.clock_aty_time_thur, R.string.clock_aty_time_fri,
            R.string.clock_aty_time_sta, R.string.clock_aty_time_sun};
    private static final int[] EVERY_DAYS = {R.string.clock_aty_time_every_mon, R.string.clock_aty_time_every_tues,
            R.string.clock_aty_time_every_wed, R.string.clock_aty_time_every_thur, R.string.clock_aty_time_every_fri,
            R.string.clock_aty_time_every_sta, R.string.clock_aty_time_every_sun};

    /**
     * The phone's time for the robot (message 0x4C): year - 2000, month, day, hour, minute,
     * second, weekday (1 Monday ... 7 Sunday).
     */
    public static byte[] getTimeBytes() {
        Calendar now = Calendar.getInstance();
        // Calendar counts Sunday 1 ... Saturday 7, and (d + 5) % 7 + 1 turns that into Monday 1
        // ... Sunday 7. For example, Sunday (1) becomes 7, Monday (2) becomes 1 and Saturday (7)
        // becomes 6.
        int weekday = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        // Counted from 2000, the year fits a signed byte up to 2127. Calendar's MONTH starts at 0,
        // hence the + 1.
        return new byte[]{(byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND), (byte) weekday};
    }

    /**
     * "HH:mm".
     */
    public static String genExistTime_(byte hour, byte minute) {
        // %02d pads the numbers (7 and 5 give "07:05"), and Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /**
     * The days of the mask, each as its short name, separated by spaces.
     */
    public static String getWeek(Context context, byte week) {
        return days(context, week, DAYS);
    }

    /**
     * The days of the mask, each as "every ...", separated by spaces.
     */
    public static String getWeek_780(Context context, byte week) {
        return days(context, week, EVERY_DAYS);
    }

    private static String days(Context context, byte week, int[] names) {
        StringBuilder sb = new StringBuilder();
        // Bit i is names[i], Monday first. Bit 0x80 has no day, and an empty mask gives an empty
        // string.
        for (int i = 0; i < names.length; i++) {
            if ((week & (1 << i)) != 0) {
                sb.append(sb.length() > 0 ? " " : "").append(context.getString(names[i]));
            }
        }
        return sb.toString();
    }

    /**
     * Adds each day bit of the mask (0x01 ... 0x40) to the list.
     */
    public static void getExistWeekList(List<Byte> list, byte week) {
        for (int i = 0; i < 7; i++) {
            if ((week & (1 << i)) != 0) {
                // Adds days from Monday to Sunday without clearing the list, so a second call adds
                // duplicates.
                list.add((byte) (1 << i));
            }
        }
    }

    /**
     * The time "HH:mm" given in one zone, as a date whose hours and minutes read in the default
     * zone are the wall time in the other zone.
     */
    public static Date changeTimeZone(String time, TimeZone from, TimeZone to) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        format.setTimeZone(from);
        try {
            // The parsed date falls on 1 January 1970, so both offsets are the ones in force then,
            // daylight saving included.
            Date date = format.parse(time);
            long t = date.getTime();
            // Example: "08:00" in GMT, going to GMT+8 with the default zone at GMT+1, gives 8 h +
            // 8 h - 1 h = 15:00 GMT, which reads 16:00 in the default zone.
            return new Date(t + to.getOffset(t) - TimeZone.getDefault().getOffset(t));
        } catch (ParseException e) {
            // A time that doesn't parse gives the current moment instead of throwing.
            return new Date();
        }
    }

    /**
     * Minutes since midnight.
     */
    public static int getLocalTime(int hour, int minute) {
        // No range check: 23:59 gives 1439.
        return hour * 60 + minute;
    }

    /**
     * Minutes the default zone is ahead of GMT now.
     */
    public static int getDifferMinutes() {
        // Includes any daylight saving in effect now: GMT+8 gives 480 and GMT-5 gives -300.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }
}
