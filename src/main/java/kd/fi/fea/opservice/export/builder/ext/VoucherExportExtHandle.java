/*
 * Customises a structured export of voucher bills so that each voucher entry becomes one XML
 * element with its assist dimensions spread into numbered nodes. getSelectPropertis must run
 * first, because it calls compiler, which resets all per-run state and loads each account's
 * ordered assist dimension types. getFilters adds a filter on the common assist field, and
 * getDataSource sorts the rows and may rewrite account numbers and entry numbers. For each row,
 * parseExpression records assist group ids, account ids and common assist values. buildElement
 * then resolves these ids to numbers in batch, clears the collected sets and builds the elements.
 */
package kd.fi.fea.opservice.export.builder.ext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.fea.accsys.AccountBookInfo;
import kd.fi.fea.model.DSField;
import kd.fi.fea.model.DataStructureEntryExportPlanModel;
import kd.fi.fea.model.ElementNodeInfo;
import kd.fi.fea.model.ExprotPlanInfo;
import kd.fi.fea.opservice.export.builder.context.StructureSingleExportContext;
import kd.fi.fea.opservice.export.formula.IGetValueMode;
import kd.fi.fea.opservice.export.formula.IVariableMode;
import kd.fi.fea.opservice.export.formula.SourceBillFieldMode;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class VoucherExportExtHandle extends AbstractExportExtHandle{

    private static final Log log = LogFactory.getLog(VoucherExportExtHandle.class);
    /**
     * 核算项目类别最大容量
     */
    private static final int FLEXFIELD_CAPACITY = 32;
    /**
     * 核算维度最大容量
     */
    private static final int ASSGRP_CAPACITY = 1024;
    /**
     * 核算维度节点最大值
     */
    private static final int ASSGRP_NODE_COUNT = 30;

    /**
     * Distinct non-zero assist group ids gathered by parseExpression since the last buildElement;
     * buildElement resolves them to dimension values and then clears the set.
     */
    protected Set<Long> curAssgrpIds;
    /**
     * 存储单据字段与名称对应关系
     */
    private Map<String, String> propAndFieldMap;
    /**
     * Formula to full property name; when an entry is present it is written into expPropNameMap
     * instead of the select field. It is empty here and filled by initExtraPropAndAliasMap in
     * subclasses.
     */
    private Map<String, String> propAndAliasMap;
    /**
     * Formulas in this set contribute neither a select field nor an expPropNameMap entry.
     */
    private Set<String> removeFields;
    /**
     * Maps the key from ElementNodeInfo.getTypeAndIdKey(flexfield, id) to that item's number;
     * buildElement creates a new map whenever assist group ids were collected.
     */
    private Map<String, String> typeIdAndNumMap;
    // 科目与核算项目维度的对应关系，value作为一个有序的map，key-flexfield, val-index
    private Map<Long, Map<String, Integer>> accountAndFlexSeqMap;

    /**
     * Kept by compiler so that addAssgrpElement can read the structure's tree entries by node
     * index.
     */
    private StructureSingleExportContext context;

    /**
     * Non-null only when the book has a common assist and the plan's common assist filter is
     * non-empty; it gates the extra select field, the filter, the per-row capture and the number
     * lookup.
     */
    protected String comAssistField = null;
    /**
     * Raw common assist values read from rows in parseExpression; buildElement turns them into the
     * id-to-number map below and then empties this set.
     */
    protected Set<Long> comAssistValSet = new HashSet<>( 1024 );
    protected Map<Long, String> comAssistValMap = new HashMap<>( 1024 );
    private final static boolean isLogInfo = true;

    /**
     * The common assist is read on the entries entry, so its key is prefixed; subclasses can
     * change the prefix.
     */
    protected String getComAssistFieldPrefix(){
        return "entries.";
    }

    /**
     * Resets every per-run collection and recomputes comAssistField, so it must run before any
     * other hook of this class uses them.
     */
    protected void compiler(StructureSingleExportContext context){
        this.context = context;
        this.curAssgrpIds = new HashSet<>( ASSGRP_CAPACITY );
        this.propAndFieldMap = new HashMap<>( FLEXFIELD_CAPACITY );
        initExtraPropAndFieldMap( this.propAndFieldMap );
        this.propAndAliasMap = new HashMap<>( FLEXFIELD_CAPACITY );
        initExtraPropAndAliasMap( this.propAndAliasMap );
        this.removeFields = new HashSet<>( FLEXFIELD_CAPACITY );
        addRemoveFields( this.removeFields );
        AccountBookInfo bookInfo = this.context.getSingleExportContext().getAcctBookInfo();
        // Must run after this.context is set, because initAccountInfo reads the org id from it.
        initAccountInfo( bookInfo );

        DSField comAssist = bookInfo.getComAssist();
        // Example: a book with a common assist whose field key is k and a plan filter of {7} gives
        // comAssistField "entries.k"; an empty filter leaves the field null.
        if( comAssist != null && CollectionUtils.isNotEmpty( context.getExprotPlanInfo().getComAssistFilter() ) ){
            comAssistField = this.getComAssistFieldPrefix() + comAssist.getFieldKey();
        }

    }

    @SuppressWarnings("squid:S2095")
    private void initAccountInfo(AccountBookInfo bookInfo){
        QFilter actbleFilter = new QFilter( "accounttable", "=", bookInfo.getAccountTableId() );
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter( "bd_accountview", this.context.getOrgId() );
        QFilter assistfilter = new QFilter( "isassist", "=", Boolean.TRUE );
        this.accountAndFlexSeqMap = new HashMap<>( ASSGRP_CAPACITY );

        DataSet dSet = QueryServiceHelper.queryDataSet( this.getClass().getName(), "bd_accountview", "id, checkitementry.seq seq, checkitementry.asstactitem.flexfield flexfield", new QFilter[] { actbleFilter, orgFilter, assistfilter }, "id,checkitementry.seq" );
        // try-with-resources closes the query dataset even if reading a row fails.
        try(dSet) {
            for(Row row : dSet){
                String flexField = row.getString( "flexfield" );
                if( StringUtils.isEmpty( flexField )){
                    continue;
                }
                Map<String, Integer> seqMap = this.accountAndFlexSeqMap.computeIfAbsent( row.getLong( "id" ), key -> new LinkedHashMap<String, Integer>() );
                seqMap.put( flexField, row.getInteger( "seq" ) );
            }
        }
    }

    @Override
    public String getSelectPropertis(StructureSingleExportContext context, String selectPropertis) {
        compiler( context );
        String entityName = context.getEntityName();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType( entityName );
        Set<String> sp = new HashSet<>( mainEntityType.getProperties().size() );

        addBillSpecialField(sp);

        // 根据导出设置进行数据初筛选
        if( this.comAssistField != null ){
            sp.add( comAssistField );
        }

        // Only entries whose source type is "2" add fields here; entries of other types and
        // entries without a value map add nothing.
        for(DataStructureEntryExportPlanModel structureEntry : context.getTreeEntryEntity()) {
            Map<String, Object> valueMap = structureEntry.getValueMap();
            if(valueMap == null ) {
                continue;
            }
            String sourceType = (String)valueMap.get("sourcetype");
            if("2".equals(sourceType)){
                String formula  =(String) valueMap.get("value");
                if(this.removeFields.contains( formula )) {
                    continue;
                }
                String selectField =  this.propAndFieldMap.get( formula );
                // A formula with no direct field mapping may be a nested formula; its source bill
                // variables are selected instead, and each variable name is mapped to its full
                // property.
                if(StringUtils.isEmpty( selectField )){
                    // 当取公式对应的嵌套取值公式时，需要查询的字段到此处获取
                    IGetValueMode valueMode = context.getFormulaAndValueModeMap().get( formula );
                    if( valueMode != null ) {
                        List<IVariableMode> vars = valueMode.getVars();
                        for(IVariableMode var : vars  ) {
                            if(var instanceof SourceBillFieldMode ) {
                                SourceBillFieldMode srcBillFieldMode = (SourceBillFieldMode)var;
                                sp.add( srcBillFieldMode.getFullPropName() );
                                context.getExpPropNameMap().put( var.getVar(), srcBillFieldMode.getFullPropName() );
                            }
                        }
                    }
                    continue;
                }
                sp.add( selectField );
                // The alias wins over the select field; with the default map, formula "seq"
                // selects and maps to "entries.seq".
                String fullPropName = this.propAndAliasMap.get( formula );
                if( !StringUtils.isEmpty( fullPropName ) ) {
                    context.getExpPropNameMap().put( formula, fullPropName );
                }else{
                    context.getExpPropNameMap().put( formula, selectField );
                }
            }

        }
        return String.join( ",", sp );
    }

    @Override
    public Set<QFilter> getFilters(StructureSingleExportContext context, Set<QFilter> entryQFilters) {
        ExprotPlanInfo exportPlanInfo = context.getExprotPlanInfo();
        Set<Long> comAssistFilter = exportPlanInfo.getComAssistFilter();
        if( this.comAssistField != null && comAssistFilter != null && !comAssistFilter.isEmpty() ) {
            entryQFilters.add( new QFilter( comAssistField, "in", comAssistFilter ) );
            return entryQFilters;
        }
        return entryQFilters;
    }

    @Override
    public DataSet getDataSource(StructureSingleExportContext context, DataSet dataSet, Set<QFilter> originFilters ) {
        String filetype = context.getExprotPlanInfo().getFiletype();
        DataSet ds = dataSet;
        // 如果是CSV导出，需要把科目替换为新的
        if("csv".equalsIgnoreCase( filetype ) ) {
            long orgId = context.getSingleExportContext().getOrgId();
            ExprotPlanInfo exportPlanInfo = context.getSingleExportContext().getExportContext().getExprotPlanInfo();
            AccountBookInfo bookInfo = context.getSingleExportContext().getAcctBookInfo();
            Long endPeriodId = exportPlanInfo.getEndperiodId();
            // The map goes from the old account id to the current version id; when it is empty, no
            // join is done and the numbers stay as queried.
            Map<Long, Long> versionIdMap = AccountVersionUtil.getAccountVersionIdMap( orgId, bookInfo.getAccountTableId(), endPeriodId );
            if( !versionIdMap.isEmpty() ) {
                Algo algo = Algo.create( VoucherExportExtHandle.class.getName() );
                Field[] fields = new Field[] { new Field( "oldid", DataType.LongType ), new Field( "newid", DataType.LongType ) };
                DataSetBuilder builder = algo.createDataSetBuilder( new RowMeta( fields ) );

                versionIdMap.forEach( (k, v) -> {
                    Object[] row = new Object[fields.length];
                    row[0] = k;
                    row[1] = v;
                    builder.append( row );
                } );
                DataSet oldDataSet = builder.build();
                DataSet currDataSet = QueryServiceHelper.queryDataSet( VoucherExportExtHandle.class.getName(), "bd_accountview", "id, number", new QFilter[] { new QFilter( "id", "in", versionIdMap.values() ) }, null );
                // Joins old id to new id to the new account's number, giving oldid to number
                // pairs.
                DataSet idAndNumDataSet = oldDataSet.join( currDataSet ).on( "newid", "id" ).select( new String[] { "oldid", "number" } ).finish();

                String[] leftFields = dataSet.getRowMeta().getFieldNames();

                // A left join keeps every voucher row; rows whose account has no version mapping
                // get a null rpt_acctnumber, and the next line keeps their original number.
                ds = dataSet.leftJoin( idAndNumDataSet ).on( "entries.account", "oldid" ).select( leftFields, new String[] { "number rpt_acctnumber" } ).finish();
                ds = ds.updateField( "entries.account.number", "case when rpt_acctnumber = null then entries.account.number else rpt_acctnumber end" );
            }
        }
        // The renumbering below detects a new voucher only when the id changes between consecutive
        // rows, so the rows of one voucher must be adjacent and ordered by their original seq.
        ds = ds.orderBy( new String[] { "period.id","vouchertype.id", "billno","id", "entries.seq" } );
        AccountBookInfo accountBook = context.getSingleExportContext().getAcctBookInfo();
        // 存在辅助核算时，按凭证重新生成连续的分录号
        DSField comAssist = accountBook.getComAssist();
        // Filtering by common assist can drop entries, so seq is rebuilt without gaps. Example:
        // voucher A keeps seq 1, 3 and 4, which become 1, 2 and 3; the next voucher restarts at 1.
        if( comAssist != null ) {
            RowMeta rowMeta = ds.getRowMeta();
            final int seqFieldIndex = rowMeta.getFieldIndex( "entries.seq" );
            ds = ds.map( new MapFunction() {

                long preVchId = 0L;// 上一行行的凭证id
                int seqIndex = 1;// 当前行的分录号

                @Override
                public Object[] map(Row row) {
                    Long curVchId = row.getLong( "id" );
                    // The value 0 marks that no row has been seen yet, so the first row starts the
                    // first voucher.
                    if( preVchId == 0 ) {
                        preVchId = curVchId;
                    } else {
                        if( (curVchId.compareTo( preVchId )) != 0 ) {
                            preVchId = curVchId;
                            seqIndex = 1;// 凭证不一致时，需要重置分录号
                        }
                    }
                    // Copies the row's values unchanged except the seq column, so the result keeps
                    // the input row meta.
                    Object[] values = ((AbstractRow) row).values();
                    Object[] result = new Object[values.length];
                    for(int i = 0; i < result.length; i++) {
                        if( i == seqFieldIndex ) {
                            result[i] = seqIndex++;
                        } else {
                            result[i] = values[i];
                        }
                    }
                    return result;
                }

                @Override
                public RowMeta getResultRowMeta() {
                    return rowMeta;
                }

            } );
        }
        return ds;
    }

    @Override
    public Object parseExpression(StructureSingleExportContext context, Row row,
            DataStructureEntryExportPlanModel structureEntry, ElementNodeInfo nodeInfo, Object elementValue) {
        if( null == structureEntry.getValueMap() )
            return elementValue;
        // 记录核算维度及科目信息，取值原样返回
        if( structureEntry.getElement().isAssistItem() ) {
            // The assist element's value is an assist group id, parsed from its text form.
            Long assgrpId = Long.valueOf( elementValue.toString() );
            nodeInfo.setAssgrpId( assgrpId );
            // The structure entry seq is 1-based, and buildElement subtracts 1 to find which child
            // node to replace.
            nodeInfo.setAssgrpIndex( structureEntry.getSeq() );
            this.addCurAssgrpId( assgrpId );
            // 记录辅助属性，用于最后做额外的取值
            if( this.comAssistField != null && CollectionUtils.isNotEmpty( context.getExprotPlanInfo().getComAssistFilter() ) ) {
                Long comAssistVal = row.getLong( comAssistField );
                this.comAssistValSet.add( comAssistVal );
                nodeInfo.setComAssistVal( comAssistVal );
            }
        } else {
            Map<String, Object> valueMap = structureEntry.getValueMap();
            String propName = (String) valueMap.get( "value" );
            // Only the "account.number" property captures the entry's account id; other properties
            // record nothing.
            switch( propName ) {
                case "account.number":
                    Long accountId = row.getLong( "entries.account" );
                    nodeInfo.setAccountId( accountId );
                break;
            }
        }
        return elementValue;
    }

    /**
     * Ignores null and 0, which denote entries without an assist group.
     */
    protected void addCurAssgrpId(Long assgrpId) {
        if( assgrpId == null || assgrpId == 0 )
            return;
        if( this.curAssgrpIds.contains( assgrpId ) )
            return;
        this.curAssgrpIds.add( assgrpId );
    }

    @Override
    public List<Element> buildElement(StructureSingleExportContext context, List<Element> elements,
            List<ElementNodeInfo> nodeInfos) {
        if( !this.curAssgrpIds.isEmpty() )
            typeIdAndNumMap = new HashMap<String, String>( ASSGRP_CAPACITY );
        buildAssgrpMapInfo( this.curAssgrpIds, nodeInfos );
        // 获取辅助属性的number
        if( comAssistField != null ) {
            // The map is cleared before reloading and the set after, so each batch sees only its
            // own values.
            comAssistValMap.clear();
            AccountBookInfo acctBookInfo = context.getSingleExportContext().getAcctBookInfo();
            DSField comAssist = acctBookInfo.getComAssist();
            Map<Object, DynamicObject> comAssists = BusinessDataServiceHelper.loadFromCache( comAssist.getEntityId(), "id,number", new QFilter[] { new QFilter( "id", "in", comAssistValSet ) } );
            for( Map.Entry<Object, DynamicObject> assistRow : comAssists.entrySet() ) {
                DynamicObject rowDyn = assistRow.getValue();
                comAssistValMap.put( rowDyn.getLong( "id" ), rowDyn.getString( "number" ) );
            }
            comAssistValSet.clear();
        }
        // Cleared only after buildAssgrpMapInfo has used the ids, so the next batch starts empty.
        this.curAssgrpIds.clear();
        List<Element> elementList = new ArrayList<>( 10 );
        for(ElementNodeInfo nodeInfo : nodeInfos) {
            Element element = DocumentHelper.createElement( context.getBillName() );
            int assgrpIndex = nodeInfo.getAssgrpIndex() - 1;
            int index = 0;
            // 核算维度所在位置的节点替换为展开后的核算维度节点
            for(Map.Entry<String, String> entry : nodeInfo.getAllNodes().entrySet()) {
                if( index == assgrpIndex ) {
                    addAssgrpElement( nodeInfo, element, index );
                } else {
                    element.addElement( entry.getKey() ).setText( entry.getValue() );
                }
                index++;
            }

            elementList.add( element );
        }
        return elementList;
    }

    /**
     * Collects dimension values per node and base data ids per flexfield, finds each flexfield's
     * source entity, and then fills typeIdAndNumMap with the numbers.
     */
    private void buildAssgrpMapInfo(Set<Long> assgrpIds, List<ElementNodeInfo> nodeInfos) {
        Map<String, List<Long>> flexNumAndDetailIdMap = getFlexNumAndDetailIdMap( assgrpIds, nodeInfos );
        Map<String, String> flexFieldAndEntityNameMap = getFlexFieldAndEntityNameMap( flexNumAndDetailIdMap.keySet() );
        buildTypeIdAndNumMap( flexNumAndDetailIdMap, flexFieldAndEntityNameMap );
    }

    /**
     * Queries numbers one flexfield at a time from its value source entity; a flexfield with no
     * entity name is skipped, so its ids later show as raw values.
     */
    private void buildTypeIdAndNumMap(Map<String, List<Long>> flexNumAndDetailIdMap,
            Map<String, String> flexFieldAndEntityNameMap) {
        // 对map进行遍历
        for(Map.Entry<String, List<Long>> entry : flexNumAndDetailIdMap.entrySet()) {
            String flexNum = entry.getKey();
            String entityName = flexFieldAndEntityNameMap.get( flexNum );
            if( StringUtils.isEmpty( entityName ) )
                continue;
            List<Long> detailIds = entry.getValue();
            DataSet flexItemSet = QueryServiceHelper.queryDataSet( this.getClass().getName() + "writeContent", entityName, "id, number", new QFilter[] { new QFilter( "id", "in", detailIds ) }, null );
            try(flexItemSet) {
                for(Row row : flexItemSet) {
                    Long id = row.getLong( "id" );
                    typeIdAndNumMap.put( ElementNodeInfo.getTypeAndIdKey( flexNum, id ), row.getString( "number" ) );
                }
            }
        }
    }

    /**
     * Reads bd_asstacttype to map each flexfield to its valuesource entity name.
     */
    private Map<String, String> getFlexFieldAndEntityNameMap(Set<String> flexFields) {
        Map<String, String> flexNumAndEntityNameMap = new HashMap<String, String>( FLEXFIELD_CAPACITY );
        DataSet itemSet = QueryServiceHelper.queryDataSet( this.getClass().getName() + "writeContent", "bd_asstacttype", "valuesource, flexfield, index", new QFilter[] { new QFilter( "flexfield", "in", flexFields ) }, null );
        try(itemSet) {
            for(Row row : itemSet) {
                String flexField = row.getString( "flexfield" );
                flexNumAndEntityNameMap.put( flexField, row.getString( "valuesource" ) );
            }
        }
        return flexNumAndEntityNameMap;
    }

    /**
     * Groups node infos by non-zero assist group id so that each assist row can update every node
     * sharing that group. Both the base data and the text assist tables are then read.
     */
    private Map<String, List<Long>> getFlexNumAndDetailIdMap(Set<Long> assgrpIds, List<ElementNodeInfo> nodeInfos) {
        Map<String, List<Long>> flexNumAndDetailIdMap = new HashMap<String, List<Long>>( FLEXFIELD_CAPACITY );
        Map<Long, List<ElementNodeInfo>> assgrpAndNodesMap = new HashMap<>( nodeInfos.size() );
        for(ElementNodeInfo nodeInfo : nodeInfos) {
            if( (nodeInfo.getAssgrpId() == null) || (Long.valueOf( 0 ).compareTo( nodeInfo.getAssgrpId() ) == 0) )
                continue;
            List<ElementNodeInfo> tmpNodes = assgrpAndNodesMap.computeIfAbsent( nodeInfo.getAssgrpId(), key -> new ArrayList<ElementNodeInfo>() );
            tmpNodes.add( nodeInfo );
        }

        updateTypeAndValMap( "gl_assist_bd", assgrpIds, flexNumAndDetailIdMap, assgrpAndNodesMap );
        updateTypeAndValMap( "gl_assist_txt", assgrpIds, flexNumAndDetailIdMap, assgrpAndNodesMap );
        return flexNumAndDetailIdMap;
    }

    /**
     * For each (hg, asstype, assval) row, it stores type and value on every node of that group.
     * Only base data values are also collected as ids for a number lookup; text values are later
     * written as they are. A base data assval is converted through its text form into a Long.
     */
    private void updateTypeAndValMap(String entityName, Set<Long> assgrpIds, Map<String, List<Long>> flexNumAndDetailIdMap, Map<Long, List<ElementNodeInfo>> assgrpAndNodesMap) {
        DataSet assgrpSet = QueryServiceHelper.queryDataSet( this.getClass().getName() + "writeContent", entityName,
                "hg, asstype, assval", new QFilter[] { new QFilter( "hg", "in", assgrpIds ) }, null );
        try(assgrpSet) {
            for(Row row : assgrpSet) {
                Long assgrpId = row.getLong( "hg" );
                String asstype = row.getString( "asstype" );
                Object assval = row.get( "assval" );
                List<ElementNodeInfo> tmpNodes = assgrpAndNodesMap.get( assgrpId );
                if( tmpNodes != null ) {
                    for(ElementNodeInfo nodeInfo : tmpNodes) {
                        nodeInfo.addFlexItemTypeAndVal( asstype, assval );
                    }
                }
                if( "gl_assist_bd".equals( entityName ) ) {
                    List<Long> detailIds = flexNumAndDetailIdMap.computeIfAbsent( asstype, key -> new ArrayList<Long>() );
                    detailIds.add( Long.valueOf( assval.toString() ) );
                }
            }
        }
    }

    /**
     * Hook for subclasses; it leaves the set empty by default.
     */
    protected void addRemoveFields(Set<String> removeFields) {
    }

    /**
     * These fields are always selected: id and entries.seq for renumbering, entries.account for
     * the account capture and the CSV join, and period, voucher type and bill number for the sort.
     */
    protected void addBillSpecialField(Set<String> sp ) {

        sp.add( "id" );
        sp.add( "bookeddate" );
        sp.add( "billno" );
        sp.add( "entries.seq" );
        sp.add( "entries.account" );

        sp.add( "vouchertype.id" );
        sp.add( "period.id" );

    }

    protected void initExtraPropAndFieldMap(Map<String, String> map) {
        // The default direct mapping lets the formula "seq" read entries.seq.
        map.put( "seq", "entries.seq" );
    }

    protected void initExtraPropAndAliasMap(Map<String, String> map) {
    }

    /**
     * Writes the assist nodes of one element at the structure node found by nodeIndex, using slot
     * names 1 to ASSGRP_NODE_COUNT. The common assist, when enabled, uses slot 1. The account's
     * dimension types follow in seq order, and empty nodes pad the remaining slots.
     */
    private void addAssgrpElement(ElementNodeInfo nodeInfo, Element element, int nodeIndex) {
        List<DataStructureEntryExportPlanModel> treeEntries = context.getTreeEntryEntity();
        // When the index is out of range, it logs and writes nothing, so the element has no assist
        // nodes at all.
        if( nodeIndex >= treeEntries.size() ) {
            logInfo( String.format( ResManager.loadKDString( "核算维度%1$s特殊处理时，读取数据结构节点越界，索引值%2$s，实际大小%3$s", "VoucherExportExtHandle_3", "fi-fea-business" ), nodeInfo.getAssgrpId(), nodeIndex, treeEntries.size() ) );
            return;
        }
        DataStructureEntryExportPlanModel assistNode = treeEntries.get( nodeIndex );
        Long accountId = nodeInfo.getAccountId();
        // Without an account the types cannot be ordered, so all slots from 1 are written empty.
        if( accountId == null ) {
            // 没有科目时，记录错误并跳过后续的赋值
            logInfo( String.format( ResManager.loadKDString( "核算维度%s特殊处理时，读取科目信息失败", "VoucherExportExtHandle_1", "fi-fea-business" ), nodeInfo.getAssgrpId(), nodeIndex, treeEntries.size() ) );
            // 序号传0，所有核算维度节点都置空
            addNullAssgrpNodes( element, 0, assistNode );
            return;
        }
        int assistIndex = 0;
        // The slot is reserved even when no number was found, so the node is then absent and
        // dimensions still start at slot 2.
        if( this.comAssistField != null ) {
            Long comAssistVal = nodeInfo.getComAssistVal();
            String comAssistNumber = comAssistValMap.get( comAssistVal );
            if( comAssistNumber != null ) {
                element.addElement( assistNode.getElement().getAssistNodeName( assistIndex + 1 ) ).setText( comAssistNumber );
            }
            assistIndex++;
        }
        // An account with no assist dimension types gets empty nodes from the current slot onward.
        Map<String, Integer> flexTypeAndSeqMap = accountAndFlexSeqMap.get( accountId );
        if( flexTypeAndSeqMap == null ) {
            addNullAssgrpNodes( element, assistIndex, assistNode );
            return;
        }
        Map<String, Object> flexItemTypeIdMap = nodeInfo.getFlexItemTypeValMap();
        if( flexItemTypeIdMap.isEmpty() ) {
            addNullAssgrpNodes( element, assistIndex, assistNode );
            return;
        }

        List<String> flexItemTypes = new ArrayList<String>( flexTypeAndSeqMap.keySet() );
        // Types are ordered by their seq on the account; if either seq is missing, the two types
        // compare as equal.
        Collections.sort( flexItemTypes, new Comparator<String>() {

            @Override
            public int compare(String o1, String o2) {
                Integer seq1 = flexTypeAndSeqMap.get( o1 );
                Integer seq2 = flexTypeAndSeqMap.get( o2 );
                return (seq1 == null || seq2 == null) ? 0 : seq1.compareTo( seq2 );
            }

        } );
        // 如果实际的核算维度数量大于定义的最大值，抛出异常
        int actAssgrpCount = flexItemTypes.size();
        // More types than slots aborts the export with a business exception.
        if( actAssgrpCount > ASSGRP_NODE_COUNT ) {
            throw new KDBizException( String.format( ResManager.loadKDString( "科目%1$s核算维度数量大于数据结构配置的限制大小%2$s", "VoucherExportExtHandle_4", "fi-fea-business" ), accountId, ASSGRP_NODE_COUNT ) );
        }
        // A null value gives an empty node. A Long value is looked up as a base data number,
        // falling back to the raw id. Example: type f1 with id 5 and key mapped to "C001" gives
        // the text C001. Any other value is written as text.
        for(String flexItemType : flexItemTypes) {
            Integer flexSeq = flexTypeAndSeqMap.get( flexItemType );
            if( flexSeq == null )
                continue;
            Object val = flexItemTypeIdMap.get( flexItemType );
            if( val == null ) {
                element.addElement( assistNode.getElement().getAssistNodeName( assistIndex + 1 ) ).clearContent();
            } else if( val instanceof Long ) {
                String key = ElementNodeInfo.getTypeAndIdKey( flexItemType, (Long) val );
                String number = typeIdAndNumMap.get( key );
                if( !StringUtils.isEmpty( number ) ) {
                    element.addElement( assistNode.getElement().getAssistNodeName( assistIndex + 1 ) ).setText( number );
                } else {
                    element.addElement( assistNode.getElement().getAssistNodeName( assistIndex + 1 ) ).setText( val.toString() );
                }
            } else {
                element.addElement( assistNode.getElement().getAssistNodeName( assistIndex + 1 ) ).setText( val.toString() );
            }
            assistIndex++;
        }
        addNullAssgrpNodes( element, assistIndex, assistNode );
    }

    /**
     * Appends empty nodes for slots index+1 through ASSGRP_NODE_COUNT and returns
     * ASSGRP_NODE_COUNT, or returns index unchanged when it is already at or above the limit.
     */
    public int addNullAssgrpNodes(Element element, int index, DataStructureEntryExportPlanModel assistNode) {
        while(index < ASSGRP_NODE_COUNT) {
            element.addElement( assistNode.getElement().getAssistNodeName( index + 1 ) ).clearContent();
            index++;
        }
        return index;
    }

    /**
     * Logs at info level with a fixed prefix; the flag is a constant set to true.
     */
    protected void logInfo(String msg) {
        if( isLogInfo )
            log.info( "外部审计导出：" + msg );
    }
}
