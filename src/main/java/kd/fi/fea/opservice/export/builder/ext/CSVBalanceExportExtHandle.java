/*
 * Builds the opening-balance rows of a book for export. It finds the leaf accounts of the book's
 * account table, picks the period whose balances act as opening values, and sums gl_balance
 * amounts per account direction and number. It adds constant exportyear and firstperiod columns to
 * the result. getDataSource drives the work and stores the context and the leaf account set in
 * fields. The two period helpers and the error message read those fields, so an instance serves
 * one call at a time.
 */
package kd.fi.fea.opservice.export.builder.ext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fea.accsys.AccountBookInfo;
import kd.fi.fea.model.DataStructureEntryExportPlanModel;
import kd.fi.fea.model.ElementNodeInfo;
import kd.fi.fea.opservice.export.builder.context.StructureSingleExportContext;

/**
 * 账簿余额表数据 扩展类
 *
 *
 */
public class CSVBalanceExportExtHandle extends AbstractExportExtHandle {

    /**
     * Starting size of the leaf account set, which holds one entry per account master id.
     */
    private static final int INIT_CAPACITY = 1024;

    /**
     * Set by getDataSource so that getPeriodNumber can name the organisation in its error.
     */
    private StructureSingleExportContext context;

    /**
     * Reads the opening amount directly, used when the chosen period is the book's start period
     * within the export's first year.
     */
    protected final static String BALANCESELECTOR = "account.dc account.dc, account.id, beginlocal";

    /**
     * Aliases endlocal as beginlocal, so later joins and sums see the same column name whichever
     * amount is read.
     */
    protected final static String BALANCEENDSELECTOR = "account.dc account.dc, account.id, endlocal beginlocal";

    private static final Log log = LogFactory.getLog(CSVBalanceExportExtHandle.class);

    /**
     * Master ids of the current leaf accounts, refilled on each getDataSource call and used as the
     * account filter on gl_balance.
     */
    private Set<Long> leafAccts;

    /**
     * Leaves the entry filters unchanged. All narrowing happens inside getDataSource.
     */
    public Set<QFilter> getFilters(StructureSingleExportContext context, Set<QFilter> entryQfilters) {
        return entryQfilters;
    }

