/*
 * Stand-in machinery (not a platform class): the entity declarations of the schema scripts ("--@entity",
 * "--@entry", "--@ref" lines) with the columns of their tables, and the SQL of the queries over them, where each
 * property path becomes left joins from the entity's table.
 */
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.H2;
import kd.bos.db.SqlExpr;
import kd.bos.orm.query.QFilter;

public final class EntityMeta {

    private static volatile Map<String, EntityMeta> entities;

    /** The entity name; for an entry the entity's name and the entry's path ("fea_export_task.taskentry"). */
    public final String name;

    public final String table;

    public final String key;

    /** The column of an entry table that holds its parent's key; null for an entity. */
    public final String parentKey;

    /** Property -> column; the key column is property "id". */
    public final Map<String, String> columns = new LinkedHashMap<>();

    /** Reference property -> the referenced entity's name. */
    public final Map<String, String> refs = new LinkedHashMap<>();

    /** Entry collection property -> the entry. */
    public final Map<String, EntityMeta> entries = new LinkedHashMap<>();

    private DynamicObjectType type;

    private EntityMeta(String name, String table, String key, String parentKey) {
        this.name = name;
        this.table = table.toLowerCase();
        this.key = key.toLowerCase();
        this.parentKey = parentKey == null ? null : parentKey.toLowerCase();
    }

    /** The entity (or "entity.entry..." entry) of that name. */
    public static EntityMeta of(String name) {
        Map<String, EntityMeta> all = entities == null ? declarations() : entities;
        String[] path = name.split("\\.");
        EntityMeta m = all.get(path[0]);
        for (int i = 1; m != null && i < path.length; i++) {
            m = m.entries.get(path[i]);
        }
        if (m == null) {
            throw new IllegalArgumentException("unknown entity: " + name);
        }
        return m;
    }

    /** The column of a property: "id" the key, "x_id" reference x's column; null when there is none. */
    public String column(String property) {
        String c = columns.get(property);
        if (c == null && property.endsWith("_id") && refs.containsKey(property.substring(0, property.length() - 3))) {
            c = columns.get(property.substring(0, property.length() - 3));
        }
        return c;
    }

    /** The type of the entity's objects: a BasedataEntityType for an entity, a DynamicObjectType for an entry. */
    public synchronized DynamicObjectType type() {
        if (type == null) {
            List<String> props = new ArrayList<>(columns.keySet());
            Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();
            entries.forEach((p, e) -> {
                props.add(p);
                entryTypes.put(p, e.type());
            });
            type = parentKey != null ? new DynamicObjectType(name, props, entryTypes)
                    : new BasedataEntityType(name, props, entryTypes, table,
                            columns.containsKey("number") ? "number" : null, columns.containsKey("name") ? "name" : null);
        }
        return type;
    }

