// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.algo;

import java.util.Date;
import java.util.Map;

/** Stand-in for the platform's Row: one row of a DataSet, read by column name in any case. */
public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column.toLowerCase());
    }

    public Long getLong(String column) {
        Object value = get(column);
        return value == null ? null : ((Number) value).longValue();
    }

    public Date getDate(String column) {
        return (Date) get(column);
    }
}
