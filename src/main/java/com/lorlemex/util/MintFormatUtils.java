/*
 * Static helpers that turn amounts and dates into display or storage strings and parse the stored
 * yyyyMMdd date form back. Each call makes a new DecimalFormat or SimpleDateFormat, so no
 * formatter is shared between threads. The storage and tracking formats pin Locale.US, while the
 * display formats use the device's default locale, so month and day names follow the device
 * language.
 */
package com.lorlemex.util;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
 * Class used to format various values according to the app's rules. 
 */
public class MintFormatUtils {
    // $###,###.00
    public static String formatCurrency(final float amount) {
        // With no forced integer digit, an amount below one dollar loses its leading zero: 0.5
        // gives "$.50". Negatives take a leading minus, as in "-$1,234.50".
        final DecimalFormat df = new DecimalFormat("$###,###.00");
        return df.format(amount);
    }

    // $###,###
    public static String formatCurrencyNoCents(final double amount) {
        // Rounds half-even to whole dollars: 2.5 gives "$2" and 3.5 gives "$4".
        final DecimalFormat df = new DecimalFormat("$###,###");
        return df.format(amount);
    }

    public static String formatCurrencyNoCents(final float f) {
        final DecimalFormat df = new DecimalFormat("$###,###");
        return df.format(f);
    }

    // ###,###
    public static String formatCurrencyNoCentsNoDollarSign(final double amount) {
        final DecimalFormat df = new DecimalFormat("###,###");
        return df.format(amount);
    }

    // yyyyMMdd
    public static String formatDateForDB(final Date date) {
        if (date == null) {
            return null;
        }

        // Locale.US keeps the digits in ASCII, so stored dates sort and compare as text.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return sdf.format(date);
    }

    // yyyy|M|d
    public static String formatDateForOmniture(final Date date) {
        // Month and day are not zero-padded; the pipes separate year, month and day.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy|M|d", Locale.US);
        return sdf.format(date);
    }

    // August 8, 2009
    public static String formatDateForTxnView(final Date date) {
        final SimpleDateFormat f = new SimpleDateFormat("MMMM d, yyyy");
        return f.format(date);
    }

    // "AUGUST"
    public static CharSequence formatDateFullMonthName(final Date date) {
        final SimpleDateFormat sdf = new SimpleDateFormat("MMMM");
        return sdf.format(date).toUpperCase();
    }

    // 1:10 AM on Monday, August 8
    public static String formatLastUpdatedString(final Date date) {
        final SimpleDateFormat f = new SimpleDateFormat("h:mm a 'on' EEEE, MMMM d");
        return f.format(date);
    }

    // date string in the following format: yyyyMMdd
    public static Date parseDateFromString(final String strDate) {
        // Blank or whitespace-only input returns null without parsing.
        if (strDate == null || strDate.trim().equals("")) {
            return null;
        } else {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            Date toReturn;
            try {
                // The parser is lenient, so an out-of-range day rolls over; for example, day 30 of
                // month 02 becomes a day in March. Only text it cannot read at all ends up as
                // null.
                toReturn = sdf.parse(strDate);
            } catch (final ParseException e) {
                e.printStackTrace();
                toReturn = null;
            }

            return toReturn;
        }
    }
}
