/*
 * Supplies general-ledger balance rows to the structure export and reuses the voucher export hooks
 * it inherits. getDataSource queries the balance once per period in the plan's range for the
 * export org. It tags each result with that period's year and number, unions the results, sums the
 * amount columns, and turns begin and end amounts into signed values with a direction column.
 * compiler must run first, because it registers the period and direction property names and fills
 * amountTypes, which getDataSource reads. parseExpression then records assist-group,
 * combined-assist and account ids on each node info and leaves the exported value unchanged.
 */
package kd.fi.fea.opservice.export.builder.ext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.fea.accsys.AccSysUtil;
import kd.fi.fea.accsys.AccountBookInfo;
import kd.fi.fea.model.DSField;
import kd.fi.fea.model.DataStructureEntryExportPlanModel;
import kd.fi.fea.model.ElementNodeInfo;
import kd.fi.fea.model.ExprotPlanInfo;
import kd.fi.fea.opservice.export.builder.context.StructureSingleExportContext;
import kd.fi.fea.util.FeaUtil;

/**
 * 余额导出扩展类
 */
public class BalanceExportExtHandle extends VoucherExportExtHandle {

    private static final int INIT_CAPACITY = 1024;

    private static final String LOCAL = "local";

    private static final String FOR = "for";

    private static final String QTY = "qty";

    private static final String ENDDC = "enddc";

    private static final String BEGINDC = "begindc";

    private static final String PERIODYEAR = "periodyear";

    private static final String PERIODNUMBER = "periodnumber";

    /**
     * Amount suffixes local, for and qty, set only in compiler. Joined to a prefix they name
     * balance columns such as beginlocal or endqty.
     */
    private List<String> amountTypes;

    private StructureSingleExportContext context;

    /**
     * Amount column prefixes. Combined with the three amountTypes they give up to 18 candidate
     * columns, for example debit plus for gives debitfor.
     */
    private static final String[] STARTWITHS = new String[] {"begin", "debit", "credit", "yeardebit", "yearcredit", "end"};

    @Override
    protected String getComAssistFieldPrefix() {
        return "";
    }

    @Override
    protected void compiler(StructureSingleExportContext context) {
        super.compiler(context);
        // Maps export property paths to the column names getDataSource produces: the constant
        // period columns and the begindc and enddc columns added by addAmountBalFields.
        Map<String, String> map = context.getExpPropNameMap();
        map.put("period.periodyear", PERIODYEAR);
        map.put("period.periodnumber", PERIODNUMBER );
        map.put("begindc", BEGINDC );
        map.put("enddc", ENDDC );
        amountTypes = new ArrayList<>();
        amountTypes.add(LOCAL);
        amountTypes.add(FOR);
        amountTypes.add(QTY);
    }

    @Override
    protected void initExtraPropAndFieldMap(Map<String, String> map) {
        // These targets match columns that getDataSource builds: account.number comes from the
        // number alias, and assgrp is recomputed by a case expression.
        map.put("account.number", "account.number");
        map.put("assgrp.id", "assgrp");
    }

    @Override
    protected void initExtraPropAndAliasMap(Map<String, String> map) {
        map.put("account.number", "number" );
    }

    @Override
    protected void addRemoveFields(Set<String> removeFields) {
        // These period paths are not balance columns; getDataSource supplies periodyear and
        // periodnumber as per-period constants instead.
        removeFields.add("period.periodyear");
        removeFields.add("period.periodnumber");
    }

    @Override
    protected void addBillSpecialField(Set<String> sp) {
        // Account attributes are aliased so the select expressions can read them. isleaf and
        // isassist decide assgrp, and dc signs the begin and end amounts.
        sp.add("account");
        sp.add("account.dc dc");
        sp.add("account.isleaf isleaf");
        sp.add("account.isassist isassist");
        sp.add("account.parent parentact");
        sp.add("account.level actlevel");
    }

