/*
 * Tests DateTimeHelper.parseSdfServer: a UTC time with a six-digit fraction, or with none, parses
 * to that instant, and a day-first format throws ParseException.
 */
package com.brivavel.util;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class DateTimeHelperTest {

    /**
     * Reads fields in UTC, so the checks do not depend on the machine's time zone.
     */
    private static Calendar utc(Date date) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(date);
        return c;
    }

    @Test
    public void serverDatesAreUtcWithOrWithoutMillis() throws ParseException {
        Calendar withMillis = utc(DateTimeHelper.parseSdfServer("2026-03-04T05:06:07.250000Z"));
        assertEquals(5, withMillis.get(Calendar.HOUR_OF_DAY));
        assertEquals(6, withMillis.get(Calendar.MINUTE));
        assertEquals(7, withMillis.get(Calendar.SECOND));
        // The fraction .250000 comes out as 250 milliseconds.
        assertEquals(250, withMillis.get(Calendar.MILLISECOND));

        Calendar noMillis = utc(DateTimeHelper.parseSdfServer("2026-03-04T23:59:58Z"));
        assertEquals(23, noMillis.get(Calendar.HOUR_OF_DAY));
        // Just before midnight UTC still falls on the 4th, so the trailing Z was honoured.
        assertEquals(4, noMillis.get(Calendar.DAY_OF_MONTH));
    }

    @Test(expected = ParseException.class)
    public void anythingElseIsRefused() throws ParseException {
        DateTimeHelper.parseSdfServer("04/03/2026 05:06");
    }
}
