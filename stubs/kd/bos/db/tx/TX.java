// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.db.tx;

/**
 * Stand-in for the platform's TX: opens transactions over the ORM store. required() joins an open
 * transaction; requiresNew() always opens its own. A rolled-back transaction puts back the
 * records as they were when it opened.
 */
public class TX {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle required() {
        TXHandle open = CURRENT.get();
        return open != null ? new TXHandle(open) : begin();
    }

    public static TXHandle requiresNew() {
        return begin();
    }

    private static TXHandle begin() {
        TXHandle handle = new TXHandle(CURRENT.get(), CURRENT::set);
        CURRENT.set(handle);
        return handle;
    }
}
