/*
 * Stand-in of the platform's save service: writes entity objects with their entries, in the thread's
 * transaction; new rows get their ids from the sequence, set on the objects.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMeta;
import kd.bos.entity.MainEntityType;

public class SaveServiceHelper {

    /** Inserts or updates each object with its entries; entry rows no longer in a collection are deleted. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject o : objs) {
                    if (!(o.getDynamicObjectType() instanceof MainEntityType)) {
                        throw new IllegalArgumentException("not an entity object: " + o);
                    }
                    EntityMeta m = EntityMeta.of(o.getDynamicObjectType().getName());
                    write(m, o, null);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return objs;
    }

    public static DynamicObject[] update(DynamicObject... objs) {
        return save(objs);
    }

    private static void write(EntityMeta m, DynamicObject o, Object parentPk) {
        Object pk = o.getPkValue();
        boolean exists = false;
        if (EntityMeta.isZero(pk)) {
            pk = EntityMeta.nextId();
            o.set("id", pk);
        } else {
            int[] n = new int[1];
            EntityMeta.query("select count(*) from " + m.table + " where " + m.key + " = ?",
                    Collections.singletonList(pk), rs -> n[0] = rs.getInt(1));
            exists = n[0] > 0;
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (Map.Entry<String, String> c : m.columns.entrySet()) {
            String p = c.getKey();
            boolean ref = m.refs.containsKey(p);
            Object v;
            if ("id".equals(p)) {
                continue;
            } else if (o.containsProperty(p)) {
                v = o.get(p);
                if (v == null && ref && EntityMeta.isZero(o.get(p + "_id"))) {
                    v = o.get(p + "_id");
                }
            } else if (ref && o.containsProperty(p + "_id")) {
                v = o.get(p + "_id");
            } else {
                continue;
            }
            cols.add(c.getValue());
            vals.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        if (m.parentKey != null) {
            cols.add(m.parentKey);
            vals.add(parentPk);
        }
        if (exists) {
            if (!cols.isEmpty()) {
                vals.add(pk);
                EntityMeta.execute("update " + m.table + " set " + String.join(" = ?, ", cols) + " = ? where " + m.key
                        + " = ?", vals);
            }
        } else {
            cols.add(0, m.key);
            vals.add(0, pk);
            EntityMeta.execute("insert into " + m.table + " (" + String.join(", ", cols) + ") values ("
                    + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")", vals);
        }
        for (Map.Entry<String, EntityMeta> entry : m.entries.entrySet()) {
            Object c = o.get(entry.getKey());
            if (!(c instanceof DynamicObjectCollection)) {
                continue;
            }
            EntityMeta e = entry.getValue();
            List<Object> kept = new ArrayList<>();
            kept.add(pk);
            for (DynamicObject row : (DynamicObjectCollection) c) {
                write(e, row, pk);
                kept.add(row.getPkValue());
            }
            delete(e, e.parentKey + " = ?" + (kept.size() == 1 ? "" : " and " + e.key + " not in ("
                    + String.join(", ", Collections.nCopies(kept.size() - 1, "?")) + ")"), kept);
        }
    }

    /** Deletes the entry rows the condition holds for, and their own entries. */
    private static void delete(EntityMeta e, String condition, List<Object> params) {
        for (EntityMeta nested : e.entries.values()) {
            delete(nested, nested.parentKey + " in (select " + e.key + " from " + e.table + " where " + condition + ")",
                    params);
        }
        EntityMeta.execute("delete from " + e.table + " where " + condition, params);
    }
}
