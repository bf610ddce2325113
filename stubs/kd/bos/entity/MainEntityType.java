// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the platform's MainEntityType: a main entity with its entries. */
public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The main entity and each of its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (Map.Entry<String, DynamicObjectType> entry : getEntries().entrySet()) {
            if (entry.getValue() instanceof EntityType) {
                all.put(entry.getKey(), (EntityType) entry.getValue());
            }
        }
        return all;
    }

    @Override
    public DynamicObjectType entryType(String propName) {
        if (!getEntries().containsKey(propName)) {
            register(propName, null);
            getEntries().put(propName, new EntityType(propName));
        }
        return getEntries().get(propName);
    }
}
