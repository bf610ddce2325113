package kd.bos.mvc.list;

/** Stand-in for the platform's ListView: a list of the bills of one form. */
public abstract class ListView implements kd.bos.form.IFormView {

    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
