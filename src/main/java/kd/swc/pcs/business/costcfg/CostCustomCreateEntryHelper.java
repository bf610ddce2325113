package kd.swc.pcs.business.costcfg;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.EntryFieldAp;

/** Builds the columns of the entry grids that the cost forms create at run time. */
public class CostCustomCreateEntryHelper {

    /** A column keyed by the field id and captioned with its name. */
    public static EntryFieldAp createEntryFieldAp(String name, String id) {
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        entryFieldAp.setKey(id);
        entryFieldAp.setName(new LocaleString(name));
        return entryFieldAp;
    }
}
