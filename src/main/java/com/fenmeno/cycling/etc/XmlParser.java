/*
 * Declares native routines and one Java wrapper. The wrapper turns a timestamp into two day
 * anchors and then calls the native getArray. The wrapper reuses two static Calendar instances,
 * one set to the device zone and one fixed to UTC, and changes their fields on every call.
 */
package com.fenmeno.cycling.etc;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.TimeZone;

public class XmlParser {

    @SuppressWarnings("unused")
    private static final String TAG = "XmlParser";

    /**
     * The zone is reassigned at the start of each getArray call, so a change of device zone takes
     * effect on the next call.
     */
    private static Calendar sCalendar = Calendar.getInstance();

    private static Calendar sCalendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    private XmlParser() {
    }

    public static native int test();

    public static native void setup(byte[] buffera0, int i1);

    public static native String getTag(int i1);
    public static native String getTag2(int i1);

    public static native void setTag(int i1, byte[] name_part);

    public static native int convertToBytes(String s, byte[] buffera0);

    public static native int convertToE(ByteBuffer byte_buffer, int i);

    public static native int convertToD(ByteBuffer byte_buffer, int i);

    public static native int convertToD2(byte[] buffera0, int i);

    public static native int convertToE2(byte[] buffera0, int i);

    public static native String convertToBin(String s);

    public static native String convertToText(String name_part);

    public static native int convertToImage(byte[] image_data);

    public static native long[] getArray(final long t1, final long t2, final double subjectLen, final double wheelBase, final double crankLen);

    /**
     * Both anchors come from the local calendar date of time. begs is local noon of that date plus
     * the zone's raw offset; begu is UTC midnight of the same year, month and day; both are sent
     * to native code in seconds. In a UTC+9 zone outside daylight saving, local noon is 03:00 UTC,
     * and adding the 9-hour offset gives 12:00 UTC, so begs lands 12 hours after begu.
     */
    public static long[] getArray(final long time, final double subjectA, final double wheelDiamInb, final double rotorLengthB) {
        final TimeZone tz = TimeZone.getDefault();

        // get local time
        sCalendar.setTimeZone(tz);
        sCalendar.setTimeInMillis(time);

        final int yr = sCalendar.get(Calendar.YEAR);
        final int mo = sCalendar.get(Calendar.MONTH);
        final int dy = sCalendar.get(Calendar.DAY_OF_MONTH);

        // set(...) does not touch milliseconds, so both calendars keep a leftover millisecond
        // value; the division by 1000 in the call below drops it.
        sCalendar.set(yr, mo, dy, 12, 0, 0);

        final long local = sCalendar.getTimeInMillis();
        final long begs = local + tz.getRawOffset();

        sCalendarUTC.set(yr, mo, dy, 0, 0, 0);

        final long begu = sCalendarUTC.getTimeInMillis();

        return getArray(begs / 1000, begu / 1000, subjectA, wheelDiamInb, rotorLengthB);
    }
}