    public DataSet getDataSource(StructureSingleExportContext context, DataSet dataSet, Set<QFilter> originFilters) {

        this.context = context;

        long orgId = context.getSingleExportContext().getOrgId();
        long bookTypeId = context.getSingleExportContext().getExportContext().getExprotPlanInfo().getBookTypeId();

        leafAccts = new HashSet<>(INIT_CAPACITY);
        AccountBookInfo bookInfo = context.getSingleExportContext().getAcctBookInfo();

        List<QFilter> acctFilter = new ArrayList<>(5);
        QFilter atF = new QFilter("accounttable", "=", bookInfo.getAccountTableId());
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        QFilter leafFilter = new QFilter("isleaf", "=", true);
        acctFilter.add(atF);
        acctFilter.add(baseDataFilter);
        acctFilter.add(leafFilter);
        // 根据科目期间
        Long endPeriodId = context.getSingleExportContext().getExportContext().getExprotPlanInfo().getEndperiodId();
        // 分录过滤条件添加科目版本过滤
        Set<QFilter> accountAssVersionFilter = AccountAssQueryUtils.getAccountAssVersionFilter(endPeriodId);
        acctFilter.addAll(accountAssVersionFilter);
        DataSet accountDS = QueryServiceHelper.queryDataSet("BalanceExportPlanSingleWrite.getAccountInfos", "bd_accountview",
                "id, masterid, number, dc", acctFilter.toArray(new QFilter[0]), null);
        // Several account versions can share one master id. Taking the highest id per masterid and
        // joining back keeps one row per master, so each account number and direction appears
        // once.
        GroupbyDataSet accountGroup = accountDS.copy().groupBy(new String[]{"masterid"}).maxP("id", "id");
        DataSet acctMidSet = accountGroup.finish();
        accountDS = accountDS.join(acctMidSet).on("id", "id").select(new String[]{"masterid", "number", "dc"}, new String[0]).finish();

        for (Row row : accountDS.copy()) {
            Long masterId = row.getLong("masterid");
            this.leafAccts.add(masterId);
        }

        long acctTableId = bookInfo.getAccountTableId();
        long bookStartPeriod = bookInfo.getStartPeriodId();
        long beginExpPeriodId = context.getSingleExportContext().getExportContext().getExprotPlanInfo().getBeginperiodId();
        // 取账簿启用期间与导出起始期间的较大者，若不是账簿启用期间则取其前一期间
        long periodId = getPeriodId(bookStartPeriod, beginExpPeriodId);
        // 查询期间与导出起始期间中较大者的期间号
        String periodNumber = getPeriodNumber(periodId, beginExpPeriodId);

        QFilter accountFilter = new QFilter("account", QCP.in, this.leafAccts);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        QFilter accountTableFilter = new QFilter("accounttable", "=", acctTableId);
        QFilter periodFilter = new QFilter("period", QCP.less_equals, periodId);

        // Period years keyed by id. When periodId equals the book start, the list repeats an id,
        // but the query still returns one row per period.
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,periodyear",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(beginExpPeriodId, bookStartPeriod, periodId))});
        Map<Long, Integer> periodYearMap = periods.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getInt("periodyear")));
        Integer exportBeginYear = periodYearMap.get(beginExpPeriodId);
        Integer queryPeriodYear = periodYearMap.get(periodId);
        Integer bookStartPeriodYear = periodYearMap.get(bookStartPeriod);
        // For example, an export beginning in 2023 on a book started in 2021 gives "2023".
        String year = String.valueOf(Math.max(exportBeginYear, bookStartPeriodYear));

        DataSet newDs = null;
        QFilter localAmountFilter = null;
        String selecters = BALANCESELECTOR;
        // The opening amount of the start period is used only when that period lies in the
        // export's first year. Otherwise the closing amount of the chosen period serves as the
        // opening balance.
        if (periodId == bookInfo.getStartPeriodId()) {
            if (exportBeginYear.compareTo(queryPeriodYear) == 0){
                localAmountFilter = new QFilter("beginlocal", QCP.not_equals, 0);
            } else {
                selecters = BALANCEENDSELECTOR;
                localAmountFilter = new QFilter("endlocal", QCP.not_equals, 0);
            }
        } else {
            selecters = BALANCEENDSELECTOR;
            localAmountFilter = new QFilter("endlocal", QCP.not_equals, 0);
        }
        // Together with the period filter, this keeps the balance rows whose range starts at or
        // before periodId and ends after it.
        QFilter endPeriodFilter = new QFilter("endperiod", ">", periodId);
        QFilter[] filters = {accountFilter, orgFilter, bookTypeFilter, accountTableFilter, periodFilter, endPeriodFilter,localAmountFilter};
        DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_balance",
                selecters, filters, null);

        // Replaces the balance row's direction with dc from the deduplicated account rows and adds
        // the account number, matched on master id.
        ds = ds.leftJoin(accountDS).on("account.id", "masterid")
                .select(new String[]{"beginlocal"},
                        new String[]{
                                "dc account.dc",
                                "number account.number"}).finish();

        // Rows for the same account and direction are summed. Accounts whose total nets to zero
        // are dropped, even if single rows were non-zero.
        DataSet sumDs = ds.groupBy(new String[]{"account.dc","account.number"}).sum("beginlocal").finish();
        newDs = sumDs.filter("beginlocal != 0").addFields(new String[]{year, periodNumber}, new String[]{
                "exportyear", "firstperiod"});
        return newDs;
    }

    private Long getPeriodId(Long bookPeriod, Long exportPeriod) {
        // Takes the larger id of the export begin and the book start. Only a period other than the
        // book start is moved back.
        Long periodId = exportPeriod - bookPeriod > 0L ? exportPeriod : bookPeriod;
        if (periodId == null) {
            periodId = 0L;
        }
        if (bookPeriod == null) {
            bookPeriod = 0L;
        }
        if (!periodId.equals(bookPeriod)) {
            String entityName = "bd_period";
            String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
            DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(periodId, entityName);
            Object periodtypeid = currPeriod.get("periodtype_id");
            QFilter filterDate = new QFilter("id", "<", periodId);
            QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
            // Finds the period of the same type with the highest id below periodId. If none
            // exists, periodId stays unchanged.
            DynamicObjectCollection coll = QueryServiceHelper.query(entityName, selector, new QFilter[]{filterDate, filterType}, "id desc", 1);
            DynamicObject periodObj = (coll == null || coll.isEmpty()) ? null : coll.get(0);
            if (periodObj != null) {
                periodId = periodObj.getLong("id");
            }
        }
        return periodId;
    }

    private String getPeriodNumber(Long bookPeriod, Long exportPeriod) {
        // Uses the larger of the two ids. If no period has that id, it throws a localized error
        // naming the organisation.
        Long periodId = exportPeriod > bookPeriod ? exportPeriod : bookPeriod;
        String entityName = "bd_period";
        QFilter filter = new QFilter("id", "=", periodId);
        DynamicObject currPeriod = QueryServiceHelper.queryOne(entityName, "periodnumber", new QFilter[]{filter});
        if (currPeriod == null) {
            throw new KDBizException(

                    String.format(ResManager.loadKDString("组织%s会计期间数据不正确","CSVBalanceExportExtHandle_1","fi-fea-business"), this.context.getOrgName()));
        }
        return currPeriod.getString("periodnumber");
    }

    /**
     * 该方法用于取出不同字段的值
     *
     * @return 该元素取出的结果
     */
    public Object parseExpression(StructureSingleExportContext context, Row row, DataStructureEntryExportPlanModel structureEntry, ElementNodeInfo nodeInfo, Object elementValue) {
        // Both branches return the value unchanged, so this handle never rewrites element values.
        if (null == structureEntry.getValueMap()) {
            return elementValue;
        }
        return elementValue;
    }
}
