// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's DynamicObject: a record of an entity that holds its values by
 * property name. A dotted path such as "coststru.id" follows referenced records.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The values held by this record, by property name. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String path) {
        if (values.containsKey(path) || path.indexOf('.') < 0) {
            Object value = values.get(path);
            if (value == null && !values.containsKey(path) && path.endsWith("_id")) {
                Object ref = values.get(path.substring(0, path.length() - 3));
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            }
            if (value == null && !values.containsKey(path) && type != null && type.isCollection(path)) {
                DynamicObjectCollection coll = new DynamicObjectCollection(type.entryType(path), this);
                values.put(path, coll);
                return coll;
            }
            return value;
        }
        int dot = path.indexOf('.');
        Object head = get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof Number && !"id".equals(rest) && DynamicObjectType.referencedEntity(path.substring(0, dot)) != null) {
            // An id held by a reference property: the record it refers to, as the platform loads it.
            java.util.List<DynamicObject> found = kd.bos.orm.ORM.find(DynamicObjectType.referencedEntity(path.substring(0, dot)),
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "=", ((Number) head).longValue())}, null);
            head = found.isEmpty() ? head : found.get(0);
        }
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        return head != null && "id".equals(rest) ? head : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
        if (type != null) {
            type.register(name, value);
        }
    }

    public String getString(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            return Long.parseLong((String) value);
        }
        return 0L;
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public DynamicObject getDynamicObject(String path) {
        Object value = get(path);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The entry rows under the path; an entry the record has no rows of yet starts empty, as its metadata declares it. */
    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        if (get(path) == null && !path.contains(".") && type != null) {
            type.entryType(path);
        }
        return (DynamicObjectCollection) get(path);
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values.keySet();
    }
}