    @Override
    public Set<QFilter> getFilters(StructureSingleExportContext context, Set<QFilter> entryQFilters) {
        // Entry filters pass through as given. The org, book type, account table and period limits
        // go into the balance query in getDataSource instead.
        return entryQFilters;
    }

    @Override
    public DataSet getDataSource(StructureSingleExportContext context,
                                 DataSet dataSet, Set<QFilter> originFilters) {
        this.context = context;
        ExprotPlanInfo exportPlanInfo = context.getExprotPlanInfo();
        AccountBookInfo accountBook = context.getSingleExportContext().getAcctBookInfo();
        List<Long> periodIds = AccSysUtil.getPeriodIds(exportPlanInfo.getBeginperiodId(), exportPlanInfo.getEndperiodId(), true);
        // 获取所有期间信息，取期间年度和期间号
        DynamicObjectCollection periodInfos = QueryServiceHelper.query("bd_period", "id, periodyear, periodnumber",
                new QFilter[] {new QFilter("id", "in", periodIds)});

        BalanceQueryExecutor balanceQueryService = BalanceQueryExecutor.getInstance();
        QueryParam balanceQueryParam = new QueryParam();
        balanceQueryParam.setSpecialAccount(false);
        // The combined-assist filter applies only when the inherited comAssistField is set and the
        // plan lists filter ids.
        if (comAssistField != null && CollectionUtils.isNotEmpty(exportPlanInfo.getComAssistFilter())) {
            DSField comAssist = accountBook.getComAssist();
            // For data type "1" the plan ids are first translated to their masterid values.
            // Otherwise the ids are used as they are.
            if ("1".equals(comAssist.getDataType())) {
                DynamicObject[] masterIdDyns = BusinessDataServiceHelper.load(comAssist.getEntityId(),
                        "masterid", new QFilter[] {new QFilter("id", "in", exportPlanInfo.getComAssistFilter())});
                Set<Long> masterIdSet = Arrays.stream(masterIdDyns).map(obj -> obj.getLong("masterid")).collect(Collectors.toSet());
                balanceQueryParam.getCustomFilter().add(new QFilter(comAssistField, "in", masterIdSet));
            } else {
                balanceQueryParam.getCustomFilter().add(new QFilter(comAssistField, "in", exportPlanInfo.getComAssistFilter()));
            }
        }
        Long periodId =  null;
        DataSet resDataSet = null;
        // Each period is queried on its own, with the same id as both start and end, so every
        // result row can be tagged with its own year and number.
        for (DynamicObject period : periodInfos) {
            periodId = period.getLong("id");
            DataSet balanceDataSet = balanceQueryService.getBalance(context.getSelectPropertis(),
                    new Long[] {context.getOrgId()}, exportPlanInfo.getBookTypeId(), accountBook.getAccountTableId(),
                    periodId, periodId, balanceQueryParam);
            // 原始集字段
            List<String> selectFields = FeaUtil.getDataSetCols(balanceDataSet);
            // 辅助核算按科目类型重算，并补充科目编码和期间字段
            selectFields.remove("assgrp");
            selectFields.add("number account.number");
            // The period year and number are inlined as quoted literals, so they arrive as text
            // columns named periodyear and periodnumber.
            selectFields.add("'" + period.get(PERIODYEAR) + "' " + PERIODYEAR);
            selectFields.add("'" + period.get(PERIODNUMBER) + "' " + PERIODNUMBER);
            // Assist-group ids are kept only for leaf or assist-enabled accounts. For example, a
            // non-leaf account without assist gets assgrp 0.
            selectFields.add("case when isleaf or isassist then assgrp else 0 end assgrp");
            balanceDataSet = balanceDataSet.select(selectFields.toArray(new String[0]));
            if (resDataSet == null) {
                resDataSet = balanceDataSet;
            } else {
                resDataSet = resDataSet.union(balanceDataSet);
            }
        }
        // With no period in range, no query runs and null is returned rather than an empty data
        // set.
        if (resDataSet == null) {
            return null;
        }
        List<String> fields = FeaUtil.getDataSetCols(resDataSet);
        List<String> sumBy = new ArrayList<>(12);
        // Only amount columns that actually exist are collected. For example, if yearcreditqty is
        // absent it is skipped.
        for (String startWith : STARTWITHS) {
            for (String amountType : amountTypes) {
                String field = startWith + amountType;
                if (fields.contains(field)) {
                    sumBy.add(field);
                }
            }
        }
        // All remaining columns, such as account, period, assgrp and the account attributes, are
        // passed to gainSumSet as the key columns, and the amount columns are passed as the summed
        // ones.
        fields.removeAll(sumBy);
        // 汇总所有期间数据
        resDataSet = FeaUtil.gainSumSet(resDataSet, fields.toArray(new String[0]), sumBy.toArray(new String[0]));
        List<String> selectFields = FeaUtil.getDataSetCols(resDataSet);
        // Only begin and end amounts are signed. Debit, credit and the year totals stay as summed.
        addAmountBalFields("begin", selectFields);
        addAmountBalFields("end", selectFields);
        return resDataSet.select(selectFields.toArray(new String[0])).orderBy(new String[] {PERIODYEAR, PERIODNUMBER, "number"});
    }

