// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's ORM: one in-memory store shared by the process that keeps the
 * records of each entity by id, hands out ids, and loads, saves and deletes copies of records.
 */
public class ORM {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static Map<String, LinkedHashMap<Long, DynamicObject>> tables = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(DynamicObjectType type) {
        return IDS.incrementAndGet();
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    public long[] genLongIds(String entityName, int count) {
        return genLongIds(type(entityName), count);
    }

    /** The type of an entity, made on first use. */
    public static synchronized MainEntityType type(String entityName) {
        return TYPES.computeIfAbsent(entityName, MainEntityType::new);
    }

    private static LinkedHashMap<Long, DynamicObject> table(String entityName) {
        return tables.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
    }

    /** Copies of the stored records that meet all filters, sorted by "prop [asc|desc]" if given. */
    public static synchronized List<DynamicObject> find(String entityName, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : table(entityName).values()) {
            if (QFilter.testAll(filters, record)) {
                found.add(copy(record));
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> cmp = Comparator.comparing(o -> String.valueOf(o.get(parts[0])),
                Comparator.nullsFirst(Comparator.naturalOrder()));
            if ("id".equals(parts[0])) {
                cmp = Comparator.comparingLong(o -> o.getLong("id"));
            }
            found.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? cmp.reversed() : cmp);
        }
        return found;
    }

    /** Stores a copy of each record, giving ids to the record and its entry rows where missing. */
    public static synchronized void store(DynamicObject... records) {
        for (DynamicObject record : records) {
            giveIds(record);
            table(record.getDataEntityType().getName()).put(record.getLong("id"), copy(record));
        }
    }

    public static synchronized int remove(String entityName, QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        table(entityName).forEach((id, record) -> {
            if (QFilter.testAll(filters, record)) {
                ids.add(id);
            }
        });
        ids.forEach(table(entityName)::remove);
        return ids.size();
    }

    /** Empties the store (types stay). */
    public static synchronized void clear() {
        tables = new HashMap<>();
    }

    /** A deep copy of every table, to put back by {@link #restore}. */
    public static synchronized Map<String, LinkedHashMap<Long, DynamicObject>> snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copyOf = new HashMap<>();
        tables.forEach((name, table) -> {
            LinkedHashMap<Long, DynamicObject> t = new LinkedHashMap<>();
            table.forEach((id, record) -> t.put(id, copy(record)));
            copyOf.put(name, t);
        });
        return copyOf;
    }

    public static synchronized void restore(Map<String, LinkedHashMap<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    private static void giveIds(DynamicObject record) {
        if (record.getLong("id") == 0L) {
            record.set("id", IDS.incrementAndGet());
        }
        for (Object value : record.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    giveIds(row);
                }
            }
        }
    }

    /** Copies a record with its entry rows; referenced records are shared. */
    public static DynamicObject copy(DynamicObject record) {
        DynamicObject copy = new DynamicObject(record.getDataEntityType());
        record.getValues().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) value;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), copy);
                src.forEach(row -> rows.add(copy(row)));
                copy.getValues().put(key, rows);
            } else {
                copy.getValues().put(key, value);
            }
        });
        return copy;
    }
}
