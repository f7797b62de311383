/*
 * Makes one copy of the book data for each fiscal year found in the chosen period range and tags
 * each copy with that year in an exportyear field. All copies are then unioned into one data set.
 */
package kd.fi.fea.opservice.export.builder.ext;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fea.model.ExprotPlanInfo;
import kd.fi.fea.opservice.export.builder.context.StructureSingleExportContext;

/**
 * CSV 格式账簿导出,按所选期间涉及的年度各复制一份数据
 */
public class CSVAccountBookExportExtHandle extends AbstractExportExtHandle {

    @Override
    public DataSet getDataSource(StructureSingleExportContext context,
                                 DataSet dataSet, Set<QFilter> originFilters) {
        // 加一个年字段，按年导出
        ExprotPlanInfo exprotPlanInfo = context.getSingleExportContext().getExportContext().getExprotPlanInfo();
        Long beginPeriodId = exprotPlanInfo.getBeginperiodId();
        Long endPeriodId = exprotPlanInfo.getEndperiodId();
        Set<String> years = new HashSet<>();
        // Reads every period whose id lies between the begin and end ids. The set keeps each year
        // once, however many periods it has.
        try (DataSet ds = QueryServiceHelper.queryDataSet("GLAccountBookExportExtHandle", "bd_period", "periodyear",
                new QFilter[] {new QFilter("id", ">=", beginPeriodId), new QFilter("id", "<=", endPeriodId) }, null)) {
            while (ds.hasNext()) {
                years.add(ds.next().getString("periodyear"));
            }
        }
        // If no period matches, the loop never runs and null is returned.
        DataSet newDs = null;
        // Periods spanning two years give two copies, so each row appears twice, once under each
        // year.
        for (String year : years) {
            if (newDs == null) {
                newDs = dataSet.copy().addField(year, "exportyear");
            } else {
                newDs = newDs.union(dataSet.copy().addField(year, "exportyear"));
            }
        }
        return newDs;
    }


}
