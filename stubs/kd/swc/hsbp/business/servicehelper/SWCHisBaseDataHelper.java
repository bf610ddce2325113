// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.swc.hsbp.business.servicehelper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.ORM;

/** Stand-in for the platform's SWCHisBaseDataHelper: the select list of a history entity and copying one record's values onto another. */
public class SWCHisBaseDataHelper {

    /** The names of the properties the entity's records have, joined by commas. */
    public static String getSelectProperties(String entityName) {
        return ORM.type(entityName).getProperties().stream().map(IDataEntityProperty::getName)
            .collect(Collectors.joining(","));
    }

    /** Copies the non-null values of source, entry rows included, onto target, except the ignored keys. */
    public static void transferDynamicObject(DynamicObject source, DynamicObject target, Set<String> ignoreKeys,
        Object options) {
        DynamicObject copy = ORM.copy(source);
        copy.getValues().forEach((key, value) -> {
            if (value != null && (ignoreKeys == null || !ignoreKeys.contains(key))
                && !(value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty())) {
                target.set(key, value);
            }
        });
    }
}
