/*
 * Stand-in of the platform's grouping of a data set: collects the group fields and the aggregates, and at finish()
 * gives the data set of the grouping query.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.SqlDataSet;
import kd.bos.db.SqlExpr;

public class GroupbyDataSet {

    private final SqlDataSet source;

    private final List<String> groups = new ArrayList<>();

    private final List<String> aggregates = new ArrayList<>();

    public GroupbyDataSet(SqlDataSet source, String[] fields) {
        this.source = source;
        for (String field : fields) {
            for (String item : SqlExpr.split(field)) {
                groups.add(source.column(item));
            }
        }
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add("sum(" + source.column(field) + ") as " + SqlExpr.quote(field));
        return this;
    }

    public GroupbyDataSet maxP(String field, String alias) {
        aggregates.add("max(" + source.column(field) + ") as " + SqlExpr.quote(alias));
        return this;
    }

    public DataSet finish() {
        List<String> select = new ArrayList<>(groups);
        select.addAll(aggregates);
        return new SqlDataSet("select " + String.join(", ", select) + " from (" + source.sql() + ") t"
                + (groups.isEmpty() ? "" : " group by " + String.join(", ", groups)), source.params());
    }
}
