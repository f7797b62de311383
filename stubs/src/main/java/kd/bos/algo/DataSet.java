/*
 * Stand-in of the platform's data set: a SQL query over the embedded H2 database whose rows are read when it is
 * iterated; each transform returns a new data set over the previous query.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    @Override
    boolean hasNext();

    @Override
    Row next();

    /** A fresh data set over the same query, with its own cursor. */
    DataSet copy();

    RowMeta getRowMeta();

    DataSet select(String[] fields);

    DataSet filter(String expr);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    DataSet updateField(String field, String expr);

    DataSet orderBy(String[] fields);

    DataSet limit(int start, int length);

    /** The rows of this data set, then those of the other (union all). */
    DataSet union(DataSet other);

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    GroupbyDataSet groupBy(String[] fields);

    DataSet map(MapFunction function);

    CachedDataSet cache(CacheHint hint);

    @Override
    void close();
}
