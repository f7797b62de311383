/*
 * Stand-in of the platform's dynamic object: the property values of an entity object, an entry row or a query
 * row, by property name, with the object's type.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String prop) {
        return values.containsKey(prop);
    }

    /** The value of the property; a path "x.y" not held as such goes through the object held by x. */
    public Object get(String prop) {
        if (values.containsKey(prop)) {
            return values.get(prop);
        }
        int dot = prop.indexOf('.');
        if (dot > 0 && values.get(prop.substring(0, dot)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(prop.substring(0, dot))).get(prop.substring(dot + 1));
        }
        return null;
    }

    public void set(String prop, Object value) {
        values.put(prop, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String prop) {
        Number n = number(prop);
        return n == null ? 0L : n.longValue();
    }

    public int getInt(String prop) {
        Number n = number(prop);
        return n == null ? 0 : n.intValue();
    }

    public Date getDate(String prop) {
        return (Date) get(prop);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object v = values.get(prop);
        if (v == null && type != null && type.getEntryType(prop) != null) {
            v = new DynamicObjectCollection(type.getEntryType(prop));
            values.put(prop, v);
        }
        return (DynamicObjectCollection) v;
    }

    public DynamicObject getDynamicObject(String prop) {
        return (DynamicObject) get(prop);
    }

    private Number number(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v instanceof Number) {
            return (Number) v;
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
