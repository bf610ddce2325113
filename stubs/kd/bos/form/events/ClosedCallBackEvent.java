package kd.bos.form.events;

/** Stand-in for the platform's ClosedCallBackEvent: what a closed form hands back. */
public class ClosedCallBackEvent {

    private final Object returnData;

    public ClosedCallBackEvent(Object returnData) {
        this.returnData = returnData;
    }

    public Object getReturnData() {
        return returnData;
    }
}
