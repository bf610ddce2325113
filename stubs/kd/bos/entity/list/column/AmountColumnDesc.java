package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the platform's AmountColumnDesc: a list column of amounts. */
public class AmountColumnDesc extends ColumnDesc {

    public AmountColumnDesc(IDataEntityProperty fieldProp) {
        super(fieldProp);
    }
}
