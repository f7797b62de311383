/*
 * Stand-in of the platform's data set builder: the rows appended are written into a temporary table, in order.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.SqlDataSet;

public class DataSetBuilder {

    private final RowMeta meta;

    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(values.clone());
        return this;
    }

    public DataSet build() {
        Field[] fields = meta.getFields();
        String[] types = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i] = fields[i].getDataType().sql();
        }
        return SqlDataSet.table(meta.getFieldNames(), types, rows.iterator());
    }
}
