/*
 * Stand-in of the platform's join of two data sets: collects the join conditions and the selected fields, and at
 * finish() gives the data set of the join query. In the select lists an identifier names the field of the side it
 * belongs to (the left side first, or the right side first for the right list).
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.SqlDataSet;
import kd.bos.db.SqlExpr;

public class JoinDataSet {

    private final SqlDataSet left;

    private final SqlDataSet right;

    private final JoinType type;

    private final List<String> conditions = new ArrayList<>();

    private final List<String> items = new ArrayList<>();

    public JoinDataSet(SqlDataSet left, SqlDataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        conditions.add("l." + left.column(leftField) + " = r." + right.column(rightField));
        return this;
    }

    /** Fields of both sides, mixed. */
    public JoinDataSet select(String[] fields) {
        add(fields, true);
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        add(leftFields, true);
        add(rightFields, false);
        return this;
    }

    private void add(String[] fields, boolean leftFirst) {
        SqlDataSet first = leftFirst ? left : right;
        for (String field : fields) {
            for (String item : SqlExpr.split(field)) {
                String[] exprAndName = SqlExpr.alias(item);
                String expr = exprAndName[0];
                String name = exprAndName[1];
                if (first.hasField(item.trim())) {
                    expr = item.trim();
                    name = expr;
                } else if (first.hasField(name) && SqlExpr.isIdentifier(expr) && !expr.contains(" ")
                        && !first.hasField(expr)) {
                    expr = name;
                }
                items.add(SqlExpr.sql(expr, id -> column(id, leftFirst)) + " as " + SqlExpr.quote(name));
            }
        }
    }

    private String column(String name, boolean leftFirst) {
        SqlDataSet first = leftFirst ? left : right;
        SqlDataSet second = leftFirst ? right : left;
        SqlDataSet side = first.hasField(name) || !second.hasField(name) ? first : second;
        return (side == left ? "l." : "r.") + side.column(name);
    }

    public DataSet finish() {
        List<String> select = new ArrayList<>(items);
        if (select.isEmpty()) {
            for (String name : left.getRowMeta().getFieldNames()) {
                select.add("l." + SqlExpr.quote(name));
            }
            for (String name : right.getRowMeta().getFieldNames()) {
                if (!left.hasField(name)) {
                    select.add("r." + SqlExpr.quote(name));
                }
            }
        }
        List<Object> params = new ArrayList<>(left.params());
        params.addAll(right.params());
        return new SqlDataSet("select " + String.join(", ", select) + " from (" + left.sql() + ") l " + type.sql()
                + " (" + right.sql() + ") r on " + (conditions.isEmpty() ? "true" : String.join(" and ", conditions)), params);
    }
}
