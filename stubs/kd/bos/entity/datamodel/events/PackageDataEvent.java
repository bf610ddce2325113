package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform's PackageDataEvent: one cell of a list row being formatted. */
public class PackageDataEvent {

    private final Object source;
    private final DynamicObject rowData;
    private String formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData) {
        this.source = source;
        this.rowData = rowData;
    }

    public Object getSource() {
        return source;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public String getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(String formatValue) {
        this.formatValue = formatValue;
    }
}
