/*
 * Stand-in of the platform's row meta of data sets: the fields in order.
 */
package kd.bos.algo;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public RowMeta(String[] fieldNames, DataType[] types) {
        fields = new Field[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            fields[i] = new Field(fieldNames[i], types[i]);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** The index of the field (its exact name first, else ignoring case), or -1. */
    public int getFieldIndex(String field) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(field)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(field)) {
                return i;
            }
        }
        return -1;
    }
}
