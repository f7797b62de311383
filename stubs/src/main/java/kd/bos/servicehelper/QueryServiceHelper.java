/*
 * Stand-in of the platform's query service: queries over an entity and the entities its property paths reach,
 * as a data set or as rows.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.dataset.SqlDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMeta;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        List<Object> params = new ArrayList<>();
        String sql = EntityMeta.select(entityName, selectFields, filters, orderBy, -1, params);
        return new SqlDataSet(sql, params);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    /** The rows in that order, at most top of them (all when top < 0). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        List<Object> params = new ArrayList<>();
        String sql = EntityMeta.select(entityName, selectFields, filters, orderBy, top, params);
        return EntityMeta.rows(entityName, sql, params);
    }

    /** The first row, else null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
