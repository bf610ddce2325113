// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/** Stand-in for the platform's DataSet: the rows a query returned, read once in order. */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final Iterator<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    @Override
    public void close() {
    }
}
