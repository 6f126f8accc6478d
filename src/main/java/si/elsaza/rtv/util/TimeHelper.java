/*
 * Converts between unix timestamps in seconds, formatted date strings, day and month names, and
 * readable durations, using the device time zone. unixToPrettyDateTime formats in Slovenian only
 * after a TimeHelper has been constructed on a device that offers the sl_SI locale. Until then it
 * uses the default locale. Durations are spelled with Slovenian unit words, or as colon-separated
 * digits.
 */
package si.elsaza.rtv.util;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import si.elsaza.rtv.R;

public class TimeHelper {

    /**
     * Static, so one construction affects every later call. Once set to true it never returns to
     * false.
     */
    private static boolean local_language_valid;
    private static final String TAG = "Time";

    public TimeHelper() {
        if(isValid("sl_SI")) {local_language_valid = true;}
    }

    private static boolean isValid(String locale) {
        // Compares each available locale's toString with the argument. A locale with language sl
        // and country SI prints as "sl_SI".
        Locale locs[] = Locale.getAvailableLocales();
        for(int i = 0;i < locs.length;i++) {
            if(locs[i].toString().equals(locale)) {return true;}
        }
        return false;
    }

    /**
     * Parses in the default locale and time zone. A parse failure returns 0, the same value the
     * formatters treat as "no time".
     */
    public static int prettyToUnixDateTime(String template, String pretty_date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(template);
        Calendar cal = Calendar.getInstance();
        try {
            Date mDate = simpleDateFormat.parse(pretty_date);
            cal.setTime(mDate);
        } catch (ParseException e) {
            Log.e(TAG, "ParseException, prettyToUnixDateTime: " + e.getMessage());
            return 0;
        }
        long timestamp = cal.getTimeInMillis()/1000;
        return (int) timestamp;
    }

    public static String unixToPrettyDateTime(String template, int unixtime) {
        if(unixtime==0) {return "";}
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(unixtime*1000L);
        SimpleDateFormat timeFormat;
        // The Slovenian locale changes only locale-dependent pattern parts, such as month and
        // weekday names.
        if(!local_language_valid) {
            timeFormat = new SimpleDateFormat(template);
        } else {
            Locale locale = new Locale("sl");
            timeFormat = new SimpleDateFormat(template, locale);
        }
        String parsedTime = timeFormat.format(cal.getTime());
        return parsedTime;
    }

    /**
     * Reformats a date string from one pattern to another. Any failure returns an empty string.
     */
    public static String stringToPrettyDateTime(String template_from, String prettyTimeFrom, String template_to) {
        String prettyTimeTo = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(template_from);
            Date d = sdf.parse(prettyTimeFrom);
            prettyTimeTo = new SimpleDateFormat(template_to).format(d);
        } catch (Exception e) {
            Log.e(TAG, "error in stringToPrettyDateTime");
        }
        return prettyTimeTo;
    }

    public static String unixToDayOfWeekTime(Context CONTEXT, int unixTime) {
        if(unixTime==0) {return "";}
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(unixTime*1000L);

        String[] days = CONTEXT.getResources().getStringArray(R.array.day_of_week);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the day_of_week array must hold
        // seven names starting with Sunday.
        return days[cal.get(Calendar.DAY_OF_WEEK)-1];
    }

    public static String unixToDayOfMonthTime(Context CONTEXT, int unixTime) {
        if(unixTime==0) {return "";}
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(unixTime*1000L);

        String[] months = CONTEXT.getResources().getStringArray(R.array.day_of_month);
        try {
            // MONTH is zero-based, 0 to 11, and indexes the day_of_month array directly.
            return months[cal.get(Calendar.MONTH)];
        } catch (Exception e){
            Log.e(TAG, "unixToDayOfMonthTime: " + e.getMessage());
            return "21";
        }
    }

    /**
     * Example: 3725 seconds gives hours 1, minutes 2 and 5 seconds left, so "1 ura 2 min 5 sek".
     * The hour word depends on the count: 1 ura, 2 uri, 3 and 4 ure, any other count ur.
     */
    public static String secondsToPretty(int seconds) {
        String result = "0";
        if(seconds > 3599) {
            int secondsRest = seconds;
            int hours = secondsRest / 3600;
            secondsRest = secondsRest - (hours * 3600);
            int minutes = secondsRest / 60;
            // seconds % 60 equals the remainder after removing hours and minutes, because 3600 is
            // a multiple of 60.
            secondsRest = seconds % 60;
            if(hours == 1) {
                result = hours + " ura " + minutes + " min " + secondsRest + " sek";
            } else if(hours == 2) {
                result = hours + " uri " + minutes + " min " + secondsRest + " sek";
            } else if(hours == 3) {
                result = hours + " ure " + minutes + " min " + secondsRest + " sek";
            } else if(hours == 4) {
                result = hours + " ure " + minutes + " min " + secondsRest + " sek";
            } else {
                result = hours + " ur " + minutes + " min " + secondsRest + " sek";
            }
        } else if(seconds > 59) {
            int minutes = seconds / 60;
            int secondsRest = seconds % 60;
            result = minutes + " min " + secondsRest + " sek";
        } else {
            result = seconds + " sek";
        }
        return result;
    }

    /**
     * Example: 3725 gives "1:02:05" and 125 gives "2:05". Minutes are zero-padded only when there
     * are hours, and seconds are always padded.
     */
    public static String secondsToDigit(int seconds) {
        int tmpSeconds = seconds;
        String result = "0";
        int hours = tmpSeconds / 3600;
        tmpSeconds = tmpSeconds - (hours * 3600);
        int minutes = tmpSeconds / 60;
        tmpSeconds = seconds % 60;
        if(hours > 0) {
            result = Integer.toString(hours);
            if(minutes < 10)
                result+= ":0" + minutes;
            else
                result+= ":" + minutes;
        } else {
            result = Integer.toString(minutes);
        }

        if(tmpSeconds < 10)
            result+= ":0" + tmpSeconds;
        else
            result+= ":" + tmpSeconds;
        return result;
    }

    public static int GetUnixCurrentDateTime() {
        Calendar cal = Calendar.getInstance();
        return (int) (cal.getTimeInMillis()/1000);
    }

    /**
     * days shifts the current date, and a negative value moves it back. The result is formatted in
     * the default locale.
     */
    public static String GetCurrentDateTime(String template, final int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        SimpleDateFormat timeFormat = new SimpleDateFormat(template);
        String parsedTime = timeFormat.format(cal.getTime());
        return parsedTime;
    }

}
