/*
 * Extends the default export hooks so that each exported administrative-organization row can carry
 * its parent department number. getDataSource left-joins the queried rows to the organization
 * structure table for one view, and parseExpression then swaps in the joined parent.number for any
 * structure entry whose value description names the parent department code.
 */
package kd.fi.fea.opservice.export.builder.ext;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fea.model.DataStructureEntryExportPlanModel;
import kd.fi.fea.model.ElementNodeInfo;
import kd.fi.fea.opservice.export.builder.context.StructureSingleExportContext;

public class AdminorgExportExtHandle extends AbstractExportExtHandle {

    @Override
    public DataSet getDataSource(StructureSingleExportContext context, DataSet dataSet, Set<QFilter> originFilters) {
        // 查询全局目录，找到对应的上级部门并添加到数据集中
        QFilter viewQFilter = new QFilter("view.number", "=", "01");
        QFilter[] qFilters = new QFilter[]{viewQFilter};
        // 查询全局下的部门视图.下级部门
        DataSet adminorgStructureDataSet = QueryServiceHelper.queryDataSet("getDataSource", "bos_adminorg_structure", "id,org,parent.number", qFilters, null);
        //主表左关联全局目录
        JoinDataSet join = dataSet.join(adminorgStructureDataSet, JoinType.LEFT).on("id", "org");
        // The context's select list is kept on the left side so later stages still find their
        // columns, and parent.number is added from the right side.
        JoinDataSet joinDataSet = join.select(context.getSelectPropertis().split(","),new String[]{"parent.number"});

        return joinDataSet.finish();
    }

    @Override
    public Object parseExpression(StructureSingleExportContext context, Row row, DataStructureEntryExportPlanModel structureEntry, ElementNodeInfo elementNodeInfo, Object elementValue) {
        String valuedesc = structureEntry.getValuedesc();
        // The entry is recognized only by its value description containing the localized parent
        // department code label; other entries keep their queried value.
        if (valuedesc.contains(ResManager.loadKDString("上级部门编码", "AdminorgExportExtHandle_0", "fi-fea-business"))) {
            elementValue = row.getString("parent.number");
        }
        return elementValue;
    }
}
