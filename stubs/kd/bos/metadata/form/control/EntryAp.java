package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's EntryAp: the layout of an entry grid and its columns. */
public class EntryAp {

    private final List<Object> items = new ArrayList<>();
    private String key;
    private int orderAndFilter;
    private LocaleString width;
    private int grow;
    private int shrink;
    private String rowHeight;

    public List<Object> getItems() {
        return items;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setOrderAndFilter(int orderAndFilter) {
        this.orderAndFilter = orderAndFilter;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setRowHeight(String rowHeight) {
        this.rowHeight = rowHeight;
    }
}
