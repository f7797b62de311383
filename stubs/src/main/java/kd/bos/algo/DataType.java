/*
 * Stand-in of the platform's data type of data set fields: each type is the H2 column type that holds it.
 */
package kd.bos.algo;

public final class DataType {

    public static final DataType StringType = new DataType("varchar");

    public static final DataType LongType = new DataType("bigint");

    private final String sql;

    private DataType(String sql) {
        this.sql = sql;
    }

    /** The type of a column declared in H2 as the given SQL type. */
    public static DataType of(String sql) {
        return new DataType(sql);
    }

    /** The H2 column type. */
    public String sql() {
        return sql;
    }

    @Override
    public String toString() {
        return sql;
    }
}
