/*
 * Loads an export plan record by id and turns it into a PlanInfo. The plan's structure entries are
 * grouped by standard entry, and the file type is read from the plan's group.
 */
package kd.fi.fea.opservice.export.processor;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fea.enums.standard.FileTypeEnum;
import kd.fi.fea.model.PlanInfo;

/**
 * 导出方案的加载
 */
public class ExprotPlanProcessor {

    /**
     * 方案中各标准分录的数据结构（按方案中的顺序）及标准的文件类型
     */
    public static PlanInfo loadExprotPlan(Long planId) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "fea_plan");
        // Maps each standard entry id to its structure ids. The LinkedHashSet keeps the order the
        // entries have in the plan and drops a structure listed twice under the same standard.
        Map<Long, Set<Long>> structureEntryMap = new HashMap<>();
        for (DynamicObject entry : plan.getDynamicObjectCollection("structentry")) {
            structureEntryMap.computeIfAbsent(entry.getLong("standardentry"), key -> new LinkedHashSet<>())
                    .add(entry.getLong("struct_id"));
        }
        String fileType = plan.getDynamicObject("group").getString("filetype");
        return new PlanInfo(FileTypeEnum.getByValue(fileType), structureEntryMap);
    }
}
