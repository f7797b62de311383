/*
 * Adjusts the general export for accounting-account data; the extra steps below apply only when
 * the structure number is "0203". Every export gets filters for the book's account table and the
 * account version at the plan's end period. For "0203" it also keeps only assist groups and adds a
 * baseEntityNumber column. When the book has a common assist dimension and the plan filters on it,
 * each account gets that dimension as an extra first entry. For element "020303" the
 * baseEntityNumber is turned into a localized type label.
 */
package kd.fi.fea.opservice.export.builder.ext;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fea.accsys.AccountBookInfo;
import kd.fi.fea.model.DSField;
import kd.fi.fea.model.DataStructureEntryExportPlanModel;
import kd.fi.fea.model.ElementNodeInfo;
import kd.fi.fea.opservice.export.builder.context.StructureSingleExportContext;

/**
 * 会计科目导出扩展：按科目表及版本过滤，并补充账簿的核算维度
 */
public class AccountAssExportExtHandle extends AbstractExportExtHandle {

  private static final String STRUCT_0203 = "0203";
  private static final String ELEMENT_020303 = "020303";

  /**
   * Adds to the given set and returns that same set, so the caller's set is changed too.
   */
  @Override
  public Set<QFilter> getFilters(StructureSingleExportContext context, Set<QFilter> entryQFilters) {
    if (isAccountAss(context)) {
      // 只取辅助分组
      entryQFilters.add(new QFilter("isassist", "=", true));
    }
    AccountBookInfo accountBook = context.getSingleExportContext().getAcctBookInfo();
    entryQFilters.add(new QFilter("accounttable", "=", accountBook.getAccountTableId()));
    // The version is chosen from the plan's end period, so the export shows the accounts valid at
    // the end of the range.
    Long endPeriodId = context.getSingleExportContext().getExportContext().getExprotPlanInfo().getEndperiodId();
    Set<QFilter> accountAssVersionFilter = AccountAssQueryUtils.getAccountAssVersionFilter(endPeriodId);
    entryQFilters.addAll(accountAssVersionFilter);
    return entryQFilters;
  }

  @Override
  public String getSelectPropertis(StructureSingleExportContext context, String selectPropertis) {
    if (isAccountAss(context)) {
      return super.getSelectPropertis(context, selectPropertis) + ",checkitementry.asstactitem.valuesource.number baseEntityNumber";
    } else {
      return super.getSelectPropertis(context, selectPropertis);
    }
  }


  @Override
  public DataSet getDataSource(StructureSingleExportContext context,
                               DataSet originDataSet, Set<QFilter> originFilters) {
    originDataSet = super.getDataSource(context, originDataSet, originFilters);
    AccountBookInfo accountBook = context.getSingleExportContext().getAcctBookInfo();
    DSField comAssist = accountBook.getComAssist();
    // Without a common assist dimension on the book, or without a common assist filter on the
    // plan, the data set stays as the base class built it.
    if (comAssist == null || CollectionUtils.isEmpty(context.getExprotPlanInfo().getComAssistFilter())) {
      return originDataSet;
    }
    if (isAccountAss(context)) {
      // 会计科目内核算维度加一个
      originDataSet = originDataSet.updateField("checkitementry.seq", "checkitementry.seq + 1");
      // 加会计科目自身核算维度
      DataSet acctDataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
          context.getEntityName(), "id,number, 1 checkitementry.seq", originFilters.toArray(new QFilter[0]),
          "");
      acctDataSet = acctDataSet.addField("'" + comAssist.getFieldName().getLocaleValue() + "'", "checkitementry.asstactitem.name");
      acctDataSet = acctDataSet.addField("'" + comAssist.getDataType() + "'", "checkitementry.asstactitem.valuetype");
      acctDataSet = acctDataSet.addField("'" + comAssist.getFieldValue().toString() + "'", "checkitementry.asstactitem.valuesource.name");
      acctDataSet = acctDataSet.addField("'" + comAssist.getFieldValue().toString() + "'", "checkitementry.asstactitem.assistanttype.name");
      acctDataSet = acctDataSet.addField("'" + comAssist.getEntityId() + "'", "baseEntityNumber");
      // Puts the new rows' fields in the same order as the original data set, which the union
      // below needs.
      String[] selectFields = originDataSet.getRowMeta().getFieldNames();
      acctDataSet = acctDataSet.select(selectFields);
      originDataSet = originDataSet.union(acctDataSet);
      // Sorting by number and then seq puts the added seq 1 entry first under each account.
      originDataSet = originDataSet.orderBy(new String[]{"number", "checkitementry.seq"});
    }
    return originDataSet;
  }

  @Override
  public Object parseExpression(StructureSingleExportContext context, Row row, DataStructureEntryExportPlanModel structureEntry, ElementNodeInfo elementNodeInfo, Object elementValue) {
    if (isAccountAss(context)) {
      String valueNumber = structureEntry.getStructName();
      if (ELEMENT_020303.equals(valueNumber)) {
        String baseEntityNumber = row.getString("baseEntityNumber");
        // Any other baseEntityNumber, or any other element, falls through to the base class.
        if ("bd_supplier".equals(baseEntityNumber)) {
          return ResManager.loadKDString("供应商", "AccountAssExportExtHandle_2", "fi-fea-business");
        } else if ("bd_customer".equals(baseEntityNumber)) {
          return ResManager.loadKDString("客户", "AccountAssExportExtHandle_3", "fi-fea-business");
        } else if ("bos_adminorg".equals(baseEntityNumber)) {
          return ResManager.loadKDString("部门", "AccountAssExportExtHandle_4", "fi-fea-business");
        } else if ("bos_user".equals(baseEntityNumber)) {
          return ResManager.loadKDString("员工", "AccountAssExportExtHandle_5", "fi-fea-business");
        }
      }
    }
    return super.parseExpression(context, row, structureEntry, elementNodeInfo, elementValue);
  }

  /**
   * True only when the structure number is exactly "0203".
   */
  private boolean isAccountAss(StructureSingleExportContext context) {
    String structNumber = context.getStructure().getNumber();
    if (STRUCT_0203.equals(structNumber)) {
      return true;
    } else {
      return false;
    }
  }

}