    private static synchronized Map<String, EntityMeta> declarations() {
        if (entities != null) {
            return entities;
        }
        H2.createTables();
        Map<String, EntityMeta> all = new LinkedHashMap<>();
        List<String[]> refs = new ArrayList<>();
        for (String schema : H2.SCHEMAS) {
            InputStream in = EntityMeta.class.getClassLoader().getResourceAsStream(schema);
            if (in == null) {
                throw new IllegalStateException("schema not found: " + schema);
            }
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    String[] w = line.trim().split("\\s+");
                    if ("--@entity".equals(w[0])) {
                        all.put(w[1], new EntityMeta(w[1], w[2], w[3], null));
                    } else if ("--@entry".equals(w[0])) {
                        int dot = w[1].lastIndexOf('.');
                        EntityMeta parent = find(all, w[1].substring(0, dot));
                        parent.entries.put(w[1].substring(dot + 1), new EntityMeta(w[1], w[2], w[3], w[4]));
                    } else if ("--@ref".equals(w[0])) {
                        refs.add(w);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        for (String[] w : refs) {
            int dot = w[1].lastIndexOf('.');
            find(all, w[1].substring(0, dot)).refs.put(w[1].substring(dot + 1), w[2]);
        }
        try (Connection c = H2.open()) {
            for (EntityMeta m : all.values()) {
                readColumns(c, m);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        entities = all;
        return all;
    }

    private static EntityMeta find(Map<String, EntityMeta> all, String path) {
        String[] p = path.split("\\.");
        EntityMeta m = all.get(p[0]);
        for (int i = 1; m != null && i < p.length; i++) {
            m = m.entries.get(p[i]);
        }
        if (m == null) {
            throw new IllegalStateException("undeclared entity or entry: " + path);
        }
        return m;
    }

    private static void readColumns(Connection c, EntityMeta m) throws SQLException {
        try (ResultSet rs = c.getMetaData().getColumns(null, "public", m.table, null)) {
            while (rs.next()) {
                String col = rs.getString("COLUMN_NAME").toLowerCase();
                if (col.equals(m.key)) {
                    m.columns.put("id", col);
                } else if (!col.equals(m.parentKey)) {
                    m.columns.put(col.startsWith("f") ? col.substring(1) : col, col);
                }
            }
        }
        if (!m.columns.containsKey("id")) {
            throw new IllegalStateException("no table " + m.table + " with key " + m.key + " for " + m.name);
        }
        for (EntityMeta e : m.entries.values()) {
            readColumns(c, e);
        }
    }

    /**
     * The SQL of a query on the entity: each select item labelled with its alias (else the item as written), the
     * filters' values appended to the parameters; top < 0 is no limit.
     */
    public static String select(String entity, String selectFields, QFilter[] filters, String orderBy, int top,
            List<Object> params) {
        Joins q = new Joins(of(entity));
        List<String> items = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (String item : SqlExpr.split(selectFields == null ? "" : selectFields)) {
            String[] a = SqlExpr.alias(item);
            items.add(SqlExpr.sql(a[0], q::column) + " as " + SqlExpr.quote(a[1]));
            labels.add(a[1]);
        }
        if (items.isEmpty()) {
            items.add("t0." + q.root.key + " as \"id\"");
        }
        String where = q.where(filters, params);
        List<String> order = new ArrayList<>();
        for (String item : SqlExpr.split(orderBy == null ? "" : orderBy)) {
            order.add(SqlExpr.sql(item, id -> q.known(id) || !labels.contains(id) ? q.column(id) : SqlExpr.quote(id)));
        }
        return "select " + String.join(", ", items) + " from " + q.from() + where
                + (order.isEmpty() ? "" : " order by " + String.join(", ", order)) + (top >= 0 ? " limit " + top : "");
    }

    /** The SQL of the distinct keys of the entity's objects that the filters hold for, in key order. */
    public static String keys(EntityMeta m, QFilter[] filters, List<Object> params) {
        Joins q = new Joins(m);
        String where = q.where(filters, params);
        return "select distinct t0." + m.key + " from " + q.from() + where + " order by t0." + m.key;
    }

    /** The rows of a query as objects keyed by column label, in a collection whose type names those labels. */
    public static DynamicObjectCollection rows(String typeName, String sql, List<Object> params) {
        List<String> labels = new ArrayList<>();
        DynamicObjectCollection[] rows = new DynamicObjectCollection[1];
        query(sql, params, rs -> {
            DynamicObject o = rows[0].addNew();
            for (int i = 0; i < labels.size(); i++) {
                o.set(labels.get(i), value(rs.getObject(i + 1)));
            }
        }, md -> {
            for (int i = 1; i <= md.getColumnCount(); i++) {
                labels.add(md.getColumnLabel(i));
            }
            rows[0] = new DynamicObjectCollection(new DynamicObjectType(typeName, labels, Collections.emptyMap()));
        });
        return rows[0];
    }

    public interface RowHandler {
        void row(ResultSet rs) throws SQLException;
    }

    public interface MetaHandler {
        void meta(ResultSetMetaData md) throws SQLException;
    }

    /** Runs the query on the thread's connection, handing each row over. */
    public static void query(String sql, List<Object> params, RowHandler handler) {
        query(sql, params, handler, md -> {
        });
    }

    private static void query(String sql, List<Object> params, RowHandler handler, MetaHandler meta) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            meta.meta(rs.getMetaData());
            while (rs.next()) {
                handler.row(rs);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "] " + params, e);
        }
    }

    /** Runs an update on the thread's connection. */
    public static int execute(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "] " + params, e);
        }
    }

