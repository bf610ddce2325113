// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.dataentity.entity;

/** Stand-in for the platform's ObjectConverter. */
public class ObjectConverter {

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type, boolean nullable) {
        if (value == null || "".equals(value)) {
            return nullable ? null : (T) (Object) 0L;
        }
        if (type == Long.class) {
            return (T) (Object) (value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim()));
        }
        return type.cast(value);
    }
}
