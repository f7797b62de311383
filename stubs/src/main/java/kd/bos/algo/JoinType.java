/*
 * Stand-in of the platform's join type of data sets.
 */
package kd.bos.algo;

public enum JoinType {
    INNER("inner join"),
    LEFT("left outer join");

    private final String sql;

    JoinType(String sql) {
        this.sql = sql;
    }

    public String sql() {
        return sql;
    }
}
