// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the platform's TextProp: a text property of an entity. */
public class TextProp implements IDataEntityProperty {

    private String name;
    private String alias;
    private boolean dbIgnore;
    private String defValue;
    private LocaleString displayName;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public void setDefaultValue(String defValue) {
        this.defValue = defValue;
    }

    public String getDefValue() {
        return defValue;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
