package kd.bos.entity;

import kd.bos.orm.ORM;

/** Stand-in for the platform's EntityMetadataCache: the types the ORM store knows. */
public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return ORM.type(entityName);
    }
}
