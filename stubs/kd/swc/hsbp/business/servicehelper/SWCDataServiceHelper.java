// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.swc.hsbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's SWCDataServiceHelper: queries, saves and deletes the records of one
 * entity in the ORM store. Select lists are accepted and whole records are returned.
 */
public class SWCDataServiceHelper {

    private String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Later calls act on the new entity, since every method reads entityName afresh.
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(ORM.type(entityName));
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return new DynamicObject(ORM.type(entityName).entryType(entryName));
    }

    public DynamicObject generateEmptyEntryDynamicObject(DynamicObject parent, String entryName) {
        return new DynamicObject(parent.getDataEntityType().entryType(entryName));
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("", filters, null);
    }

    public DynamicObject[] query(Object[] ids) {
        return query("", new QFilter[] {new QFilter("id", "in", Arrays.asList(ids))}, null);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return ORM.find(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = ORM.find(entityName, filters, orderBy);
        // A top above the match count gives every match; for example, top 10 with 3 matches gives
        // 3.
        return found.subList(0, Math.min(top, found.size())).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters) {
        return queryOriginalCollection(selectProperties, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters,
        String orderBy) {
        // The collection is built with no parent record.
        DynamicObjectCollection coll = new DynamicObjectCollection(ORM.type(entityName), null);
        coll.addAll(ORM.find(entityName, filters, orderBy));
        return coll;
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne("", pk);
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return queryOne(selectProperties, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = ORM.find(entityName, filters, null);
        // With several matches, the first in find order is returned; with none, null.
        return found.isEmpty() ? null : found.get(0);
    }

    public DynamicObject queryOriginalOne(String selectProperties, Object pk) {
        return queryOne(selectProperties, pk);
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(pk);
    }

    public int count(QFilter[] filters) {
        return ORM.find(entityName, filters, null).size();
    }

    public boolean isExists(Object pk) {
        return queryOne(pk) != null;
    }

    public boolean isExists(QFilter[] filters) {
        return count(filters) > 0;
    }

    public Object[] save(DynamicObject[] records) {
        ORM.store(records);
        // The array handed back holds the stored records themselves.
        return records;
    }

    public Object[] save(DynamicObjectCollection records) {
        return save(records.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject record) {
        ORM.store(record);
        return record;
    }

    public void update(DynamicObject[] records) {
        ORM.store(records);
    }

    public int deleteByFilter(QFilter[] filters) {
        return ORM.remove(entityName, filters);
    }
}
