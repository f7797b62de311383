/*
 * Immutable data structure definition: id, number, name, the business entity that is queried, the
 * bill name used as each record element's tag, and the ordered element entries.
 * FileSingleExportContext.getStructure calls equals on id, so id must not be null there.
 * StructureSingleExportContext forwards entity, billName and entries to the export pipeline.
 */
package kd.fi.fea.model;

import java.util.List;

/**
 * 数据结构：编码、名称（结构节点名）、业务实体、记录节点名及其元素
 */
public class DataStructureExportPlanModel {

    private final Long id;

    private final String number;

    private final String name;

    private final String entity;

    private final String billName;

    private final List<DataStructureEntryExportPlanModel> entries;

    public DataStructureExportPlanModel(Long id, String number, String name, String entity, String billName,
                                        List<DataStructureEntryExportPlanModel> entries) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.entity = entity;
        this.billName = billName;
        this.entries = entries;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getEntity() {
        return entity;
    }

    public String getBillName() {
        return billName;
    }

    public List<DataStructureEntryExportPlanModel> getEntries() {
        return entries;
    }
}
