// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.form;

/** Stand-in for the platform's CloseCallBack: the class and action told when a form closes. */
public class CloseCallBack {

    private final String className;
    private final String actionId;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
