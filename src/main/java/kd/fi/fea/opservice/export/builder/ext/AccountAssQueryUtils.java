/*
 * Builds the query filters used to choose which account-table rows and account versions are read
 * for an export. Version filters are built from the end date of a period loaded from the cache.
 * The account filter first finds the book for the organization, book type and begin period. It
 * then adds the account-table filter and the version filters for the plan's end period.
 */
package kd.fi.fea.opservice.export.builder.ext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fea.accsys.AccSysUtil;
import kd.fi.fea.accsys.AccountBookInfo;
import kd.fi.fea.model.ExprotPlanInfo;
import kd.fi.fea.opservice.export.builder.context.StructureSingleExportContext;

public class AccountAssQueryUtils {

    /**
     * 会计科目版本的过滤条件
     */
    public static Set<QFilter> getAccountAssVersionFilter(Long endPeriodId) {
        // 会计科目的版本需要按照结束期间的结束日期，取结束日期所属期间的科目版本
        Date endDate = null;
        // Formatting to a day string and parsing it back drops the time of day. An end date late
        // in the day becomes that day at midnight.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter("id", "=", endPeriodId).toArray());
            Date date = curPeriodDyn.getDate("enddate");
            String dateStr = simpleDateFormat.format(date);
            endDate = simpleDateFormat.parse(dateStr);
        } catch (ParseException e) {
        }
        Set<QFilter> filters = new HashSet<>(2);
        // Matches the version whose range holds the date: it starts on or before the date and ends
        // after it.
        QFilter startFilter = new QFilter("startdate", "<=", endDate);
        QFilter endFilter = new QFilter("enddate", ">", endDate);
        filters.add(startFilter);
        filters.add(endFilter);
        return filters;
    }

    public static List<QFilter> getAccountQueryFilter(StructureSingleExportContext context) {
        List<QFilter> entryQFilters = new ArrayList<>(3);
        ExprotPlanInfo exprotPlanInfo = context.getExprotPlanInfo();
        // 期初核算组织 + 账簿类型 + 期初期间,查询符合条件的账簿, 再查询科目
        Long beginPeriodId = context.getSingleExportContext().getExportContext().getExprotPlanInfo().getBeginperiodId();
        AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys(context.getOrgId(), exprotPlanInfo.getBookTypeId(), beginPeriodId);
        // Stops the export with a localized message naming the organization and the book type when
        // no such book exists.
        if (accountBook == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("核算组织:%1$s，不存在账簿类型为%2$s的会计账簿。", "AccountAssQueryUtils_2", "fi-fea-business"),
                    context.getOrgName(), exprotPlanInfo.getBookTypeName()));
        }
        entryQFilters.add(new QFilter("accounttable", "=", accountBook.getAccountTableId()));
        // 过滤版本,以结束期间作为参考期间
        Long endPeriodId = context.getSingleExportContext().getExportContext().getExprotPlanInfo().getEndperiodId();
        Set<QFilter> accountAssVersionFilter = AccountAssQueryUtils.getAccountAssVersionFilter(endPeriodId);
        entryQFilters.addAll(accountAssVersionFilter);
        return entryQFilters;
    }
}
