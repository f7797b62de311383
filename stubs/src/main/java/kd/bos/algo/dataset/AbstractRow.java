/*
 * Stand-in of the platform's row of a data set: the values of one row with the row meta that names them.
 */
package kd.bos.algo.dataset;

import java.util.Arrays;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class AbstractRow implements Row {

    private final RowMeta meta;

    private final Object[] values;

    public AbstractRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public Object get(String field) {
        int index = meta.getFieldIndex(field);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + field + " in " + Arrays.toString(meta.getFieldNames()));
        }
        return values[index];
    }

    @Override
    public String getString(String field) {
        return string(get(field));
    }

    @Override
    public String getString(int index) {
        return string(values[index]);
    }

    @Override
    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
    }

    @Override
    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
    }

    private static String string(Object v) {
        return v == null ? null : String.valueOf(v);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
