package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform's IDataModel: the record a form shows. */
public interface IDataModel {

    DynamicObject getDataEntity();
}
