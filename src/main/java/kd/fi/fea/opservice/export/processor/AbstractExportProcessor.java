/*
 * Template for writing one organization's data file. For each structure id it builds a
 * per-structure context, looks up the entity's extension handles, queries the entity with filters
 * taken from the task settings, and turns each row into an element named by the bill name. It then
 * hands every structure's elements to the subclass's writeStructures. getCachedDataSet and
 * writeFile let a caller export one structure page by page instead of going through
 * generateFileOp.
 */
package kd.fi.fea.opservice.export.processor;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fea.model.DataStructureEntryExportPlanModel;
import kd.fi.fea.model.ElementNodeInfo;
import kd.fi.fea.model.ExprotPlanInfo;
import kd.fi.fea.opservice.export.builder.context.FileSingleExportContext;
import kd.fi.fea.opservice.export.builder.context.StructureSingleExportContext;
import kd.fi.fea.opservice.export.builder.ext.IExportExtHandle;
import kd.fi.fea.opservice.export.builder.selectprop.GetSelectPropertisHandle;
import kd.fi.fea.opservice.export.task.SingleTaskContext;
import kd.fi.fea.opservice.export.writer.IExportWrite;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 导出处理器：按数据结构查询数据、经导出扩展处理后生成记录节点，由子类写出文件
 */
public abstract class AbstractExportProcessor {

    protected final String filePath;

    protected AbstractExportProcessor(String filePath) {
        this.filePath = filePath;
    }

    /**
     * 文件扩展名（含点）
     */
    public abstract String getFileExtName();

    /**
     * 将各数据结构的记录写入文件
     */
    protected abstract void writeStructures(String fileFullPath, List<IExportWrite> writes, List<List<Element>> records);

    /**
     * 生成核算组织的数据文件，包含各数据结构，返回文件全路径
     */
    public String generateFileOp(SingleTaskContext taskContext, FileSingleExportContext ctx, Set<Long> structIds) {
        // The path is filePath, then taskId_fileName, then the subclass extension, e.g.
        // dir/12_out.csv. The file is written once after all structures are built, so every
        // structure's elements stay in memory until then.
        String fileFullPath = filePath + File.separator + taskContext.getTaskId() + "_" + taskContext.getFileName() + getFileExtName();
        List<IExportWrite> writes = new ArrayList<>(structIds.size());
        List<List<Element>> records = new ArrayList<>(structIds.size());
        // writes and records grow together, so index i in both lists refers to the same structure,
        // which writeStructures relies on.
        for (Long structId : structIds) {
            IExportWrite write = getFileWrite(taskContext, ctx, structId);
            List<IExportExtHandle> handles = getWriteHandleList(write);
            writes.add(write);
            records.add(buildElements(write, queryDataSet(write, handles), handles));
        }
        writeStructures(fileFullPath, writes, records);
        return fileFullPath;
    }

    /**
     * The returned IExportWrite is a lambda that only hands back the new context. A structId that
     * matches no loaded structure leaves that context holding null.
     */
    public IExportWrite getFileWrite(SingleTaskContext taskContext, FileSingleExportContext ctx, Long structId) {
        StructureSingleExportContext context = new StructureSingleExportContext(ctx, ctx.getStructure(structId));
        return () -> context;
    }

    public List<IExportExtHandle> getWriteHandleList(IExportWrite write) {
        StructureSingleExportContext context = write.getContext();
        return context.getSingleExportContext().getHandles(context.getEntityName());
    }

    /**
     * 查询数据结构的数据（经导出扩展处理）并缓存，供分页导出
     */
    public CachedDataSet getCachedDataSet(IExportWrite write, List<IExportExtHandle> handles) {
        return queryDataSet(write, handles).cache(new CacheHint());
    }

    /**
     * 将数据集（一页）的记录写入文件
     */
    public void writeFile(SingleTaskContext taskContext, String filePath, IExportWrite write, DataSet dataSet,
                          List<IExportExtHandle> handles) {
        // The filePath parameter shadows the field, so the target is whatever path the caller
        // passes; each call hands exactly one structure to writeStructures.
        List<List<Element>> records = new ArrayList<>(1);
        records.add(buildElements(write, dataSet, handles));
        writeStructures(filePath, Arrays.asList(write), records);
    }

