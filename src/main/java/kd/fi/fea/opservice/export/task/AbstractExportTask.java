/*
 * Base for export tasks that each handle one accounting organization, described by the
 * SingleTaskContext a subclass sets. getAcctBookMap finds that organization's accounting book of
 * the task's book type. createExportContext loads the export task record and reads its book type,
 * period range and common-assistant filter. It then combines these with that book's info, the
 * handles and the structure models into a FileSingleExportContext. createExportContext looks up
 * the book by organization id, so it takes a map shaped like getAcctBookMap's result.
 */
package kd.fi.fea.opservice.export.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fea.accsys.AccSysUtil;
import kd.fi.fea.model.DataStructureExportPlanModel;
import kd.fi.fea.model.ExprotPlanInfo;
import kd.fi.fea.opservice.export.builder.context.ExportContext;
import kd.fi.fea.opservice.export.builder.context.FileSingleExportContext;
import kd.fi.fea.opservice.export.builder.ext.IExportExtHandle;
import kd.fi.fea.opservice.export.processor.AbstractExportProcessor;

/**
 * 导出任务：构建单个核算组织的导出上下文
 */
public abstract class AbstractExportTask {

    /**
     * Must be set before either method runs, because both read the organization, book type and
     * export id from it.
     */
    protected SingleTaskContext taskContext;

    protected Long standardEntry;

    /**
     * 核算组织与其导出账簿类型的会计账簿
     */
    public Map<Long, Long> getAcctBookMap() {
        // Capacity 1 because the query filters on a single org. With no matching book the map is
        // empty, and if several books match, the last one read overwrites the others under the
        // same org key.
        Map<Long, Long> acctBookMap = new HashMap<>(1);
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "id, org", new QFilter[]{
                new QFilter("org", "=", taskContext.getOrgId()), new QFilter("booktype", "=", taskContext.getBookType())})) {
            acctBookMap.put(book.getLong("org"), book.getLong("id"));
        }
        return acctBookMap;
    }

    public FileSingleExportContext createExportContext(AbstractExportProcessor processor, Map<String, List<IExportExtHandle>> handles,
                                                       Map<String, List<DataStructureExportPlanModel>> structureModelMap,
                                                       Map<Long, Long> acctBookMap, Map<Long, Set<Long>> bizOrgIds) {
        DynamicObject exportTask = BusinessDataServiceHelper.loadSingle(taskContext.getExportId(), "fea_export_task");
        Set<Long> comAssistFilter = new HashSet<>();
        // comassistfilter is a comma-separated id list, and a null or blank value leaves the
        // filter empty. Each piece is trimmed, so " 12, 34" gives {12, 34}. An empty or
        // non-numeric piece, as in "1,,2", makes Long.valueOf throw NumberFormatException.
        String comAssistIds = exportTask.getString("comassistfilter");
        if (comAssistIds != null && !comAssistIds.trim().isEmpty()) {
            for (String id : comAssistIds.split(",")) {
                comAssistFilter.add(Long.valueOf(id.trim()));
            }
        }
        DynamicObject bookType = exportTask.getDynamicObject("booktype");
        ExprotPlanInfo exprotPlanInfo = new ExprotPlanInfo(bookType.getLong("id"), bookType.getString("name"),
                exportTask.getLong("beginperiod_id"), exportTask.getLong("endperiod_id"), comAssistFilter,
                taskContext.getFileType().getName());
        // When the organization has no book, bookId is null and the context gets null book info
        // without calling AccSysUtil.
        Long bookId = acctBookMap.get(taskContext.getOrgId());
        return new FileSingleExportContext(new ExportContext(exprotPlanInfo), taskContext.getOrgId(), taskContext.getOrgName(),
                bookId == null ? null : AccSysUtil.getBookInfo(bookId), handles, structureModelMap);
    }
}
