/*
 * Stand-in of the general-ledger balance query (services of another product): the gl_balance rows that hold
 * at the end period, with the selected columns and every amount column. A row written before the begin period holds on unchanged: its begin amounts are its
 * end amounts, its period amounts are 0, and its year amounts are 0 when it was written in an earlier year
 * (a zero amount keeps the column's scale).
 */
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.SqlExpr;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceQueryExecutor {

    private static final BalanceQueryExecutor INSTANCE = new BalanceQueryExecutor();

    private static final Pattern BEGIN = Pattern.compile("begin(local|for|qty)");

    private static final Pattern PERIOD_AMOUNT = Pattern.compile("(debit|credit)(local|for|qty)");

    private static final Pattern YEAR_AMOUNT = Pattern.compile("year(debit|credit)(local|for|qty)");

    private static final String ACCOUNT = "account.";

    private static final String[] AMOUNTS = {"begin", "debit", "credit", "yeardebit", "yearcredit", "end"};

    private BalanceQueryExecutor() {
    }

    public static BalanceQueryExecutor getInstance() {
        return INSTANCE;
    }

    /** The balance columns as selected, then the amounts not selected; "account.x" with no alias is named "x". */
    public DataSet getBalance(String selectFields, Long[] orgIds, Long bookTypeId, Long accountTableId,
            Long beginPeriodId, Long endPeriodId, QueryParam param) {
        String earlierYears = earlierYearPeriods(beginPeriodId);
        List<String> fields = SqlExpr.split(selectFields);
        List<String> names = fields.stream().map(item -> SqlExpr.alias(item)[1]).collect(Collectors.toList());
        for (String amount : AMOUNTS) {
            for (String type : new String[]{"local", "for", "qty"}) {
                if (!names.contains(amount + type)) {
                    fields.add(amount + type);
                }
            }
        }
        List<String> items = new ArrayList<>();
        for (String item : fields) {
            String[] exprAndName = SqlExpr.alias(item);
            String expr = exprAndName[0];
            String name = exprAndName[1];
            if (BEGIN.matcher(expr).matches()) {
                item = "case when period < " + beginPeriodId + " then end" + expr.substring(5) + " else " + expr
                        + " end " + name;
            } else if (PERIOD_AMOUNT.matcher(expr).matches()) {
                item = "case when period < " + beginPeriodId + " then " + expr + " * 0 else " + expr + " end " + name;
            } else if (YEAR_AMOUNT.matcher(expr).matches() && !earlierYears.isEmpty()) {
                item = "case when period in (" + earlierYears + ") then " + expr + " * 0 else " + expr + " end " + name;
            } else if (expr.equals(name) && name.startsWith(ACCOUNT)) {
                item = expr + " " + name.substring(ACCOUNT.length());
            }
            items.add(item);
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", Arrays.asList(orgIds)));
        filters.add(new QFilter("booktype", "=", bookTypeId));
        filters.add(new QFilter("accounttable", "=", accountTableId));
        filters.add(new QFilter("period", "<=", endPeriodId));
        filters.add(new QFilter("endperiod", ">", endPeriodId));
        filters.addAll(param.getCustomFilter());
        return QueryServiceHelper.queryDataSet(BalanceQueryExecutor.class.getName(), "gl_balance",
                String.join(",", items), filters.toArray(new QFilter[0]), null);
    }

    /** The ids of the periods of the years before the begin period's year, as a list for "in (...)". */
    private static String earlierYearPeriods(Long beginPeriodId) {
        DynamicObjectCollection begin = QueryServiceHelper.query("bd_period", "periodyear",
                new QFilter[] {new QFilter("id", "=", beginPeriodId)});
        if (begin.isEmpty()) {
            return "";
        }
        DynamicObjectCollection earlier = QueryServiceHelper.query("bd_period", "id",
                new QFilter[] {new QFilter("periodyear", "<", begin.get(0).getInt("periodyear"))});
        return earlier.stream().map(p -> String.valueOf(p.getLong("id"))).collect(Collectors.joining(","));
    }
}
