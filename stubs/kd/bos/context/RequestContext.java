// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.context;

/** Stand-in for the platform's RequestContext: the current user, one per process. */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
