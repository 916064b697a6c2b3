/*
 * Builds Calendar and millisecond values for moments relative to now or to a given instant, and
 * formats them as strings. Each call makes a fresh Calendar from Calendar.getInstance, so results
 * use the device's default time zone and locale and share no state. Offset helpers add seconds or
 * minutes and let Calendar carry overflow into minutes, hours, days and years. The "today at"
 * helpers copy today's year, month and date into a cleared Calendar and then set the clock fields.
 * The long-based formatters go through getTimeAt and then the Calendar overloads, and isTomorrow
 * compares two formatted date strings.
 */
package com.fennolor.lib.utility;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CtUtilityTime {

    public static Calendar getTimeAfterInSecs(int seconds) {
        Calendar time;

        Calendar currentTime = CtUtilityTime.getCurrentTime();
        // Calendar.add carries overflow, so 23:59:30 plus 45 seconds becomes 00:00:15 the next
        // day; a negative value gives a time in the past.
        currentTime.add(Calendar.SECOND, seconds);
        time = currentTime;

        return time;
    }

    public static long getTimeInMillisAfterSecs(int seconds) {
        Calendar time;

        Calendar currentTime = CtUtilityTime.getCurrentTime();
        currentTime.add(Calendar.SECOND, seconds);
        time = currentTime;

        // Same as getTimeAfterInSecs, but returns epoch milliseconds instead of the Calendar.
        return time.getTimeInMillis();
    }

    public static Calendar getTimeAfterInMinutes(int minutes) {
        Calendar time;

        Calendar currentTime = CtUtilityTime.getCurrentTime();
        currentTime.add(Calendar.MINUTE, minutes);
        time = currentTime;

        return time;
    }

    public static Calendar getTimeAtWithMinutesOffset(long timeInMillis, int minutes) {
        Calendar time;

        Calendar changedTime = CtUtilityTime.getTimeAt(timeInMillis);
        // Offsets from the given instant rather than from now; e.g. 90 minutes moves 10:45 to
        // 12:15.
        changedTime.add(Calendar.MINUTE, minutes);
        time = changedTime;

        return time;
    }

    public static Calendar getCurrentTime() {
        Calendar time;
        
        Calendar currentTime = Calendar.getInstance();
        time = currentTime;
        
        return time;
    }
    
    // 1=Sun; 2=Mon; 3=Tue; 4=Wed; 5=Thu; 6=Fri; 7=Sat;
    public static int getCurrentDayOfWeek() {
        int value;

        Calendar currentTime = Calendar.getInstance();
        // Read from a fresh Calendar, so the day follows the current default time zone.
        value = currentTime.get(Calendar.DAY_OF_WEEK);

        return value;
    }
    
    public static Calendar getTodayAt(int hour) {
        Calendar todayAt;
        
        Calendar currentTime = Calendar.getInstance();
        
        Calendar todayFrom = Calendar.getInstance();
        // Clearing first zeroes the milliseconds, which set(...) with seconds leaves untouched, so
        // two calls in the same minute give equal results.
        todayFrom.clear (); // clears the date/time fields
        todayFrom.set(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), 
                currentTime.get(Calendar.DATE), hour, 0, 0);
        todayAt = todayFrom;
        
        return todayAt;
    }
    
    public static long getTodayAt(int hour, int minute) {
        long todayAt;
        
        Calendar currentTime = Calendar.getInstance();
        
        Calendar todayFrom = Calendar.getInstance();
        todayFrom.clear (); // clears the date/time fields
        // The hour is the 0-23 HOUR_OF_DAY; e.g. hour 9 and minute 30 give today at 09:30:00.000
        // local time as epoch milliseconds. The Calendar is lenient by default, so hour 25 lands
        // at 01:00 the next day.
        todayFrom.set(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), 
                currentTime.get(Calendar.DATE), hour, minute, 0);
        todayAt = todayFrom.getTimeInMillis();
        
        return todayAt;
    }
    
    public static Calendar getCalendarAt(int year, int month, int day, int hour, int minute, int second) {
        // month here is a 0 based index e.g. 0-11 (Jan is 0)
        
        Calendar calAt = Calendar.getInstance();
        calAt.clear (); // clears the date/time fields
        // Fields are lenient, so out-of-range values roll over; e.g. month 12 becomes January of
        // the next year.
        calAt.set(year, month, day, hour, minute, second);
        
        return calAt;
    }    
    
    public static Calendar getTimeAt(long timeMillis) {
        Calendar time;

        Calendar currentTime = Calendar.getInstance();
        currentTime.clear (); // clears the date/time fields
        // The Calendar keeps the default time zone, so the instant is read back as local
        // wall-clock fields.
        currentTime.setTimeInMillis(timeMillis);
        time = currentTime;
        
        return time;
    }

    // Use for time only, no day
    public static Calendar getNextTimeAt(int hour, int minute) {
        Calendar nextTimeAt;

        Calendar currentTime = Calendar.getInstance();
        Calendar todayFrom = Calendar.getInstance();
        todayFrom.clear (); // clears the date/time fields
        todayFrom.set(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH), 
                currentTime.get(Calendar.DATE), hour, minute, 0);
        
        // move to the next day when the time has already passed today
        if ((hour < currentTime.get(Calendar.HOUR_OF_DAY)) || 
                ((hour == currentTime.get(Calendar.HOUR_OF_DAY)) && 
                (minute <= currentTime.get(Calendar.MINUTE)))) {
            todayFrom.add(Calendar.DATE, 1);
        }
        
        nextTimeAt = todayFrom;
        
        return nextTimeAt;
    }
    
    public static String getDateTimeString(Calendar time, String timeFormat) {
        String timeString;
        
        // The pattern comes from the caller; an invalid pattern makes the SimpleDateFormat
        // constructor throw IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
        sdf.setLenient(false); // Strict date check
        timeString = sdf.format(time.getTime());
        
        return timeString;
    }
    
    // Returns the date / time, with date, month, year, time & AM/PM
    public static String getDateTimeString(Calendar time) {
        String timeString;
        
        // hh is the 12-hour clock and a is the AM/PM marker, so 14:05:09 prints as 02:05:09 PM
        // after the date.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
        sdf.setLenient(false); // Strict date check
        timeString = sdf.format(time.getTime());
        
        return timeString;
    }    
    
    // Returns the time, in hour, minutes, seconds, AM/PM
    public static String getTimeString(Calendar time) {
        String timeString;
        
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a");
        sdf.setLenient(false); // Strict date check
        timeString = sdf.format(time.getTime());
        
        return timeString;
    }
    
    public static String getTimeString24Hr(Calendar time) {
        String timeString;
        
        // HH gives the 0-23 hour, e.g. 14:05:09, with no date and no marker.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setLenient(false); // Strict date check
        timeString = sdf.format(time.getTime());
        
        return timeString;
    }
    
    public static String getDateTimeString(long timeAsLong) {
        String timeString;
        
        Calendar time = CtUtilityTime.getTimeAt(timeAsLong);
        timeString = CtUtilityTime.getDateTimeString(time);
        
        return timeString;
    }
    
    public static String getDateTimeString(long timeAsLong, String timeFormat) {
        String timeString;
        
        Calendar time = CtUtilityTime.getTimeAt(timeAsLong);
        timeString = CtUtilityTime.getDateTimeString(time, timeFormat);
        
        return timeString;
    }
    
    public static String getTimeString(long timeAsLong) {
        String timeString;
        
        Calendar time = CtUtilityTime.getTimeAt(timeAsLong);
        timeString = CtUtilityTime.getTimeString(time);
        
        return timeString;
    }
    
    public static boolean isToday(long timeAsLong) {
        boolean today = false;
        
        // DateUtils.isToday compares the day of the given instant with the current day in the
        // default time zone.
        today = DateUtils.isToday(timeAsLong);
        
        return today;
    }
    
    public static boolean isTomorrow(long timeAsLong) {
        boolean tomorrow = false;
        
        Calendar todayFrom = CtUtilityTime.getCurrentTime();
        // Adding one to DAY_OF_YEAR rolls over month and year ends, so the last day of a year is
        // followed by the first day of the next.
        todayFrom.add(Calendar.DAY_OF_YEAR, 1);
        String todayString = CtUtilityTime.getDateTimeString(todayFrom, "dd MMMM yyyy");
        String tomorrowString = CtUtilityTime.getDateTimeString(timeAsLong, "dd MMMM yyyy");
        // Compares day, month name and year as text in the default locale; only the date counts,
        // so any hour of the next local day yields true.
        if ( todayString.compareToIgnoreCase(tomorrowString) == 0 ) {
            tomorrow = true;
        }
        
        return tomorrow;
    }
}
