package si.elsaza.rtv.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Number helpers shared by the screens.
 */
public class Numbers {

    /**
     * Returned by convertInteger for null or a text that is not an int; every caller tests for it.
     */
    public static final int NOT_AN_INTEGER = -999999;

    public static int convertInteger(String s) {
        if (!isInteger(s)) {
            return NOT_AN_INTEGER;
        }
        return Integer.parseInt(s);
    }

    /**
     * At 320 dpi, 200 dp gives 400 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * True only for what parseInt accepts; null gives false.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
}
