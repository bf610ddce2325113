// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.swc.hsbp.business.historynew;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * Stand-in for the platform's BaseDataHisHelper: the current version of a history record, and
 * saving a new time version of records (the record of id boid takes the new values; what it held
 * before is kept as a past version).
 */
public class BaseDataHisHelper {

    /** Records that are the current version ("iscurrentversion" true) and not deleted. */
    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", Boolean.TRUE);
    }

    public static void addHisCurrFilter(QFilter filter) {
        filter.and(getHisCurrFilter());
    }

    public static HisResponse<VersionChangeRespData> saveTimeVersion(DynamicObject[] versions, boolean isCurrent) {
        for (DynamicObject version : versions) {
            String entity = version.getDataEntityType().getName();
            for (DynamicObject stored : ORM.find(entity, new QFilter[] {new QFilter("id", "=", version.get("boid"))}, null)) {
                DynamicObject past = new DynamicObject(stored.getDataEntityType());
                HRDynamicObjectUtils.copy(stored, past, java.util.Collections.singleton("id"));
                past.set("boid", version.get("boid"));
                past.set("iscurrentversion", Boolean.FALSE);
                ORM.store(past);
            }
            DynamicObject current = ORM.copy(version);
            current.set("id", version.get("boid"));
            current.set("iscurrentversion", Boolean.TRUE);
            ORM.store(current);
        }
        return new HisResponse<>();
    }
}
