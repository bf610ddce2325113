// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.TextProp;

/**
 * Stand-in for the platform's DynamicObjectType: the name of an entity and the properties its
 * records have been given, with the entry (collection) types they hold.
 */
public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String propName) {
        return properties.get(propName);
    }

    public boolean isCollection(String propName) {
        return entries.containsKey(propName);
    }

    /** The row type of an entry property, made on first use. */
    public DynamicObjectType entryType(String propName) {
        register(propName, null);
        return entries.computeIfAbsent(propName, DynamicObjectType::new);
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    /** Reference property name to the entity whose records it was seen holding, as metadata declares it. */
    private static final Map<String, String> REFERENCES = new java.util.concurrent.ConcurrentHashMap<>();

    /** The entity a reference property of this name refers to; null when none was seen. */
    public static String referencedEntity(String propName) {
        return REFERENCES.get(propName);
    }

    /** Records a property seen on a record of this type. */
    public void register(String propName, Object value) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObject
            && ((kd.bos.dataentity.entity.DynamicObject) value).getDataEntityType() != null) {
            REFERENCES.putIfAbsent(propName, ((kd.bos.dataentity.entity.DynamicObject) value).getDataEntityType().getName());
        }
        if (!properties.containsKey(propName)) {
            TextProp prop = new TextProp();
            prop.setName(propName);
            prop.setAlias("f" + propName);
            properties.add(prop);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType rowType = ((DynamicObjectCollection) value).getDynamicObjectType();
            entries.putIfAbsent(propName, rowType != null ? rowType : new DynamicObjectType(propName));
        }
    }
}
