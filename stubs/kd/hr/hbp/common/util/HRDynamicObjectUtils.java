// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.hr.hbp.common.util;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;

/** Stand-in for the platform's HRDynamicObjectUtils. */
public class HRDynamicObjectUtils {

    /** Copies the source's values to the target, leaving out the given properties. */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignored) {
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            if (ignored != null && ignored.contains(e.getKey())) {
                continue;
            }
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(
                    ((DynamicObjectCollection) value).getDynamicObjectType(), target);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject copy = ORM.copy(row);
                    copy.getValues().remove("id");
                    rows.add(copy);
                }
                value = rows;
            }
            target.set(e.getKey(), value);
        }
    }
}
