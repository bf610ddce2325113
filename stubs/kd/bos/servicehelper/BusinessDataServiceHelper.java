// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's BusinessDataServiceHelper: loads records from the ORM store. */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
        String orderBy) {
        return ORM.find(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** One page of the sorted records; pages count from 0. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
        String orderBy, int pageIndex, int pageSize) {
        List<DynamicObject> all = ORM.find(entityName, filters, orderBy);
        int from = Math.min(all.size(), pageIndex * pageSize);
        return all.subList(from, Math.min(all.size(), from + pageSize)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        List<DynamicObject> found = ORM.find(entityName, new QFilter[] {new QFilter("id", "=", pk)}, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(ORM.type(entityName));
    }
}
