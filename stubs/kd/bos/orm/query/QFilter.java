// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the platform's QFilter: a condition on a property path ("=", "!=", "&gt;",
 * "&gt;=", "&lt;", "&lt;=", "in", "not in", "like") joined to others by and/or, read left to right.
 * A property that is a number, such as "1", stands for itself.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Parses "left op right", where a "?" on the right takes the first parameter. */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.trim().split("\\s+", 3);
        Object right = "?".equals(parts[2]) && params.length > 0 ? params[0] : parts[2].replace("'", "");
        return new QFilter(parts[0], parts[1], right);
    }

    public QFilter and(QFilter other) {
        nests.add(other);
        nestIsAnd.add(Boolean.TRUE);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(other);
        nestIsAnd.add(Boolean.FALSE);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** True when the record meets this filter with its nested ones. */
    public boolean test(DynamicObject record) {
        boolean result = testSelf(record);
        for (int i = 0; i < nests.size(); i++) {
            boolean next = nests.get(i).test(record);
            result = nestIsAnd.get(i) ? result && next : result || next;
        }
        return result;
    }

    /** True when every given filter holds (null filters are skipped). */
    public static boolean testAll(QFilter[] filters, DynamicObject record) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject record) {
        if (property.matches("-?\\d+")) {
            return compareOne(property, value);
        }
        for (Object left : values(record, property)) {
            if (compareOne(left, value)) {
                return true;
            }
        }
        return false;
    }

    private boolean compareOne(Object left, Object right) {
        switch (cp) {
            case "=":
                return same(left, right);
            case "!=":
            case "<>":
                return !same(left, right);
            case "in":
                return asList(right).stream().anyMatch(r -> same(left, r));
            case "not in":
                return asList(right).stream().noneMatch(r -> same(left, r));
            case "like":
                // In this stub the pattern becomes a Java regular expression with only "."
                // escaped, so characters such as "*", "+", "(" or "[" in the pattern keep their
                // regex meaning. In SQL LIKE, only % and _ are wildcards, and those characters
                // match themselves.
                return left != null && String.valueOf(left).matches(
                    String.valueOf(right).replace(".", "\\.").replace("%", ".*").replace("_", "."));
            default:
                if (left == null || right == null) {
                    return false;
                }
                int c = order(left, right);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    /** Values at a path; a collection on the way yields one value per row. */
    private static List<Object> values(Object current, String path) {
        List<Object> out = new ArrayList<>();
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                out.addAll(values(row, path));
            }
            return out;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(current);
            return out;
        }
        DynamicObject obj = (DynamicObject) current;
        if (obj.getValues().containsKey(path) || path.indexOf('.') < 0) {
            out.add(normalize(obj.get(path)));
            return out;
        }
        int dot = path.indexOf('.');
        Object head = obj.get(path.substring(0, dot));
        if (head == null) {
            out.add(null);
            return out;
        }
        if (!(head instanceof DynamicObject) && !(head instanceof DynamicObjectCollection)) {
            out.add("id".equals(path.substring(dot + 1)) ? head : null);
            return out;
        }
        return values(head, path.substring(dot + 1));
    }

    private static Object normalize(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static List<?> asList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    private static boolean same(Object left, Object right) {
        left = normalize(left);
        right = normalize(right);
        if (left == null || right == null) {
            return left == right || "".equals(left) || "".equals(right);
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return truth(left) == truth(right);
        }
        if (isNumeric(left) && isNumeric(right)) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
        }
        return String.valueOf(left).equals(String.valueOf(right));
    }

    private static boolean truth(Object v) {
        return Boolean.TRUE.equals(v) || "1".equals(String.valueOf(v)) || "true".equals(String.valueOf(v));
    }

    private static boolean isNumeric(Object v) {
        return v instanceof Number || (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?"));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object left, Object right) {
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (isNumeric(left) && isNumeric(right)) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        // The platform's filters run as SQL, so strings compare by the database's collation. In
        // this stub, values that are not both dates or both numbers compare by String.compareTo,
        // one char code at a time. Case and accents can therefore order differently here.
        return ((Comparable) String.valueOf(left)).compareTo(String.valueOf(right));
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests);
    }
}
