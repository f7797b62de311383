/*
 * Stand-in of the platform's data set engine: a data set that is a SQL query over the embedded H2 database, run on
 * the thread's connection when it is iterated. Each transform wraps the query as a derived table; the field names
 * are the query's column labels, and every identifier of an expression is quoted as the field it names.
 */
package kd.bos.algo.dataset;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.H2;
import kd.bos.db.SqlExpr;

public class SqlDataSet implements DataSet {

    /** The hidden column of a temporary table that keeps the order in which its rows were written. */
    private static final String ROW_NUMBER = "\"algo$rn\"";

    private static final AtomicLong TABLES = new AtomicLong();

    private final String sql;

    private final List<Object> params;

    private RowMeta meta;

    private PreparedStatement statement;

    private ResultSet resultSet;

    private Row nextRow;

    private boolean done;

    public SqlDataSet(String sql, List<Object> params) {
        this.sql = sql;
        this.params = params == null ? Collections.emptyList() : new ArrayList<>(params);
    }

    public String sql() {
        return sql;
    }

    public List<Object> params() {
        return params;
    }

    public static SqlDataSet of(DataSet dataSet) {
        if (dataSet instanceof SqlDataSet) {
            return (SqlDataSet) dataSet;
        }
        throw new IllegalArgumentException("not a data set of this engine: " + dataSet);
    }

    /** The quoted column of the field (its exact name, else ignoring case; else the name as written). */
    public String column(String name) {
        int index = getRowMeta().getFieldIndex(name);
        return SqlExpr.quote(index < 0 ? name : getRowMeta().getFieldNames()[index]);
    }

    public boolean hasField(String name) {
        return getRowMeta().getFieldIndex(name) >= 0;
    }

    private String expr(String expr) {
        return SqlExpr.sql(expr, this::column);
    }

    private SqlDataSet derive(String select, String rest) {
        return new SqlDataSet("select " + select + " from (" + sql + ") t" + rest, params);
    }

