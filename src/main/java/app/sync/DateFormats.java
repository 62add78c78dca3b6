/*
 * Holds two shared SimpleDateFormat objects with US locale, dd/MM/yyyy for display and yyyy-MM-dd
 * for server dates, returned by the two static getters.
 */
package app.sync;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateFormats {
    private static final SimpleDateFormat dateFormat;
    private static final SimpleDateFormat isoDateFormat;

    public static final SimpleDateFormat dateFormat() {
        return dateFormat;
    }

    public static final SimpleDateFormat isoDateFormat() {
        return isoDateFormat;
    }

    static {
        Locale US = Locale.US;
        dateFormat = new SimpleDateFormat("dd/MM/yyyy", US);
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", US);
    }
}
