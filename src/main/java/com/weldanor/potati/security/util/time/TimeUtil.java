package com.weldanor.potati.security.util.time;

public class TimeUtil {

    public static final long DAY_IN_MILLIS = (long) 1000 * 60 * 60 * 24;

    public static String minutesToTime(int n) {
        // The shift by zero leaves n / 60 unchanged; 125 gives hour 2 and minute 5, formatted as
        // "02:05".
        int heure = n / 60 >> 0;
        int minute = n - (heure * 60);
        return ( (heure > 9) ? heure : "0" + heure) + ":" + ((minute > 9) ? minute : "0" + minute);
    }

    public static long daysToMillis(int days) {
        return DAY_IN_MILLIS * days;
    }
}
