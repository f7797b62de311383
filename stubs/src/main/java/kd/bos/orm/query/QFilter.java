/*
 * Stand-in of the platform's query filter: "property cp value", and-chained, turned into H2 SQL with its values
 * bound as parameters.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().replaceAll("\\s+", " ").toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * The condition in H2 SQL: the property's column through the mapper, each value appended to the parameters
     * (a date as a Timestamp, a DynamicObject as its pk). "!=" and "not in" also hold where the column is null.
     */
    public String toSql(Function<String, String> column, List<Object> params) {
        String col = column.apply(property);
        String sql;
        switch (cp) {
            case "in":
            case "not in":
                Collection<?> values = values();
                if (values.isEmpty()) {
                    sql = "in".equals(cp) ? "1=0" : "1=1";
                } else {
                    values.forEach(v -> params.add(param(v)));
                    sql = col + " " + cp + " (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
                    if ("not in".equals(cp)) {
                        sql = "(" + col + " is null or " + sql + ")";
                    }
                }
                break;
            case "=":
            case "!=":
            case "<>":
                if (value == null) {
                    sql = col + ("=".equals(cp) ? " is null" : " is not null");
                } else {
                    params.add(param(value));
                    sql = "=".equals(cp) ? col + " = ?" : "(" + col + " is null or " + col + " <> ?)";
                }
                break;
            case ">":
            case "<":
            case ">=":
            case "<=":
                params.add(param(value));
                sql = col + " " + cp + " ?";
                break;
            default:
                throw new IllegalArgumentException("unsupported compare operator: " + cp);
        }
        for (QFilter and : ands) {
            sql = sql + " and " + and.toSql(column, params);
        }
        return ands.isEmpty() ? sql : "(" + sql + ")";
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    /** A value as a JDBC parameter. */
    public static Object param(Object v) {
        if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof DynamicObject) {
            return param(((DynamicObject) v).getPkValue());
        }
        if (v == null || v instanceof Number || v instanceof String || v instanceof Boolean
                || v instanceof java.util.Date || v instanceof byte[]) {
            return v;
        }
        return String.valueOf(v);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        ands.forEach(a -> sb.append(" and ").append(a));
        return sb.toString();
    }
}
