/*
 * Stand-in of the platform's business data service: loads entity objects with every property, their referenced
 * objects and their entry collections.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMeta;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The object with that pk; fails when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject o = loadSingleFromCache(entityName, new QFilter[]{new QFilter("id", "=", pk)});
        if (o == null) {
            throw new IllegalArgumentException("no " + entityName + " with id " + pk);
        }
        return o;
    }

    /** The object with that pk, with every property (the selection is not needed). */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /** The first object the filters hold for, else null. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<DynamicObject> objs = loadAll(entityName, filters);
        return objs.isEmpty() ? null : objs.get(0);
    }

    /**
     * The selectProperties argument is ignored, so each object comes back with every property, its
     * referenced objects and its entries, whereas the platform's load fills only the listed
     * properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return loadAll(entityName, filters).toArray(new DynamicObject[0]);
    }

    /**
     * No cache is kept in this stub, so each call queries the database again and selectProperties
     * is ignored, whereas the platform serves these objects from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        loadAll(entityName, filters).forEach(o -> map.put(o.getPkValue(), o));
        return map;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMeta.of(entityName).type());
    }

    private static List<DynamicObject> loadAll(String entityName, QFilter[] filters) {
        EntityMeta m = EntityMeta.of(entityName);
        List<Object> params = new ArrayList<>();
        List<Object> keys = new ArrayList<>();
        EntityMeta.query(EntityMeta.keys(m, filters, params), params, rs -> keys.add(rs.getObject(1)));
        return read(m, m.key, keys, null);
    }

    /**
     * The objects of the entity or entry whose column is one of the values, in key order, with their referenced
     * objects and entries; parents receives each entry row's parent key.
     */
    private static List<DynamicObject> read(EntityMeta m, String column, Collection<Object> values,
            List<Object> parents) {
        List<DynamicObject> objs = new ArrayList<>();
        if (values.isEmpty()) {
            return objs;
        }
        String sql = "select * from " + m.table + " where " + column + " in ("
                + String.join(", ", Collections.nCopies(values.size(), "?")) + ") order by " + m.key;
        EntityMeta.query(sql, new ArrayList<>(values), rs -> {
            DynamicObject o = new DynamicObject(m.type());
            for (Map.Entry<String, String> c : m.columns.entrySet()) {
                o.set(c.getKey(), EntityMeta.value(rs.getObject(c.getValue())));
            }
            if (parents != null) {
                parents.add(rs.getObject(m.parentKey));
            }
            objs.add(o);
        });
        for (Map.Entry<String, String> ref : m.refs.entrySet()) {
            String p = ref.getKey();
            Map<String, DynamicObject> referenced = referenced(EntityMeta.of(ref.getValue()), objs, p);
            for (DynamicObject o : objs) {
                Object id = o.get(p);
                o.set(p + "_id", id);
                o.set(p, EntityMeta.isZero(id) ? null : referenced.get(String.valueOf(id)));
            }
        }
        List<Object> pks = new ArrayList<>();
        objs.forEach(o -> pks.add(o.getPkValue()));
        for (Map.Entry<String, EntityMeta> entry : m.entries.entrySet()) {
            EntityMeta e = entry.getValue();
            List<Object> parentKeys = new ArrayList<>();
            List<DynamicObject> rows = read(e, e.parentKey, pks, parentKeys);
            Map<String, DynamicObjectCollection> byParent = new HashMap<>();
            for (int i = 0; i < rows.size(); i++) {
                byParent.computeIfAbsent(String.valueOf(parentKeys.get(i)), k -> new DynamicObjectCollection(e.type()))
                        .add(rows.get(i));
            }
            for (DynamicObject o : objs) {
                DynamicObjectCollection c = byParent.get(String.valueOf(o.getPkValue()));
                o.set(entry.getKey(), c == null ? new DynamicObjectCollection(e.type()) : c);
            }
        }
        return objs;
    }

    /** The objects that property p of the objects references (their own columns only), by id as text. */
    private static Map<String, DynamicObject> referenced(EntityMeta r, List<DynamicObject> objs, String p) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject o : objs) {
            if (!EntityMeta.isZero(o.get(p))) {
                ids.add(o.get(p));
            }
        }
        Map<String, DynamicObject> map = new HashMap<>();
        if (ids.isEmpty()) {
            return map;
        }
        String sql = "select * from " + r.table + " where " + r.key + " in ("
                + String.join(", ", Collections.nCopies(ids.size(), "?")) + ")";
        EntityMeta.query(sql, new ArrayList<>(ids), rs -> {
            DynamicObject o = new DynamicObject(r.type());
            for (Map.Entry<String, String> c : r.columns.entrySet()) {
                Object v = EntityMeta.value(rs.getObject(c.getValue()));
                o.set(c.getKey(), v);
                if (r.refs.containsKey(c.getKey())) {
                    o.set(c.getKey() + "_id", v);
                }
            }
            map.put(String.valueOf(o.getPkValue()), o);
        });
        return map;
    }
}