    /**
     * 解析值
     */
    @Override
    public Object parseExpression(StructureSingleExportContext context, Row row,
                                  DataStructureEntryExportPlanModel structureEntry, ElementNodeInfo elementNodeInfo, Object elementValue) {
        // An entry without a value map is not tied to a property, so its value passes through.
        if (null == structureEntry.getValueMap()) {
            return elementValue;
        }
        if (structureEntry.getElement().isAssistItem()) {
            // Assist items carry the assgrp id computed in getDataSource. It is stored on the node
            // with the entry's seq and passed to addCurAssgrpId.
            Long assgrpId = Long.valueOf(elementValue.toString());
            elementNodeInfo.setAssgrpId(assgrpId);
            elementNodeInfo.setAssgrpIndex(structureEntry.getSeq());
            addCurAssgrpId(assgrpId);
            // 总账的辅助核算记录是数据权限过滤的过滤条件
            if (comAssistField != null && CollectionUtils.isNotEmpty(context.getExprotPlanInfo().getComAssistFilter())) {
                // When a combined-assist filter is active, the row's value in that column is
                // recorded both in comAssistValSet and on the node.
                Long comAssistVal = row.getLong(comAssistField);
                comAssistValSet.add(comAssistVal);
                elementNodeInfo.setComAssistVal(comAssistVal);
            }
        } else {
            Map<String, Object> valueMap = structureEntry.getValueMap();
            String propName = (String) valueMap.get("value");
            switch (propName) {
                // 科目编码使用来源编码
                case "account.number":
                    // The account column is read as a long id and stored on the node; the exported
                    // value stays the account number.
                    Long masterId = row.getLong("account");
                    elementNodeInfo.setAccountId(masterId);
                    break;
            }
        }
        return elementValue;
    }

    /**
     * 添加余额方向字段及按方向调整的金额字段
     */
    private void addAmountBalFields(String amountFieldName, List<String> selectFields) {
        // The direction is '0' when the local amount is 0 and is the account's dc otherwise. For
        // example, beginlocal 0 gives begindc '0'.
        selectFields.add(String.format("case when %slocal = 0 then '0' else dc end %sdc", amountFieldName, amountFieldName));
        for (String amountType : amountTypes) {
            String field = amountFieldName + amountType;
            // An amount keeps its sign when dc is '1' and is negated otherwise. For example,
            // endlocal 50 stays 50 with dc '1' and becomes -50 with any other dc.
            selectFields.add(String.format("%s * (case dc when '1' then 1 else -1 end) %s", field, field));
            // remove drops the exact match, which is the plain column name, so the signed
            // expression added above replaces it under the same alias.
            selectFields.remove(field);
        }
    }
}
