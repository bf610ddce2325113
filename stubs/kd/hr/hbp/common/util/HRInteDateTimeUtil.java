// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for the platform's HRInteDateTimeUtil: formats a date field of an entity. */
public class HRInteDateTimeUtil {

    public static String formatDate(String entityName, String field, Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
