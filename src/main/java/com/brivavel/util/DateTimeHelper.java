package com.brivavel.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shared static formatters. SimpleDateFormat is not thread-safe, so these instances must not be
 * used from several threads at once.
 */
public class DateTimeHelper {
    // server times are parsed as UTC; the backup format covers values without millis.
    // SimpleDateFormat takes every fraction digit as milliseconds, so parseSdfServer cuts the
    // server's microseconds to milliseconds first.
    static final SimpleDateFormat sdfServer = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static final SimpleDateFormat sdfServerBackupNoMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static {
        sdfServer.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdfServerBackupNoMillis.setTimeZone(TimeZone.getTimeZone("UTC"));
    }


    // same server formats, but in the device's default time zone for display
    public final static SimpleDateFormat sdfServerToLocalTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'");
    public final static SimpleDateFormat sdfServerToLocalTimeNoMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static {
        sdfServerToLocalTime.setTimeZone(TimeZone.getDefault());
        sdfServerToLocalTimeNoMillis.setTimeZone(TimeZone.getDefault());
    }


    /**
     * Full weekday name, then year, abbreviated month and day. Names follow the default locale and
     * the default time zone.
     */
    public final static SimpleDateFormat sdfHistory = new SimpleDateFormat("EEEE, yyyy-MMM-dd");


    /**
     * 24-hour clock in the device's default time zone.
     */
    public final static SimpleDateFormat sdfIncomingBooking = new SimpleDateFormat("HH:mm");
    static {
        sdfIncomingBooking.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Parses a server date time, which is always given in UTC, in the format yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'.
     * Falls back to yyyy-MM-dd'T'HH:mm:ss'Z' when the value has no millis.
     *  @param datetimestr Date and time in UTC timezone of the server
     * @return the parsed {@link Date}
     * @throws ParseException if the value matches neither format
     * @see java.text.SimpleDateFormat
     */
    public static Date parseSdfServer(String datetimestr) throws ParseException {
        Date dt;
        try {
            dt = sdfServer.parse(datetimestr.replaceFirst("(\\.\\d{3})\\d+Z$", "$1Z"));
        } catch (ParseException e) {
            // Only a ParseException triggers the second attempt. If that also fails, its exception
            // is the one thrown to the caller.
            dt = sdfServerBackupNoMillis.parse(datetimestr);
        }
        return dt;
    }
}
