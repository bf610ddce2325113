// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/** Stand-in for the platform's TXHandle: one open transaction, or a share in an outer one. */
public class TXHandle implements AutoCloseable {

    private final TXHandle owner;
    private final TXHandle outer;
    private final Consumer<TXHandle> setCurrent;
    private final Map<String, LinkedHashMap<Long, DynamicObject>> snapshot;
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle outer, Consumer<TXHandle> setCurrent) {
        this.owner = this;
        this.outer = outer;
        this.setCurrent = setCurrent;
        this.snapshot = ORM.snapshot();
    }

    TXHandle(TXHandle joined) {
        this.owner = joined.owner;
        this.outer = null;
        this.setCurrent = null;
        this.snapshot = null;
    }

    public void commit() {
    }

    public void markRollback() {
        owner.rollback = true;
    }

    public boolean isRollback() {
        return owner.rollback;
    }

    @Override
    public void close() {
        if (owner != this || closed) {
            return;
        }
        closed = true;
        if (rollback) {
            ORM.restore(snapshot);
        }
        setCurrent.accept(outer);
    }
}
