/*
 * Per-organization export state shared by every structure written into one file: the task-level
 * context, the organization id and name, the account book info, the extension handles keyed by
 * entity, and the loaded structures keyed by entity. StructureSingleExportContext wraps one of
 * these for each structure. AbstractExportProcessor uses getStructure to resolve a structure id
 * and getHandles to find that structure's entity extensions.
 */
package kd.fi.fea.opservice.export.builder.context;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.fi.fea.accsys.AccountBookInfo;
import kd.fi.fea.model.DataStructureExportPlanModel;
import kd.fi.fea.opservice.export.builder.ext.IExportExtHandle;

/**
 * 单个核算组织的数据文件导出上下文
 */
public class FileSingleExportContext {

    private final ExportContext exportContext;

    private final Long orgId;

    private final String orgName;

    private final AccountBookInfo acctBookInfo;

    private final Map<String, List<IExportExtHandle>> handles;

    private final Map<String, List<DataStructureExportPlanModel>> structureModelMap;

    public FileSingleExportContext(ExportContext exportContext, Long orgId, String orgName, AccountBookInfo acctBookInfo,
                                   Map<String, List<IExportExtHandle>> handles,
                                   Map<String, List<DataStructureExportPlanModel>> structureModelMap) {
        this.exportContext = exportContext;
        this.orgId = orgId;
        this.orgName = orgName;
        this.acctBookInfo = acctBookInfo;
        this.handles = handles;
        this.structureModelMap = structureModelMap;
    }

    public ExportContext getExportContext() {
        return exportContext;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public AccountBookInfo getAcctBookInfo() {
        return acctBookInfo;
    }

    /**
     * 实体配置的导出扩展
     */
    public List<IExportExtHandle> getHandles(String entity) {
        // An entity with no configured extensions gets an immutable empty list, so callers can
        // loop without a null check but must not add to it.
        return handles.getOrDefault(entity, Collections.emptyList());
    }

    /**
     * Searches every entity's list in turn and returns the first structure whose id equals
     * structId, or null when none matches.
     */
    public DataStructureExportPlanModel getStructure(Long structId) {
        for (List<DataStructureExportPlanModel> structures : structureModelMap.values()) {
            for (DataStructureExportPlanModel structure : structures) {
                if (structure.getId().equals(structId)) {
                    return structure;
                }
            }
        }
        return null;
    }
}
