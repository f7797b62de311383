/*
 * Stand-in of the platform's cached data set: the rows of a query kept in a temporary table under an id.
 */
package kd.bos.algo;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CachedDataSet {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String cacheId = UUID.randomUUID().toString();

    private final DataSet rows;

    private final int rowCount;

    /** Keeps the data set (over the rows already stored) under a new id. */
    public CachedDataSet(DataSet rows, int rowCount) {
        this.rows = rows;
        this.rowCount = rowCount;
        CACHE.put(cacheId, this);
    }

    static CachedDataSet get(String cacheId) {
        return CACHE.get(cacheId);
    }

    public String getCacheId() {
        return cacheId;
    }

    public int getRowCount() {
        return rowCount;
    }

    /** A data set over the cached rows, in order. */
    public DataSet toDataSet(Algo algo, boolean flag) {
        return rows.copy();
    }
}
