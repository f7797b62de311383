/*
 * Wraps the task-level ExprotPlanInfo, so that the per-organization and per-structure contexts
 * reach the export settings through one shared reference.
 */
package kd.fi.fea.opservice.export.builder.context;

import kd.fi.fea.model.ExprotPlanInfo;

/**
 * 导出上下文：导出任务的导出设置
 */
public class ExportContext {

    private final ExprotPlanInfo exprotPlanInfo;

    public ExportContext(ExprotPlanInfo exprotPlanInfo) {
        this.exprotPlanInfo = exprotPlanInfo;
    }

    public ExprotPlanInfo getExprotPlanInfo() {
        return exprotPlanInfo;
    }
}
