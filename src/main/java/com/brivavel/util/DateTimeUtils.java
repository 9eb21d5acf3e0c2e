package com.brivavel.util;

/**
 * Converts a difference of two millisecond timestamps into larger units.
 */
public class DateTimeUtils {

    /** Number of milliseconds in one minute */
    public static final long MILLISECONDS_ONE_MINUTE = 60 * 1000;

    /**
     * Get difference between two times
     * @param finished last date time in milliseconds
     * @param started starting date time in milliseconds
     * @return total difference in hours
     */
    public static float getElapsedHours( long finished, long started ){
        // Example: 5,400,000 ms → 5400 s → 90 min → 1.5 h. The result is negative when finished is
        // before started.
        return getElapsedMinutes(finished, started)/60F;
    }

    /**
     * Get difference between two times
     * @param finished last date time in milliseconds
     * @param started starting date time in milliseconds
     * @return total difference in minutes
     */
    public static float getElapsedMinutes( long finished, long started ){
        return getElapsedSeconds(finished, started)/60F;
    }

    /**
     * Get difference between two times
     * @param finished last date time in milliseconds
     * @param started starting date time in milliseconds
     * @return total seconds
     */
    public static float getElapsedSeconds( long finished, long started ){
        // Dividing by 1000F keeps the fraction. 1500 ms gives 1.5 s instead of 1.
        return ((finished - started)/1000F);
    }


    /**
     * Get "H h MM min" format, or "M min" when under one hour
     * e.g. 1 h 27 min
     * @param totalMinutes total minutes
     * @return Interval converted in "H h MM min" format, e.g. 1 h 27 min
     */
    public static String convertMinutesToHoursMinStr( Long totalMinutes ){
        // A null argument throws on unboxing. For example, 87 gives 1 h 27 min and 45 gives "45
        // min". Values under one hour omit the hour part.
        int hours = totalMinutes.intValue() / 60;
        int minutes = totalMinutes.intValue() % 60;
        return hours == 0?String.format("%d min", minutes):String.format("%d h %02d min", hours, minutes);
    }
}
