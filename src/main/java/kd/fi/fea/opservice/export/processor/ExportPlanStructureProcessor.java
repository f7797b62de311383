/*
 * Loads each data structure by id from the cached fea_datastructure entity and converts it and its
 * entryentity rows into plan models. The models are grouped by business entity, in the order
 * entities first appear while iterating structIds.
 */
package kd.fi.fea.opservice.export.processor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fea.model.DataStructureEntryExportPlanModel;
import kd.fi.fea.model.DataStructureExportPlanModel;
import kd.fi.fea.model.ElementModel;

/**
 * 数据结构的加载
 */
public class ExportPlanStructureProcessor {

    /**
     * 数据结构及其元素（按元素顺序），按业务实体归集
     */
    public static Map<String, List<DataStructureExportPlanModel>> loadStructure(Set<Long> structIds) {
        Map<String, List<DataStructureExportPlanModel>> structureModelMap = new LinkedHashMap<>();
        for (Long structId : structIds) {
            DynamicObject struct = BusinessDataServiceHelper.loadSingleFromCache(structId, "fea_datastructure");
            List<DataStructureEntryExportPlanModel> entries = new ArrayList<>();
            for (DynamicObject element : struct.getDynamicObjectCollection("entryentity")) {
                Map<String, Object> valueMap = null;
                String sourceType = element.getString("sourcetype");
                // Only elements with a non-empty sourcetype get a value map; the others keep null,
                // which the select-list and element builders treat as having no value.
                if (!StringUtils.isEmpty(sourceType)) {
                    valueMap = new HashMap<>(2);
                    valueMap.put("sourcetype", sourceType);
                    valueMap.put("value", element.getString("value"));
                }
                ElementModel elementModel = new ElementModel(element.getString("nodename"),
                        Boolean.TRUE.equals(element.get("isassistitem")));
                entries.add(new DataStructureEntryExportPlanModel(element.getString("number"), element.getString("valuedesc"),
                        valueMap, elementModel, entries.size() + 1));
            }
            String entity = struct.getString("entity");
            // Structures that share an entity go into one list, e.g. ids 7 and 9 both on entity A
            // give A mapped to [7, 9].
            structureModelMap.computeIfAbsent(entity, key -> new ArrayList<>()).add(new DataStructureExportPlanModel(
                    structId, struct.getString("number"), struct.getString("name"), entity, struct.getString("billname"), entries));
        }
        return structureModelMap;
    }
}
