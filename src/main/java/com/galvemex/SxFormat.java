/*
 * Small stateless string helpers: one-sided whitespace trimming, current date and time text, the
 * last segment of a path, the host part of a URL, dp-to-pixel conversion using the display metrics
 * of Sx.getContext(), number formatting that maps null to an empty string, and joining selected
 * email contacts into one recipient string. Each method works alone and keeps no state between
 * calls.
 */
package com.galvemex;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.galvemex.dataobjects.SxEmailContact;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SxFormat {

    /**
     * Skips leading characters that Character.isWhitespace accepts; "  ab " gives "ab ", and an
     * all-whitespace string gives "".
     */
    public static String lTrim(String toConvert) {
        int i = 0;
        while (i < toConvert.length() && Character.isWhitespace(toConvert.charAt(i))) {
            i++;
        }
        return toConvert.substring(i);
    }

    /**
     * Walks back from the end; "  ab " gives "  ab". When every character is whitespace i ends at
     * -1, so substring(0, 0) returns "".
     */
    public static String rTrim(String toConvert) {
        int i = toConvert.length() - 1;
        while (i >= 0 && Character.isWhitespace(toConvert.charAt(i))) {
            i--;
        }
        return toConvert.substring(0, i + 1);
    }

    public static String getCurrentDateAndTime() {
        // Year, then day, then month, then a 12-hour clock with an AM/PM marker, using UK
        // formatting and the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyddMM hh:mm:ss a", Locale.UK);
        Date resultdate = new Date(System.currentTimeMillis());
        return sdf.format(resultdate).toString();
    }

    public static String getCurrentTime() {
        // 24-hour hours and minutes, e.g. "14:05".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.UK);
        Date resultdate = new Date(System.currentTimeMillis());
        return sdf.format(resultdate).toString();
    }

    public static String getFriendlyFileName(String fileName) {
        // "a/b/c.jpg" gives "c.jpg"; split drops trailing empty strings, so "a/b/" gives "b", and
        // a name without '/' is returned whole.
        String fileSections[] = fileName.split("/");
        return fileSections[fileSections.length - 1];
    }

    public static int convertDpToPixels(int dp) {
        Resources resources = Sx.getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The float result is truncated toward zero by the cast; 10 dp at density 1.5 gives 15 px,
        // and 3 dp at 1.33 gives 3.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static String getHostFromURL(String URL) {
        String urlparts[] = URL.split("/");

        if (urlparts.length > 2) {
            return urlparts[2];
        } else {
            return URL;
        }
    }

    public static String fmtBigDecimalToString(BigDecimal bd) {
        String toReturn;
        if (bd == null) {
            toReturn = "";
        } else {
            // Rounds half up to two places before formatting, so 1.005 becomes 1.01 and 1234.5
            // prints as 1234.50 without grouping separators; the decimal separator follows the
            // default locale.
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);
            df.setGroupingUsed(false);
            toReturn = df.format(bd);
        }
        return toReturn;
    }

    public static String fmtBigDecimalToCurrency(BigDecimal d) {
        // Symbol, grouping and separators come from the default locale's currency format.
        return (d == null) ? "" : NumberFormat.getCurrencyInstance().format(d);
    }

    public static String fmtDoubleToString(Double d) {
        String toReturn;
        if (d == null) {
            toReturn = "";
        } else {
            double doubled = (double) d;
            // The int cast keeps whole numbers in int range: 3.0 prints "3" and 2.5 prints "2.5".
            // Values outside int range fail the equality because the cast clamps, and print via
            // %s, e.g. "1.0E10".
            if (d == (int) doubled) {
                toReturn = String.format(Locale.ROOT, "%d", (int) doubled);
            } else {
                toReturn = String.format(Locale.ROOT, "%s", doubled);
            }
        }
        return toReturn;
    }

    /**
     * Only selected contacts are joined, each followed by "; ", so the result keeps a trailing
     * separator; an empty or all-unselected list gives "".
     */
    public static String GetRecipientsFromList(ArrayList<SxEmailContact> ContactList) {
        StringBuilder returnString = new StringBuilder();
        for (SxEmailContact contact : ContactList) {
            if (contact.isSelected()) {
                returnString.append(contact.getContactEmail() + "; ");
            }
        }
        return returnString.toString();
    }
}