    /**
     * 查询字段、过滤条件（结构范围：任务的核算组织、账簿类型、期间），查询后经导出扩展取数据源
     */
    protected DataSet queryDataSet(IExportWrite write, List<IExportExtHandle> handles) {
        StructureSingleExportContext context = write.getContext();
        // Each handle receives the string the previous one returned, so later handles see the
        // changes earlier ones made.
        String selectPropertis = new GetSelectPropertisHandle(context).getSelectPropertis();
        for (IExportExtHandle handle : handles) {
            selectPropertis = handle.getSelectPropertis(context, selectPropertis);
        }
        // The final list is stored on the context so that later steps holding this context can
        // read it.
        context.setSelectPropertis(selectPropertis);
        Collection<?> properties = EntityMetadataCache.getDataEntityType(context.getEntityName()).getProperties();
        ExprotPlanInfo exprotPlanInfo = context.getExprotPlanInfo();
        Set<QFilter> filters = new HashSet<>();
        // Filters are added only for properties the entity defines, so an entity without org,
        // booktype or period is queried without that restriction.
        if (properties.contains("org")) {
            filters.add(new QFilter("org", "=", context.getOrgId()));
        }
        if (properties.contains("booktype")) {
            filters.add(new QFilter("booktype", "=", exprotPlanInfo.getBookTypeId()));
        }
        if (properties.contains("period")) {
            filters.add(new QFilter("period", ">=", exprotPlanInfo.getBeginperiodId()));
            filters.add(new QFilter("period", "<=", exprotPlanInfo.getEndperiodId()));
        }
        for (IExportExtHandle handle : handles) {
            filters = handle.getFilters(context, filters);
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), context.getEntityName(), selectPropertis,
                filters.toArray(new QFilter[0]), null);
        for (IExportExtHandle handle : handles) {
            dataSet = handle.getDataSource(context, dataSet, filters);
        }
        return dataSet;
    }

    /**
     * 每行数据按元素取值（固定值或公式的列）并经导出扩展解析，生成记录节点
     */
    protected List<Element> buildElements(IExportWrite write, DataSet dataSet, List<IExportExtHandle> handles) {
        StructureSingleExportContext context = write.getContext();
        List<ElementNodeInfo> nodeInfos = new ArrayList<>();
        // A null data set yields no records, but extensions still receive empty lists in
        // buildElement.
        if (dataSet != null) {
            List<String> fields = Arrays.asList(dataSet.getRowMeta().getFieldNames());
            Map<String, String> expPropNameMap = context.getExpPropNameMap();
            for (Row row : dataSet) {
                ElementNodeInfo nodeInfo = new ElementNodeInfo();
                for (DataStructureEntryExportPlanModel entry : context.getTreeEntryEntity()) {
                    Object value = null;
                    Map<String, Object> valueMap = entry.getValueMap();
                    if (valueMap != null) {
                        String text = (String) valueMap.get("value");
                        // sourcetype "1" uses the stored text as a fixed value. Any other type
                        // reads the column that expPropNameMap maps the text to, e.g.
                        // "material.number" reads "e.material.number", or the column named by the
                        // text itself when it is unmapped. A column missing from the result gives
                        // null.
                        if ("1".equals(valueMap.get("sourcetype"))) {
                            value = text;
                        } else {
                            String column = expPropNameMap.getOrDefault(text, text);
                            value = fields.contains(column) ? row.get(column) : null;
                        }
                    }
                    // Each handle gets the previous handle's value together with the row and this
                    // record's ElementNodeInfo, so it can also store dimension data there for
                    // buildElement.
                    for (IExportExtHandle handle : handles) {
                        value = handle.parseExpression(context, row, entry, nodeInfo, value);
                    }
                    // Two elements with the same node name leave a single node holding the later
                    // value, at the first one's position.
                    nodeInfo.getAllNodes().put(entry.getElement().getNodeName(), toText(value));
                }
                nodeInfos.add(nodeInfo);
            }
        }
        List<Element> elements = new ArrayList<>(nodeInfos.size());
        for (ElementNodeInfo nodeInfo : nodeInfos) {
            // nodeInfos and elements share index order until a handle replaces the list.
            Element element = DocumentHelper.createElement(context.getBillName());
            nodeInfo.getAllNodes().forEach((name, text) -> element.addElement(name).setText(text));
            elements.add(element);
        }
        for (IExportExtHandle handle : handles) {
            elements = handle.buildElement(context, elements, nodeInfos);
        }
        return elements;
    }

    /**
     * BigDecimal avoids exponent notation, e.g. 1E+3 becomes 1000. Dates keep only the day as
     * yyyy-MM-dd in the JVM default time zone.
     */
    private static String toText(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        } else if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value.toString();
    }
}
