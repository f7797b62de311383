/*
 * Stand-in of the platform's data set engine entry: builders of data sets from rows, and the cached data sets.
 */
package kd.bos.algo;

public class Algo {

    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    /** The data set cached under the id (by DataSet.cache), from any thread; null if there is none. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSet.get(cacheId);
    }

    @Override
    public String toString() {
        return name;
    }
}
