/*
 * Immutable description of one element of a data structure, built for each entry row by
 * ExportPlanStructureProcessor.loadStructure. valueMap is null when the element has no source
 * type; otherwise it holds the "sourcetype" and "value" keys that GetSelectPropertisHandle and
 * buildElements read. The map reference is stored as given, and seq is the element's 1-based
 * position in load order.
 */
package kd.fi.fea.model;

import java.util.Map;

/**
 * 数据结构的元素：编码、节点、取值说明、取值（sourcetype 1 固定值 / 2 公式，value）、序号（从1开始）
 */
public class DataStructureEntryExportPlanModel {

    private final String structName;

    private final String valuedesc;

    private final Map<String, Object> valueMap;

    private final ElementModel element;

    private final int seq;

    public DataStructureEntryExportPlanModel(String structName, String valuedesc, Map<String, Object> valueMap,
                                             ElementModel element, int seq) {
        this.structName = structName;
        this.valuedesc = valuedesc;
        this.valueMap = valueMap;
        this.element = element;
        this.seq = seq;
    }

    public String getStructName() {
        return structName;
    }

    public String getValuedesc() {
        return valuedesc;
    }

    public Map<String, Object> getValueMap() {
        return valueMap;
    }

    public ElementModel getElement() {
        return element;
    }

    public int getSeq() {
        return seq;
    }
}
