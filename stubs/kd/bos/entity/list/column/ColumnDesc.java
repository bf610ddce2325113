package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the platform's ColumnDesc: a list column and the field it shows. */
public class ColumnDesc {

    private final IDataEntityProperty fieldProp;

    public ColumnDesc(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }
}
