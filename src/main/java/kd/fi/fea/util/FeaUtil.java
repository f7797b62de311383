/*
 * Helpers for export data. They read a DataSet's column names and group and sum a DataSet. They
 * also map each accounting org that has a book of a given type to a set holding the org itself and
 * its direct children in the admin org view numbered "02".
 */
package kd.fi.fea.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FeaUtil {

    public static List<String> getDataSetCols(DataSet ds) {
        // The names go into a new ArrayList, so callers can add or remove columns without touching
        // the row meta.
        return new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
    }

    public static DataSet gainSumSet(DataSet ds, String[] groupFields, String[] sumFields) {
        GroupbyDataSet groupBy = ds.groupBy(groupFields);
        for (String sumField : sumFields) {
            // Each sum returns the grouped set to chain the next one on; with no sum fields the
            // result holds only the distinct groups.
            groupBy = groupBy.sum(sumField);
        }
        return groupBy.finish();
    }

    /**
     * 核算组织及其业务组织（核算组织视图中的下级组织）；有组织没有该账簿类型的账簿时返回null
     */
    public static Map<Long, Set<Long>> getBizOrgIds(Set<Long> orgIds, Long bookType) {
        Map<Long, Set<Long>> bizOrgIds = new HashMap<>(orgIds.size());
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "org", new QFilter[]{
                new QFilter("org", "in", orgIds), new QFilter("booktype", "=", bookType)})) {
            // Each org with a book starts its set with itself, so it counts as one of its own
            // business orgs.
            bizOrgIds.put(book.getLong("org"), new HashSet<>(Collections.singleton(book.getLong("org"))));
        }
        for (DynamicObject structure : QueryServiceHelper.query("bos_adminorg_structure", "org, parent", new QFilter[]{
                new QFilter("view.number", "=", "02"), new QFilter("parent", "in", bizOrgIds.keySet())})) {
            // Only direct children are added, and the parent condition ensures get finds a set;
            // for example org 100 with child 103 gives {100=[100, 103]}.
            bizOrgIds.get(structure.getLong("parent")).add(structure.getLong("org"));
        }
        // A single requested org without a book of the type makes the whole result null rather
        // than a partial map.
        return bizOrgIds.keySet().containsAll(orgIds) ? bizOrgIds : null;
    }
}
