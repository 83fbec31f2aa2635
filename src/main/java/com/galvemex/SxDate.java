package com.galvemex;

import com.galvemex.dataobjects.SxSystemOption;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SxDate {

    /**
     * Returns the currently assigned device date
     *
     * @return Returns the device's current date.
     */
    public static Date getCurrentDate() {
        return new Date(System.currentTimeMillis());
    }

    /**
     * Returns a date object from the date string
     * @param DateString A date string in the format yyyyddMM HH:mm:ss
     * @return A date object of the given string value.
     */
    public static Date getDateFromString(String DateString) {
        // The pattern puts the day before the month, so "20230512 08:30:00" parses as 5 December
        // 2023. "HH" is the 0–23 hour field.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyddMM HH:mm:ss", Locale.getDefault());
        dateFormatter.setLenient(true);
        Date date = null;
        try {
            date = dateFormatter.parse(DateString);
        } catch (ParseException exc) {
            exc.printStackTrace();
        }
        // Returns null when the string cannot be parsed, so callers must check the result before
        // using it.
        return date;
    }

    /**
     * Returns a formatted date time of the given date sting
     * @param DateString A date string in the format yyyyddMM HH:mm:ss
     * @param Format The format of the date you want to be returned
     * @return A date string formatted to the value specified by the format param value.
     */
    public static String getFormattedDateString(String DateString, String Format) {
        SimpleDateFormat sdf = new SimpleDateFormat(Format, Locale.getDefault());
        Date rawDate = getDateFromString(DateString);
        return sdf.format(rawDate);
    }

    /**
     * Concatenates a date and a time back into one unit
     * @param ReqDate A date string in the format yyyyddMM HH:mm:ss
     * @param ReqTime A time sting in the form HH:mm
     * @return A date object of the combined date and time.
     */
    public static Date getConcatenatedDateTime(String ReqDate, String ReqTime) {
        // Keeps only the first 8 characters of ReqDate (the date part), so ReqDate must be at
        // least that long. For example, "20230512 00:00:00" with "14:05" becomes "20230512
        // 14:05:00".
        String concatDate = ReqDate.substring(0, 8) + " " + ReqTime + ":00";
        return getDateFromString(concatDate);
    }

    /**
     * Retrieves the last day of the week as retrieved from the "Last Day of Timesheet Week" option
     *
     * @return as an integer '1' (Sunday) to '7' (Saturday)
     *
     */
    public static int GetDayOfCurrentWeek() {
        // The returned values match Calendar.DAY_OF_WEEK (SUNDAY = 1 … SATURDAY = 7). "Sun", any
        // other text, or a missing option all give 1.
        SxSystemOption option = SxOpt.getSystemOption("Last Day of Timesheet Week");
        if (option != null) {
            String LastDay = option.getValue();
            if (LastDay.equals("Mon")) {
                return Calendar.MONDAY;
            } else if (LastDay.equals("Tue")) {
                return Calendar.TUESDAY;
            } else if (LastDay.equals("Wed")) {
                return Calendar.WEDNESDAY;
            } else if (LastDay.equals("Thu")) {
                return Calendar.THURSDAY;
            } else if (LastDay.equals("Fri")) {
                return Calendar.FRIDAY;
            } else if (LastDay.equals("Sat")) {
                return Calendar.SATURDAY;
            }
        }
        return Calendar.SUNDAY;
    }

    /**
     * @param dow Day of the week
     * @return The next occurrence of the given day of the week (today included), at midnight
     */
    public static Calendar nextDayOfWeek(int dow) {
        Calendar date = Calendar.getInstance();
        // Example: today is Wednesday (4) and dow is Monday (2), so diff is -2 + 7 = 5 days ahead.
        // A diff of 0 keeps today.
        int diff = dow - date.get(Calendar.DAY_OF_WEEK);
        if (diff < 0) {
            diff += 7;
        }
        date.add(Calendar.DAY_OF_MONTH, diff);
        // HOUR is the 12-hour field, so AM_PM must also be cleared to land on midnight rather than
        // noon.
        date.set(Calendar.HOUR, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.AM_PM, Calendar.AM);

        return date;
    }

    /**
     * Retrieves the last day of the current week
     *
     * @return A java.util.Calendar object of the last day of the week
     */
    public static Calendar GetLastDayOfCurrentWeek() {
        return nextDayOfWeek(GetDayOfCurrentWeek());
    }

    /**
     * Determines if two provided dates are the same as one another. This only takes into account the year, month and day of the month
     *
     * @param Date1 A java.util.Date object of the first date to compare
     * @param Date2 A java.util.Date object of the second date to compare
     * @return True if the dates are the same
     */
    public static boolean DatesEqual(Date Date1, Date Date2) {
        // Compares the calendar days in the default time zone by formatting both dates. Neither
        // date may be null.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        return fmt.format(Date1).equals(fmt.format(Date2));
    }

    /**
     * Converts a number of minutes to hh:mm string display format
     * @param totalTime A total number of minutes to convert
     * @return a HH:MM format of the minutes provided.
     */
    public static String fmtMinutesToString(Integer totalTime) {
        if (totalTime == null) {
            return null;
        }
        // Hours are not padded but minutes are. For example, 125 gives "2:05" and 600 gives
        // "10:00".
        int totalHoursWorked = totalTime / 60;
        int totalMinutesWorked = totalTime % 60;
        return String.valueOf(totalHoursWorked)
                + ":"
                + ((totalMinutesWorked < 10) ? "0" : "")
                + String.valueOf(totalMinutesWorked);
    }

    /**
     * Used to calculate the number of days apart two dates are.
     * @param day1 The first day.
     * @param day2 The second day.
     * @return The number of days between the two
     */
    public static int daysBetween(Calendar day1, Calendar day2) {
        // The calendars are cloned so that stepping the years back does not alter the caller's
        // calendars.
        Calendar dayOne = (Calendar) day1.clone(), dayTwo = (Calendar) day2
                .clone();

        if (dayOne.get(Calendar.YEAR) == dayTwo.get(Calendar.YEAR)) {
            return Math.abs(dayOne.get(Calendar.DAY_OF_YEAR)
                    - dayTwo.get(Calendar.DAY_OF_YEAR));
        } else {
            // After the swap, dayOne is in the later year, which keeps the result non-negative.
            if (dayTwo.get(Calendar.YEAR) > dayOne.get(Calendar.YEAR)) {
                // swap them
                Calendar temp = dayOne;
                dayOne = dayTwo;
                dayTwo = temp;
            }
            int extraDays = 0;

            // This is read before the loop, because moving the year back can change the
            // day-of-year.
            int dayOneOriginalYearDays = dayOne.get(Calendar.DAY_OF_YEAR);

            while (dayOne.get(Calendar.YEAR) > dayTwo.get(Calendar.YEAR)) {
                dayOne.add(Calendar.YEAR, -1);
                // getActualMaximum() important for leap years
                extraDays += dayOne.getActualMaximum(Calendar.DAY_OF_YEAR);
            }

            // Example: 2 Jan 2021 and 30 Dec 2020 (day 365 of the leap year 2020) give 366 - 365 +
            // 2 = 3.
            return extraDays - dayTwo.get(Calendar.DAY_OF_YEAR)
                    + dayOneOriginalYearDays;
        }
    }

}