    private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = H2.connection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, QFilter.param(params.get(i)));
        }
        return ps;
    }

    /** A new id from the sequence seq_kd_id. */
    public static Long nextId() {
        Long[] id = new Long[1];
        query("select next value for seq_kd_id", Collections.emptyList(), rs -> id[0] = rs.getLong(1));
        return id[0];
    }

    /** A column value as an object holds it: a timestamp as java.util.Date, a small integer as Integer. */
    public static Object value(Object v) {
        if (v instanceof java.util.Date) {
            return new java.util.Date(((java.util.Date) v).getTime());
        }
        if (v instanceof Short || v instanceof Byte) {
            return ((Number) v).intValue();
        }
        return v;
    }

    /** Whether an id stands for no object: null, 0, or blank. */
    public static boolean isZero(Object id) {
        if (id instanceof Number) {
            return ((Number) id).doubleValue() == 0;
        }
        return id == null || String.valueOf(id).trim().isEmpty();
    }

    /** The left joins of one query: a join per distinct path prefix, made when a path first names it. */
    private static final class Joins {

        final EntityMeta root;

        private final Map<String, String> aliases = new HashMap<>();

        private final StringBuilder joins = new StringBuilder();

        Joins(EntityMeta root) {
            this.root = root;
        }

        boolean known(String path) {
            try {
                new Joins(root).column(path);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        /** The column of a property path, joining what the path goes through. */
        String column(String path) {
            String[] segs = path.toLowerCase().split("\\.");
            EntityMeta m = root;
            String alias = "t0";
            StringBuilder prefix = new StringBuilder();
            for (int i = 0; i < segs.length - 1; i++) {
                String s = segs[i];
                prefix.append(s).append('.');
                if (m.entries.containsKey(s)) {
                    EntityMeta e = m.entries.get(s);
                    alias = join(prefix.toString(), e, e.parentKey, alias + "." + m.key);
                    m = e;
                } else if (m.refs.containsKey(s)) {
                    if (i == segs.length - 2 && "id".equals(segs[i + 1])) {
                        return alias + "." + m.columns.get(s);
                    }
                    EntityMeta r = of(m.refs.get(s));
                    alias = join(prefix.toString(), r, r.key, alias + "." + m.columns.get(s));
                    m = r;
                } else {
                    throw new IllegalArgumentException("unknown property " + s + " of " + m.name + " in " + path);
                }
            }
            String last = segs[segs.length - 1];
            String col = m.column(last);
            if (col == null && m.entries.containsKey(last)) {
                EntityMeta e = m.entries.get(last);
                return join(prefix + last + ".", e, e.parentKey, alias + "." + m.key) + "." + e.key;
            }
            if (col == null) {
                throw new IllegalArgumentException("unknown property " + last + " of " + m.name + " in " + path);
            }
            return alias + "." + col;
        }

        private String join(String prefix, EntityMeta m, String column, String on) {
            String a = aliases.get(prefix);
            if (a == null) {
                a = "t" + (aliases.size() + 1);
                aliases.put(prefix, a);
                joins.append(" left join ").append(m.table).append(' ').append(a).append(" on ").append(a).append('.')
                        .append(column).append(" = ").append(on);
            }
            return a;
        }

        String where(QFilter[] filters, List<Object> params) {
            List<String> conditions = new ArrayList<>();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        conditions.add(f.toSql(this::column, params));
                    }
                }
            }
            return conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
        }

        String from() {
            return root.table + " t0" + joins;
        }
    }
}
