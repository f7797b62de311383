/*
 * Builds the key table of a custom file, one row for each accounting item type used by the
 * organisation's enabled accounts. It excludes customer, supplier, admin org and user sources and
 * keeps only base data and assistant data types. When the plan asks for common assist items and
 * the book defines a merged assist item, that item is added if it is not already listed.
 * getDataSource ignores the incoming rows. It runs the type query and converts the result through
 * toDataSet.
 */
package kd.fi.fea.opservice.export.builder.ext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fea.accsys.AccountBookInfo;
import kd.fi.fea.model.DSField;
import kd.fi.fea.opservice.export.builder.context.StructureSingleExportContext;

/**
 * 自定义文件-键表
 * 
 *
 */
public class CustomFileKeyExportExtHandle extends AbstractExportExtHandle {

    private static final Log logger = LogFactory.getLog(CustomFileKeyExportExtHandle.class);

    
    /**
     * Value-source entity numbers left out of the key table even when accounts use them.
     */
    protected final static Set<String> EXCLUDE_ASS_TYPE = new HashSet<>(Arrays.asList("bd_customer", "bd_supplier", "bos_adminorg", "bos_user"));
    
    @Override
    public DataSet getDataSource(StructureSingleExportContext context, DataSet dataSet, Set<QFilter> originFilters) {
        DynamicObjectCollection usedAsstTypes = queryUsedAsstTypes(context);
        return toDataSet(usedAsstTypes);
    }
    
    /**
     * Narrows the main query to the id column, because getDataSource builds its rows without using
     * that query's data.
     */
    @Override
    public String getSelectPropertis(StructureSingleExportContext context, String selectPropertis) {
        return "id";
    }
    
    protected DynamicObjectCollection queryUsedAsstTypes(StructureSingleExportContext context) {
        //科目中辅助项类型
        List<QFilter> accountFilter = AccountAssQueryUtils.getAccountQueryFilter(context);
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", context.getOrgId());
        accountFilter.add(qFilter);
        accountFilter.add(new QFilter("enable", "=", true));
        DynamicObjectCollection asstactTypeColl = QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem asstactitem", accountFilter.toArray(new QFilter[0]));
        Set<Long> idSet = asstactTypeColl.stream().map(m -> m.getLong("asstactitem")).collect(Collectors.toSet());
        //核算项目过滤,并排除部分基础资料
        QFilter idFilter = new QFilter("id",QCP.in,idSet);
        // Keeps only value types 1 (base data) and 2 (assistant data) whose source is not in the
        // excluded list.
        QFilter typeFilter = new QFilter("valuesource.number",QCP.not_in,EXCLUDE_ASS_TYPE).and(
                new QFilter("valuetype",QCP.in,Arrays.asList("1","2")));//1:基础资料，2：辅助资料，3：自定义类型
        //过滤帐簿中核算辅助资料属性
        DynamicObjectCollection usedAsstTypes = QueryServiceHelper.query("bd_asstacttype",
                "number, name, valuetype, valuesource.number, valuesource.name, assistanttype.id, assistanttype.name",
                new QFilter[]{idFilter,typeFilter});
        //欲导出的辅助资料属性ID
        Set<Long> comAssistFilter = context.getExprotPlanInfo().getComAssistFilter();
        //账簿的合并辅助资料
        AccountBookInfo acctBookInfo = context.getSingleExportContext().getAcctBookInfo();
        DSField comAssist = acctBookInfo.getComAssist();
        //当勾选"公共辅助核算项"时,并且账簿设置了合并辅助资料,则当前账簿导出多数据与单编码,需要包括合并辅助资料
        if(!CollectionUtils.isEmpty(comAssistFilter) && comAssist!=null){
            // 检查合并辅助资料是否包含在查询的usedAsstTypes中
            boolean containsComAssist = false;
            String entityid = "";
            for (DynamicObject usedAsstType : usedAsstTypes) {
                String valuetype = usedAsstType.getString("valuetype");//1:基础资料，2：辅助资料，3：自定义类型
                // A base-data type matches when its value type and source entity number equal the
                // merged item's. Any other type is compared on assistant group id. Value type must
                // match in both cases.
                if("1".equals(valuetype)){
                    entityid = usedAsstType.getString("valuesource.number");
                    if (!valuetype.equals(comAssist.getDataType()) || !entityid.equals(comAssist.getEntityId())) {
                        continue;
                    }
                    containsComAssist = true;
                    break;
                }
                // Group ids are compared as strings, so the merged item's numeric group id is
                // converted with toString.
                entityid = usedAsstType.getString("assistanttype.id");
                if (!valuetype.equals(comAssist.getDataType()) || !entityid.equals(comAssist.getGroupId().toString())) {
                    continue;
                }
                containsComAssist = true;
                break;
            }
            // 如果没有包含,则单独构造对应的合并辅助资料进去
            if(!containsComAssist){
                // Builds a row with the same structure as the query result. It fills the source
                // fields for base data, or the assistant type fields otherwise, so toDataSet can
                // read either kind.
                DynamicObject comAssistDyn = new DynamicObject(usedAsstTypes.getDynamicObjectType());
                comAssistDyn.set("number", comAssist.getFieldNumber());
                comAssistDyn.set("name", comAssist.getFieldName().getLocaleValue());
                comAssistDyn.set("valuetype", comAssist.getDataType());
                if ("1".equals(comAssist.getDataType())) {
                    comAssistDyn.set("valuesource.number", comAssist.getEntityId());
                    comAssistDyn.set("valuesource.name", comAssist.getFieldValue().toString());
                } else {
                    comAssistDyn.set("assistanttype.id", comAssist.getGroupId());
                    comAssistDyn.set("assistanttype.name", comAssist.getFieldValue().toString());
                }
                usedAsstTypes.add(comAssistDyn);
            }
        }
        return usedAsstTypes;
    }
    
    protected DataSet toDataSet(DynamicObjectCollection usedAsstTypes) {
        // Five string columns in a fixed order. The appended values must follow that order:
        // number, name, value type, source name and assistant type name.
        DataSetBuilder builder = Algo.create("fea_customfile_handle").createDataSetBuilder(
                new RowMeta(new String[] {"number","name","valuetype","valuesource.name","assistanttype.name"}, 
                        new DataType[] {DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType}));
        for(DynamicObject usedAsstType : usedAsstTypes){
            // An empty collection builds a data set with columns but no rows.
            builder.append(new Object[]{ usedAsstType.get("number"),
                                         usedAsstType.getString("name"),
                                         usedAsstType.getString("valuetype"),
                                         usedAsstType.getString("valuesource.name"),
                                         usedAsstType.getString("assistanttype.name")});
        }
        return builder.build();
    }
}
