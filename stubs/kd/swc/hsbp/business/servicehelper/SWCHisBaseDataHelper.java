// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.swc.hsbp.business.servicehelper;

import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.ORM;

/** Stand-in for the platform's SWCHisBaseDataHelper: the select list of a history entity. */
public class SWCHisBaseDataHelper {

    /** The names of the properties the entity's records have, joined by commas. */
    public static String getSelectProperties(String entityName) {
        return ORM.type(entityName).getProperties().stream().map(IDataEntityProperty::getName)
            .collect(Collectors.joining(","));
    }
}
