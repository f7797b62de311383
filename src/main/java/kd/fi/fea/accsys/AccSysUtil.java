/*
 * Looks up general-ledger account books and accounting periods through the platform query helpers.
 * getBookFromAccSys finds a book id by org, book type and start period, then passes it to
 * getBookInfo. getBookInfo loads the whole book, resolves its common assist type into a DSField
 * and packs it with the account table and start period into an AccountBookInfo. getPeriodIds turns
 * a begin and end period into the list of period ids between them, ordered by begin date.
 */
package kd.fi.fea.accsys;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fea.model.DSField;

/**
 * 会计账簿及会计期间的查询
 */
public class AccSysUtil {

    /**
     * 核算组织在期间已启用的指定账簿类型的账簿，没有时返回null
     */
    public static AccountBookInfo getBookFromAccSys(Long orgId, Long bookTypeId, Long periodId) {
        // The start period condition compares period ids as numbers, not period dates.
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id", new QFilter[]{
                new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId),
                new QFilter("startperiod", "<=", periodId)});
        return book == null ? null : getBookInfo(book.getLong("id"));
    }

    public static AccountBookInfo getBookInfo(Long bookId) {
        DynamicObject book = BusinessDataServiceHelper.loadSingle(bookId, "gl_accountbook");
        DSField comAssist = null;
        DynamicObject asstType = QueryServiceHelper.queryOne("bd_asstacttype",
                "number, name, valuetype, valuesource.number, valuesource.name, assistanttype.id, assistanttype.name",
                new QFilter[]{new QFilter("id", "=", book.getLong("comassist_id"))});
        if (asstType != null) {
            String valueType = asstType.getString("valuetype");
            comAssist = new DSField(new LocaleString(asstType.getString("name")), asstType.getString("number"), valueType,
                    asstType.getString("1".equals(valueType) ? "valuesource.name" : "assistanttype.name"),
                    asstType.getString("valuesource.number"), asstType.getLong("assistanttype.id"),
                    book.getString("comassistfield"));
        }
        return new AccountBookInfo(book.getLong("accounttable_id"), book.getLong("startperiod_id"), comAssist);
    }

    /**
     * 起止期间之间（含）的期间，按期间先后；samePeriodType 时只取起始期间的期间类型
     */
    public static List<Long> getPeriodIds(Long beginPeriodId, Long endPeriodId, boolean samePeriodType) {
        DynamicObject begin = BusinessDataServiceHelper.loadSingle(beginPeriodId, "bd_period");
        DynamicObject end = BusinessDataServiceHelper.loadSingle(endPeriodId, "bd_period");
        List<QFilter> filters = new ArrayList<>(3);
        // Both bounds compare begindate, so the end period is included, and a begin period dated
        // after the end period gives an empty list.
        filters.add(new QFilter("begindate", ">=", begin.getDate("begindate")));
        filters.add(new QFilter("begindate", "<=", end.getDate("begindate")));
        if (samePeriodType) {
            // Without this condition, periods of every period type whose begindate falls in the
            // range are returned, so one date can yield several ids.
            filters.add(new QFilter("periodtype", "=", begin.getLong("periodtype_id")));
        }
        List<Long> periodIds = new ArrayList<>();
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id", filters.toArray(new QFilter[0]),
                "begindate", -1)) {
            periodIds.add(period.getLong("id"));
        }
        return periodIds;
    }
}
