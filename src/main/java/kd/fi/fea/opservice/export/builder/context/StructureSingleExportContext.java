/*
 * Per-structure export state layered over a FileSingleExportContext. It forwards the organization,
 * the export settings, the entity, the bill name and the element entries, and it holds mutable
 * state filled during the query step. GetSelectPropertisHandle fills expPropNameMap and
 * formulaAndValueModeMap, and queryDataSet stores the final select list. buildElements then reads
 * expPropNameMap to find each formula's column, so the query step must run before elements are
 * built from the same context.
 */
package kd.fi.fea.opservice.export.builder.context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.fea.model.DataStructureEntryExportPlanModel;
import kd.fi.fea.model.DataStructureExportPlanModel;
import kd.fi.fea.model.ExprotPlanInfo;
import kd.fi.fea.opservice.export.formula.IGetValueMode;

/**
 * 单个数据结构的导出上下文
 */
public class StructureSingleExportContext {

    private final FileSingleExportContext singleExportContext;

    private final DataStructureExportPlanModel structure;

    /**
     * The comma-separated select list after every extension has adjusted it; null until
     * queryDataSet sets it.
     */
    private String selectPropertis;

    /**
     * 公式与取值列的对应
     */
    private final Map<String, String> expPropNameMap = new HashMap<>();

    /**
     * Maps a formula's text to its value mode; it holds one single-variable mode for each formula
     * that names an entity property.
     */
    private final Map<String, IGetValueMode> formulaAndValueModeMap = new HashMap<>();

    public StructureSingleExportContext(FileSingleExportContext singleExportContext, DataStructureExportPlanModel structure) {
        this.singleExportContext = singleExportContext;
        this.structure = structure;
    }

    public FileSingleExportContext getSingleExportContext() {
        return singleExportContext;
    }

    public DataStructureExportPlanModel getStructure() {
        return structure;
    }

    public String getSelectPropertis() {
        return selectPropertis;
    }

    public void setSelectPropertis(String selectPropertis) {
        this.selectPropertis = selectPropertis;
    }

    public ExprotPlanInfo getExprotPlanInfo() {
        return singleExportContext.getExportContext().getExprotPlanInfo();
    }

    public Long getOrgId() {
        return singleExportContext.getOrgId();
    }

    public String getOrgName() {
        return singleExportContext.getOrgName();
    }

    public String getEntityName() {
        return structure.getEntity();
    }

    public String getBillName() {
        return structure.getBillName();
    }

    public List<DataStructureEntryExportPlanModel> getTreeEntryEntity() {
        return structure.getEntries();
    }

    public Map<String, String> getExpPropNameMap() {
        return expPropNameMap;
    }

    public Map<String, IGetValueMode> getFormulaAndValueModeMap() {
        return formulaAndValueModeMap;
    }
}