    // ---- reading

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        if (nextRow == null && !done) {
            nextRow = read();
        }
        return nextRow != null;
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Row row = nextRow;
        nextRow = null;
        return row;
    }

    private Row read() {
        try {
            if (resultSet == null) {
                statement = prepare(H2.connection());
                resultSet = statement.executeQuery();
            }
            if (!resultSet.next()) {
                close();
                done = true;
                return null;
            }
            Object[] values = new Object[getRowMeta().getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = resultSet.getObject(i + 1);
            }
            return new AbstractRow(meta, values);
        } catch (SQLException e) {
            close();
            throw new IllegalStateException(e.getMessage() + "\n" + sql, e);
        }
    }

    private PreparedStatement prepare(Connection connection) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object p = params.get(i);
            ps.setObject(i + 1, p instanceof Date && !(p instanceof java.sql.Date) && !(p instanceof Timestamp)
                    ? new Timestamp(((Date) p).getTime()) : p);
        }
        return ps;
    }

    @Override
    public void close() {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            resultSet = null;
            statement = null;
        }
    }

    @Override
    public RowMeta getRowMeta() {
        if (meta == null) {
            try (PreparedStatement ps = prepare(H2.connection())) {
                ResultSetMetaData md = ps.getMetaData();
                Field[] fields = new Field[md.getColumnCount()];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = new Field(md.getColumnLabel(i + 1), DataType.of(columnType(md, i + 1)));
                }
                meta = new RowMeta(fields);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + "\n" + sql, e);
            }
        }
        return meta;
    }

    private static String columnType(ResultSetMetaData md, int column) throws SQLException {
        switch (md.getColumnType(column)) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.NULL:
                return "varchar";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "numeric(" + md.getPrecision(column) + ", " + md.getScale(column) + ")";
            default:
                return md.getColumnTypeName(column);
        }
    }

    // ---- transforms

    @Override
    public DataSet copy() {
        SqlDataSet copy = new SqlDataSet(sql, params);
        copy.meta = meta;
        return copy;
    }

    @Override
    public DataSet select(String[] fields) {
        List<String> items = new ArrayList<>();
        for (String field : fields) {
            for (String item : SqlExpr.split(field)) {
                items.add(hasField(item) ? column(item) : selectItem(item));
            }
        }
        return derive(String.join(", ", items), "");
    }

    private String selectItem(String item) {
        String[] exprAndName = SqlExpr.alias(item);
        return expr(exprAndName[0]) + " as " + SqlExpr.quote(exprAndName[1]);
    }

    @Override
    public DataSet filter(String expr) {
        return derive("*", " where " + expr(expr));
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        StringBuilder items = new StringBuilder("t.*");
        for (int i = 0; i < exprs.length; i++) {
            items.append(", ").append(expr(exprs[i])).append(" as ").append(SqlExpr.quote(aliases[i]));
        }
        return derive(items.toString(), "");
    }

    @Override
    public DataSet updateField(String field, String expr) {
        List<String> items = new ArrayList<>();
        boolean found = false;
        for (String name : getRowMeta().getFieldNames()) {
            if (name.equals(field)) {
                items.add(expr(expr) + " as " + SqlExpr.quote(name));
                found = true;
            } else {
                items.add(SqlExpr.quote(name));
            }
        }
        if (!found) {
            items.add(expr(expr) + " as " + SqlExpr.quote(field));
        }
        return derive(String.join(", ", items), "");
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<String> items = new ArrayList<>();
        for (String field : fields) {
            for (String item : SqlExpr.split(field)) {
                items.add(expr(item));
            }
        }
        return derive("*", " order by " + String.join(", ", items));
    }

    @Override
    public DataSet limit(int start, int length) {
        return derive("*", " limit " + length + " offset " + start);
    }

    @Override
    public DataSet union(DataSet other) {
        SqlDataSet right = of(other);
        List<String> columns = new ArrayList<>();
        for (String name : getRowMeta().getFieldNames()) {
            columns.add(right.column(name));
        }
        boolean byName = columns.size() == right.getRowMeta().getFieldCount();
        for (String name : getRowMeta().getFieldNames()) {
            byName &= right.hasField(name);
        }
        List<Object> all = new ArrayList<>(params);
        all.addAll(right.params);
        return new SqlDataSet("select * from (" + sql + ") t union all select " + (byName ? String.join(", ", columns) : "*")
                + " from (" + right.sql + ") t2", all);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, of(other), type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /** Runs this query, maps each row and writes the results into a temporary table. */
    @Override
    public DataSet map(MapFunction function) {
        RowMeta result = function.getResultRowMeta();
        String[] names = result.getFieldNames();
        String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            int index = getRowMeta().getFieldIndex(names[i]);
            DataType type = index >= 0 ? getRowMeta().getFields()[index].getDataType() : result.getFields()[i].getDataType();
            types[i] = type == null ? "varchar" : type.sql();
        }
        SqlDataSet source = new SqlDataSet(sql, params);
        try {
            Iterator<Object[]> rows = new Iterator<Object[]>() {
                @Override
                public boolean hasNext() {
                    return source.hasNext();
                }

                @Override
                public Object[] next() {
                    return function.map(source.next());
                }
            };
            return table(names, types, rows);
        } finally {
            source.close();
        }
    }

    /** Runs this query and keeps its rows in a temporary table, found again by the cache's id. */
    @Override
    public CachedDataSet cache(CacheHint hint) {
        RowMeta rowMeta = getRowMeta();
        int[] count = new int[1];
        DataSet cached = map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                count[0]++;
                return ((AbstractRow) row).values();
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
        return new CachedDataSet(cached, count[0]);
    }

    /**
     * A data set over a new temporary table holding the rows in the order given. The table is created and filled on
     * its own auto-commit connection, so that the thread's transaction is not committed by the DDL.
     */
    public static SqlDataSet table(String[] names, String[] types, Iterator<Object[]> rows) {
        String table = "algo_tmp_" + TABLES.incrementAndGet();
        List<String> columns = new ArrayList<>();
        List<String> declarations = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            columns.add(SqlExpr.quote(names[i]));
            declarations.add(SqlExpr.quote(names[i]) + " " + types[i]);
            marks.add("?");
        }
        try (Connection c = H2.open()) {
            try (PreparedStatement ps = c.prepareStatement("create table " + table + " (" + ROW_NUMBER + " bigint, "
                    + String.join(", ", declarations) + ")")) {
                ps.execute();
            }
            try (PreparedStatement ps = c.prepareStatement("insert into " + table + " values (?, " + String.join(", ", marks) + ")")) {
                long n = 0;
                while (rows.hasNext()) {
                    Object[] row = rows.next();
                    ps.setLong(1, ++n);
                    for (int i = 0; i < names.length; i++) {
                        Object v = i < row.length ? row[i] : null;
                        ps.setObject(i + 2, v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)
                                ? new Timestamp(((Date) v).getTime()) : v);
                    }
                    ps.addBatch();
                    if (n % 500 == 0) {
                        ps.executeBatch();
                    }
                }
                ps.executeBatch();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return new SqlDataSet("select " + (columns.isEmpty() ? "*" : String.join(", ", columns)) + " from " + table
                + " order by " + ROW_NUMBER, null);
    }

    @Override
    public String toString() {
        return sql;
    }
}
