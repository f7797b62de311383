/*
 * Adds filters that restrict the entry query to the account table of the organisation's book and
 * to the account versions valid at the export end period. It then repeats the queried rows once
 * for each period year in the export range. getFilters supplies the filters before getDataSource
 * receives the rows. The begin and end periods are read from the export plan in the nested export
 * context.
 */
package kd.fi.fea.opservice.export.builder.ext;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fea.accsys.AccSysUtil;
import kd.fi.fea.accsys.AccountBookInfo;
import kd.fi.fea.model.ExprotPlanInfo;
import kd.fi.fea.opservice.export.builder.context.StructureSingleExportContext;

/**
 * 核算项目值 扩展类
 *
 *
 */
public class CSVAccountExportExtHandle extends AbstractExportExtHandle {

    /**
     * Adds to the set it is given and returns that same set, so the caller's set gains the filters
     * too.
     */
    public Set<QFilter> getFilters(StructureSingleExportContext context, Set<QFilter> entryQfilters) {
        ExprotPlanInfo exprotPlanInfo = context.getExprotPlanInfo();
        // 根据导出起始期间先查询账簿的科目表
        Long beginPeriodId = context.getSingleExportContext().getExportContext().getExprotPlanInfo().getBeginperiodId();
        AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys(context.getOrgId(), exprotPlanInfo.getBookTypeId(), beginPeriodId);
        // If no book matches the organisation, book type and begin period, the export stops with a
        // localized error naming the organisation and the book type.
        if(accountBook == null){
            throw new KDBizException(String.format(ResManager.loadKDString("核算组织:%1$s，不存在账簿类型为%2$s的会计账簿。", "AccountTableExportExtHandle_2", "fi-fea-business"), context.getOrgName(), exprotPlanInfo.getBookTypeName()));
        }
        entryQfilters.add(new QFilter("accounttable", QCP.equals,accountBook.getAccountTableId()));
        // 根据科目期间
        Long endPeriodId = context.getSingleExportContext().getExportContext().getExprotPlanInfo().getEndperiodId();
        // 分录过滤条件添加科目版本过滤
        Set<QFilter> accountAssVersionFilter = AccountAssQueryUtils.getAccountAssVersionFilter(endPeriodId);
        entryQfilters.addAll(accountAssVersionFilter);
        return entryQfilters;
    }

    public DataSet getDataSource(StructureSingleExportContext context, DataSet dataSet, Set<QFilter> originFilters) {
        ExprotPlanInfo exprotPlanInfo = context.getSingleExportContext().getExportContext().getExprotPlanInfo();
        //导出期间
        Long beginPeriodId = exprotPlanInfo.getBeginperiodId();
        Long endPeriodId = exprotPlanInfo.getEndperiodId();
        Set<String> years = new HashSet<>();
        // Collects the distinct period years of all bd_period rows whose id lies between the begin
        // and end period ids. Try-with-resources closes the query result.
        try (DataSet ds = QueryServiceHelper.queryDataSet("GLAccountBookExportExtHandle",
                "bd_period", "periodyear", new QFilter[]{new QFilter("id", QCP.large_equals, beginPeriodId), new QFilter("id", QCP.less_equals, endPeriodId)}, null)) {
            while(ds.hasNext()){
                years.add(ds.next().getString("periodyear"));
            }
        }
        DataSet newDs = null;
        // Each year adds a copy of the input rows with a constant exportyear column, joined by
        // union. A range covering two years doubles every row. Set order decides the order of the
        // year blocks.
        for(String year : years){
            if(newDs == null){
                newDs = dataSet.copy().addField(year,"exportyear");
            }else{
                newDs = newDs.union(dataSet.copy().addField(year,"exportyear"));
            }
        }
        // Null when no period id falls in the range.
        return newDs;
    }
}
