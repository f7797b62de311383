/*
 * Builds the export data source for the custom-value structure and reads its fields back by
 * position. getDataSource turns each accounting-item type returned by queryUsedAsstTypes into rows
 * of type number, item number and item name, and unions those rows into one DataSet.
 * parseExpression later maps three fixed element codes to columns 0, 1 and 2 of those rows. The
 * column order in every select string must therefore match those positions.
 */
package kd.fi.fea.opservice.export.builder.ext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fea.model.DataStructureEntryExportPlanModel;
import kd.fi.fea.model.DataStructureExportPlanModel;
import kd.fi.fea.model.ElementNodeInfo;
import kd.fi.fea.opservice.export.builder.context.StructureSingleExportContext;

/**
 * 自定义文件
 * 
 *
 */
public class CustomFileExportExtHandle extends CustomFileKeyExportExtHandle {

    private static final Log logger = LogFactory.getLog(CustomFileExportExtHandle.class);

    /**
     * These three element codes read columns 0, 1 and 2 of the rows built by getDataSource, which
     * are typenumber, number and name.
     */
    private static final String ELEMENT_011101 = "011101";
    private static final String ELEMENT_011201 = "011201";
    private static final String ELEMENT_011202 = "011202";
    
    @Override
    public DataSet getDataSource(StructureSingleExportContext context, DataSet dataSet, Set<QFilter> originFilters) {
        DataStructureExportPlanModel structure = context.getStructure();
        String entity = structure.getEntity();
        // Only the fea_custom_value entity is rebuilt here; any other structure gets the incoming
        // dataSet back unchanged.
        if(!"fea_custom_value".equals(entity)){
            return dataSet;
        }
        
        DynamicObjectCollection usedAsstTypes = queryUsedAsstTypes(context);
        
        // Stays null until a type produces a query, so if every type has value type 3 or is
        // skipped, the method returns null rather than the incoming dataSet.
        DataSet resDataSet = null;
        for(DynamicObject row : usedAsstTypes){
            String number = row.getString("number");//核算项目编码
            String valueType = row.getString("valuetype");
            if("1".equals(valueType)){
                String entityName = row.getString("valuesource.number");
                
                // EXCLUDE_ASS_TYPE is inherited from the parent class; base data entities listed
                // there contribute no rows.
                if(EXCLUDE_ASS_TYPE.contains(entityName)){
                    continue;
                }
                BasedataEntityType dataEntityType = (BasedataEntityType)MetadataServiceHelper.getDataEntityType(entityName);
                String tableName = dataEntityType.getAlias();
                if(StringUtils.isEmpty(tableName)){
                    logger.warn("the table of entity {} is not exists !",entityName);
                    continue;
                }
                String numberProperty = dataEntityType.getNumberProperty();
                String nameProperty = dataEntityType.getNameProperty();
                // The type is skipped only when both the number and the name property are empty.
                if(StringUtils.isEmpty(numberProperty) && StringUtils.isEmpty(nameProperty)){
                    logger.warn("the number and name of entity {} is null !",entityName);
                    continue;
                }
                
                List<QFilter> filterList = new ArrayList<>(2);
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, context.getOrgId());
                filterList.add(baseDataFilter);
                // The type number is selected as a literal typenumber column, so rows stay
                // distinguishable by type after the union. For example, type 0001 yields rows of
                // ('0001', item number, item name), ordered by the entity's number property.
                DataSet baseObjectDataSet = QueryServiceHelper.queryDataSet(number,
                        entityName,
                        "'"+number+"' typenumber, "+numberProperty + " number,"+nameProperty+" name",
                        filterList.toArray(new QFilter[0]),
                        numberProperty);
                
                if(resDataSet == null){
                    resDataSet = baseObjectDataSet;
                }else{
                    // union needs matching columns, and each branch selects typenumber, number and
                    // name in that order.
                    resDataSet = resDataSet.union(baseObjectDataSet);
                }
            }else if("2".equals(valueType)){
                // Value type 2 reads assistant data details whose group equals this type's
                // assistanttype id, limited by the base data filter for the context's org.
                long valueSourcePk = row.getLong("assistanttype.id");
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bos_assistantdata_detail", context.getOrgId());
                QFilter[] typeFilter = new QFilter[]{baseDataFilter, new QFilter("group", QCP.equals, valueSourcePk)};
                DataSet baseObjectDataSet = QueryServiceHelper.queryDataSet("",
                        "bos_assistantdata_detail",
                        "'"+number+"' typenumber,number, name",
                        typeFilter,
                        "number");
                if(resDataSet == null){
                    resDataSet = baseObjectDataSet;
                }else{
                    resDataSet = resDataSet.union(baseObjectDataSet);
                }
                
            }else if("3".equals(valueType)){
                // 自定义类型不处理
            }
            
        }
        return resDataSet;
    }
    
    /**
     * 该方法用于取出不同字段的值
     * @return 该元素取出的结果
     */
    public Object parseExpression(StructureSingleExportContext context, Row row, DataStructureEntryExportPlanModel structureEntry, ElementNodeInfo nodeInfo, Object elementValue){
        // The positional reads below rely on the three-column layout produced by getDataSource.
        String structName = structureEntry.getStructName();
        if(ELEMENT_011101.equals(structName)) {
            return row.getString(0);
        }else if(ELEMENT_011201.equals(structName)) {
            return row.getString(1);
        }else if(ELEMENT_011202.equals(structName)) {
            return row.getString(2);
        }
        // Any other struct name falls through to the parent class's handling.
        return super.parseExpression(context, row, structureEntry, nodeInfo, elementValue);
    }
    
}
