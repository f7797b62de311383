/*
 * Stand-in of the platform's row mapping of data sets: one result row per source row.
 */
package kd.bos.algo;

public interface MapFunction {

    Object[] map(Row row);

    RowMeta getResultRowMeta();
}
