/*
 * Default pass-through implementation of every IExportExtHandle hook used in a single structure
 * export. Each method returns its incoming argument unchanged, so a subclass overrides only the
 * stages it needs (select list, filters, data set, per-value parsing, built elements) and inherits
 * no-op behavior for the rest.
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
 * 导出处理扩展抽象类,实现类通过继承此抽象类进行重写,抽象类默认返回传入的值
 */
public abstract class AbstractExportExtHandle implements IExportExtHandle {

    @Override
    public String getSelectPropertis(StructureSingleExportContext context, String selectPropertis) {
        return selectPropertis;
    }

    @Override
    public Set<QFilter> getFilters(StructureSingleExportContext context, Set<QFilter> entryQFilters) {
        return entryQFilters;
    }

    /**
     * Returning the same data set keeps the queried rows as the export source; subclasses may
     * replace it entirely.
     */
    @Override
    public DataSet getDataSource(StructureSingleExportContext context, DataSet dataSet, Set<QFilter> originFilters) {
        return dataSet;
    }

    /**
     * Called for each element value of a row; returning elementValue exports the value as queried.
     */
    @Override
    public Object parseExpression(StructureSingleExportContext context, Row row, DataStructureEntryExportPlanModel structureEntry, ElementNodeInfo elementNodeInfo, Object elementValue) {
        return elementValue;
    }

    @Override
    public List<Element> buildElement(StructureSingleExportContext context, List<Element> elements, List<ElementNodeInfo> nodeInfos) {
        return elements;
    }
}
