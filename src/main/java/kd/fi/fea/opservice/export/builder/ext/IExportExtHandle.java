/*
 * Extension hook that AbstractExportProcessor calls in configured order, passing each handle the
 * previous handle's result. queryDataSet chains the select list, the filter set and the data set;
 * buildElements chains each element value and finally the list of record elements. A handle that
 * returns its input unchanged leaves that step as it was.
 */
package kd.fi.fea.opservice.export.builder.ext;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.fi.fea.model.DataStructureEntryExportPlanModel;
import kd.fi.fea.model.ElementNodeInfo;
import kd.fi.fea.opservice.export.builder.context.StructureSingleExportContext;

import org.dom4j.Element;

/**
 * 导出处理扩展：按顺序参与查询字段、过滤条件、数据源、元素取值、记录节点的构建
 */
public interface IExportExtHandle {

    String getSelectPropertis(StructureSingleExportContext context, String selectPropertis);

    Set<QFilter> getFilters(StructureSingleExportContext context, Set<QFilter> entryQFilters);

    DataSet getDataSource(StructureSingleExportContext context, DataSet dataSet, Set<QFilter> originFilters);

    Object parseExpression(StructureSingleExportContext context, Row row, DataStructureEntryExportPlanModel structureEntry,
                           ElementNodeInfo elementNodeInfo, Object elementValue);

    List<Element> buildElement(StructureSingleExportContext context, List<Element> elements, List<ElementNodeInfo> nodeInfos);
}
