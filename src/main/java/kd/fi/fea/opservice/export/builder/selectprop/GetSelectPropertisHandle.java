/*
 * Builds the comma-separated select list for a structure's entity, always starting with id,
 * followed by the property path of each formula element that names an entity property. While doing
 * so it records in the structure context, for each such formula, the formula-to-path mapping and a
 * single-variable FormulaValueMode. buildElements later uses these to read the right column.
 * Formulas that match no property are left out of the list.
 */
package kd.fi.fea.opservice.export.builder.selectprop;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.fea.model.DataStructureEntryExportPlanModel;
import kd.fi.fea.opservice.export.builder.context.StructureSingleExportContext;
import kd.fi.fea.opservice.export.formula.FormulaValueMode;
import kd.fi.fea.opservice.export.formula.SourceBillFieldMode;

/**
 * 按元素公式取查询字段：公式为业务实体（或其分录）的属性路径时，记为取来源单据字段并查询；其它公式为导出扩展补充的列
 */
public class GetSelectPropertisHandle {

    private final StructureSingleExportContext context;

    public GetSelectPropertisHandle(StructureSingleExportContext context) {
        this.context = context;
    }

    public String getSelectPropertis() {
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(context.getEntityName());
        // The LinkedHashSet keeps id first and drops repeated paths, keeping the order in which
        // they were first seen.
        Set<String> selectPropertis = new LinkedHashSet<>();
        selectPropertis.add("id");
        for (DataStructureEntryExportPlanModel entry : context.getTreeEntryEntity()) {
            Map<String, Object> valueMap = entry.getValueMap();
            // Only sourcetype "2" (formula) elements add columns; fixed values and elements
            // without a value map are skipped.
            if (valueMap == null || !"2".equals(valueMap.get("sourcetype"))) {
                continue;
            }
            String formula = (String) valueMap.get("value");
            String fullPropName = getFullPropName(entityType, formula);
            if (fullPropName != null) {
                context.getFormulaAndValueModeMap().put(formula,
                        new FormulaValueMode(Collections.singletonList(new SourceBillFieldMode(formula, fullPropName))));
                context.getExpPropNameMap().put(formula, fullPropName);
                selectPropertis.add(fullPropName);
            }
        }
        return String.join(",", selectPropertis);
    }

    /**
     * 公式在业务实体上的属性全路径：表头属性原样，分录属性加分录名；不是属性时为null
     */
    private static String getFullPropName(DynamicObjectType entityType, String formula) {
        // Only the first segment before a dot is looked up, e.g. "material.number" tests
        // "material". For entry properties, the first entry in property order that has the
        // property wins, giving "e.material.number".
        String property = formula.split("\\.")[0];
        if (entityType.getProperties().contains(property)) {
            return formula;
        }
        for (String entry : entityType.getProperties()) {
            DynamicObjectType entryType = entityType.getEntryType(entry);
            if (entryType != null && entryType.getProperties().contains(property)) {
                return entry + "." + formula;
            }
        }
        return null;
    }
}
