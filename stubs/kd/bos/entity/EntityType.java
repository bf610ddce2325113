// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.TextProp;

/** Stand-in for the platform's EntityType: an entity (or entry) whose properties can grow. */
public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    public void registerSimpleProperty(TextProp prop) {
        getProperties().add(prop);
    }
}
