package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Stand-in for the platform's ListShowParameter: a list form and the bill it lists. */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private String pageId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
