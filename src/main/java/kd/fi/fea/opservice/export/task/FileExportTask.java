/*
 * Runs one export task for a single organization and standard entry, in one of two modes chosen by
 * structId. Through call(), the task is marked started, its export plan is loaded and a processor
 * is picked. With a positive structId, handleSingleStruct counts the structure's rows, splits them
 * into pages, saves one waiting sub-task row per page and publishes one queue message per page.
 * Otherwise one data file is written for the structures not yet generated, then zipped, uploaded
 * and recorded on a sub-task row. That outcome is then written back under a distributed lock keyed
 * by the export id, so concurrent tasks of the same export do not overwrite each other's entries.
 * Local files share the prefix built in the constructor.
 */
package kd.fi.fea.opservice.export.task;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.algo.CachedDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fea.model.DataStructureExportPlanModel;
import kd.fi.fea.model.PlanInfo;
import kd.fi.fea.opservice.export.builder.context.FileSingleExportContext;
import kd.fi.fea.opservice.export.builder.ext.IExportExtHandle;
import kd.fi.fea.opservice.export.factory.GetExportExtHandleFactory;
import kd.fi.fea.opservice.export.processor.AbstractExportProcessor;
import kd.fi.fea.opservice.export.processor.ExportPlanStructureProcessor;
import kd.fi.fea.opservice.export.processor.ExportProcessorFactory;
import kd.fi.fea.opservice.export.processor.ExprotPlanProcessor;
import kd.fi.fea.opservice.export.writer.IExportWrite;
import kd.fi.fea.util.FeaUtil;
import kd.fi.fea.util.FileUtil;
import kd.fi.fea.util.ThrowableHelper;

/**
 * call() returns "success" whenever it finishes, including after a failure it caught, so callers
 * must read the outcome from the stored fea_export_task record rather than from the returned
 * string.
 */
public class FileExportTask extends AbstractExportTask implements Callable<String> {

    private final static Log logger = LogFactory.getLog(FileExportTask.class);

    /**
     * A positive value selects the single-structure paging mode; null or zero or below means every
     * structure mapped to standardEntry is exported in one file.
     */
    private final Long structId;
    /**
     * Captured once at construction; it dates the file prefix and is passed to startTask, so both
     * reflect when the task object was built, not when call() ran.
     */
    private final Date taskStartTime;
    /**
     * Assigned only after a successful upload, so it is still null when the total status is
     * updated after a failure.
     */
    private Date taskEndTime;
    private final String taskFilePath;

    /**
     * Built as the start time formatted yyyyMMdd, an underscore, the task id and another
     * underscore; for task id 42 it reads "<yyyyMMdd>_42_", and it is passed to compression and to
     * every published page message.
     */
    private final String taskFilePrefix;

    public FileExportTask(SingleTaskContext taskContext, Long standardEntry, Long structId) {
        this.taskContext = taskContext;
        this.standardEntry = standardEntry;
        this.structId = structId;
        taskStartTime = KDDateUtils.now();
        String userTempPath = FileUtil.getUserTempPath();
        String datePath = new SimpleDateFormat("yyyyMMdd").format(taskStartTime);
        // The directory is the user temp path itself; the date appears only in the file prefix,
        // not as a subfolder.
        taskFilePath = userTempPath;
        taskFilePrefix = datePath + "_" + taskContext.getTaskId() + "_";
        File parentPath = FileUtil.newFile(taskFilePath);
        // Creates the temp directory, including parents, if it is absent; the mkdirs result is not
        // checked.
        if (!parentPath.exists()) {
            parentPath.mkdirs();
        }
    }

    @Override
    public String call() {
        try {
            logger.info("task[{}]开始执行...", taskContext.getTaskId());
            // 开始执行任务前，须更新任务状态为执行中
            ExportTaskStatusUpdateHelper.startTask(taskContext.getExportId(), taskContext.getTaskId(), taskStartTime);
            // 若重新执行则根据任务id删除执行详情
            if (taskContext.isRetry()) {
                // Runs after startTask, so a retried task is already marked as running when its
                // earlier details are removed.
                ExportTaskStatusUpdateHelper.deleteTaskDetail(taskContext.getTaskId());
            }
            // 加载导出报表方案
            PlanInfo planInfo = ExprotPlanProcessor.loadExprotPlan(taskContext.getPlanId());
            // 获取报表处理器
            AbstractExportProcessor exportProcessor = ExportProcessorFactory.getProcessor(taskFilePath, planInfo);
            // 获取表单实体对应的所有数据源
            Set<Long> structIds = planInfo.getStructureEntryMap().get(standardEntry);
            // A plan with no mapping for this standard entry yields null; an empty set lets the
            // flow continue instead of failing on clear or filter.
            if (structIds == null) {
                structIds = new HashSet<>(0);
            }
            // Single-structure mode returns early, so the lock-protected write-back below never
            // runs for it; handleSingleStruct saves its own rows.
            if (structId != null && structId > 0) {
                //处理单个structId
                structIds.clear();
                structIds.add(structId);
                // Any exception thrown here reaches the outer catch, which marks the task failed
                // through updateTaskFail.
                handleSingleStruct(exportProcessor, structIds);
                return "success";
            }
            //处理全部structId，过滤已生成的数据源
            filterStructs(structIds);
            // 更新子任务
            DynamicObject exportTask = BusinessDataServiceHelper.loadSingle(taskContext.getExportId(), "fea_export_task");
            DynamicObjectCollection taskEntry = exportTask.getDynamicObjectCollection("taskentry");
            // findFirst().get() throws when no task entry has this task id; the outer catch turns
            // that into a task failure.
            DynamicObject taskDetailEntry = taskEntry.stream()
                    .filter(obj -> taskContext.getTaskId().equals(obj.getPkValue())).findFirst().get();
            DynamicObjectCollection subTaskEntry = taskDetailEntry.getDynamicObjectCollection("subtaskentry");


            // One sub-task row with the index range 0 to 0 stands for the whole file in this mode.
            DynamicObject splitTaskObj = subTaskEntry.addNew();
            splitTaskObj.set("beginindex", 0);
            splitTaskObj.set("endindex", 0);
            splitTaskObj.set("taskdetailstatus", "B");// 任务详情状态 执行中
            // Saved before the inner try, so a failure in this save skips the locked write-back
            // and goes to the outer catch instead.
            SaveServiceHelper.save(new DynamicObject[]{exportTask});
            try {
                // 获取导出扩展后的配置BOS实体配置
                Map<String, Map<String, String>> handleConfig = GetExportExtHandleFactory.getExtPluginHandleConfig(taskContext.getFileType().getName());
                Map<String, List<IExportExtHandle>> handles = GetExportExtHandleFactory.getExtPluginHandle(handleConfig);
                Map<String, List<DataStructureExportPlanModel>> structureModelMap = ExportPlanStructureProcessor.loadStructure(structIds);
                Map<Long, Long> acctBookMap = getAcctBookMap();
                Set<Long> bizOrgs = new HashSet<>();
                bizOrgs.add(taskContext.getOrgId());
                Map<Long, Set<Long>> bizOrgIds = FeaUtil.getBizOrgIds(bizOrgs, taskContext.getBookType());
                // Without a book of the requested type for the organization the export cannot
                // proceed; the thrown message is recorded by the inner catch as the failure text.
                if (bizOrgIds == null){
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s不存在账簿类型为%2$s的会计账簿。", "FileExportTask_1", "fi-fea-business"), taskContext.getOrgName(), taskContext.getBookType()));
                }
                FileSingleExportContext singleExportContext = createExportContext(exportProcessor, handles, structureModelMap, acctBookMap, bizOrgIds);
                // 生成数据文件
                String fileFullPath = exportProcessor.generateFileOp(taskContext, singleExportContext, structIds);
                // The raw file size is read before the file is deleted, since length() of a
                // removed file no longer reflects its content.
                File file = FileUtil.newFile(fileFullPath);
                long fileSize = file.length();
                // 压缩文件
                String zipFilePath = TaskFileUtil.compressFile(taskContext, taskFilePath, taskFilePrefix, fileFullPath);
                //删除源文件
                FileUtil.deleteKd(file);
                File zipFile = FileUtil.newFile(zipFilePath);
                // Zip size is likewise read before the zip is deleted after upload.
                long zipFileSize = zipFile.length();
                // 上传文件
                String uploadFileName = taskContext.getOrgName() + "_" + taskContext.getFileName() + ".zip";
                // 21600 seconds is six hours, the same span added to taskEndTime for
                // fileexpiretime below, so the stored expiry matches the upload's lifetime.
                String fileUrl = TaskFileUtil.uploadFile(zipFilePath, uploadFileName, 21600);
                // 删除zip文件
                FileUtil.deleteKd(zipFile);
                taskEndTime = KDDateUtils.now();
                logger.info("task[{}]执行完成...", taskContext.getTaskId());
                splitTaskObj.set("taskdetailstatus", "C");// 任务详情状态 成功
                splitTaskObj.set("filesize", fileSize);// 数据文件大小
                // Status C and progress 100 mark this task entry complete for the total-status
                // update.
                taskDetailEntry.set("subtaskstatus", "C");
                taskDetailEntry.set("subprocess", 100);
                taskDetailEntry.set("fileexpiretime", KDDateUtils.addSeconds(taskEndTime, 21600));// 文件过期时间
                taskDetailEntry.set("taskendtime", taskEndTime);
                taskDetailEntry.set("zipfilesize", zipFileSize);
                taskDetailEntry.set("zipfileurl", fileUrl);
            } catch (Exception e) {
                logger.error("task[{}]执行失败，失败原因：", taskContext.getTaskId(), e);
                splitTaskObj.set("taskdetailstatus", "D");// 任务详情状态 失败
                String errorTag = ThrowableHelper.toString(e);
                // errortext keeps at most the first 200 characters, e.g. a 250-character trace is
                // cut to 200, while errortext_tag keeps the full text.
                splitTaskObj.set("errortext", errorTag.length() > 200 ? errorTag.substring(0, 200) : errorTag);
                splitTaskObj.set("errortext_tag", errorTag);
                // Setting taskstatus D on exportTask also serves as the flag read in the finally
                // block to copy the failure onto the freshly loaded task.
                taskDetailEntry.set("subtaskstatus", "D");// 任务状态 失败
                // 更新任务公共字段
                exportTask.set("taskstatus", "D");// 任务状态 失败
            } finally {
                // 须保证该对象更新库
                DLock lock = DLock.create("fi.fea.task." + taskContext.getExportId());
                try {
                    // Waits up to 30000 ms, i.e. 30 seconds; if the lock is not obtained, the
                    // entry write-back and the total-status update are both skipped.
                    boolean getLock = lock.tryLock(30000);
                    if(getLock) {
                        // 锁内重新加载任务，只带入本分录与失败状态，不覆盖其他分录已保存的状态
                        DynamicObject current = BusinessDataServiceHelper.loadSingle(taskContext.getExportId(), "fea_export_task");
                        // Places this task's entry into the reloaded task at the index it had in
                        // the earlier load, which relies on entry order being the same in both
                        // loads.
                        current.getDynamicObjectCollection("taskentry").set(taskEntry.indexOf(taskDetailEntry), taskDetailEntry);
                        // Only failure is propagated to the header; a success leaves the stored
                        // overall status for updateTaskTotalStatus to decide.
                        if ("D".equals(exportTask.getString("taskstatus"))) {
                            current.set("taskstatus", "D");
                        }
                        SaveServiceHelper.update(new DynamicObject[]{current});
                        // 更新任务总状态
                        ExportTaskStatusUpdateHelper.updateTaskTotalStatus(taskContext.getExportId(), taskEndTime);
                    }
                } catch (Exception e) {
                    logger.error("update task total process error", e);
                } finally {
                    // unlock runs in every case, including when tryLock returned false.
                    lock.unlock();
                }
            }
        } catch (Exception e) {
            logger.error("build task detail error",e);
            // The message template receives e.getMessage() as its argument, so the stored reason
            // is the exception message only, without the trace.
            ExportTaskStatusUpdateHelper.updateTaskFail(taskContext.getExportId(), taskContext.getTaskId(), ResManager.loadKDString("任务详情构建失败:%s", "FileExportTask_2", "fi-fea-business", e.getMessage()));
        }
        return "success";
    }

    /**
     * Removes from the given set every struct id already recorded on task entries of this export
     * for the same organization and standard entry, so a rerun exports only structures that have
     * no entry yet.
     */
    private void filterStructs(Set<Long> structIds) {
        DynamicObjectCollection structs = QueryServiceHelper.query("fea_export_task", "taskentry.struct struct", new QFilter[]{
                new QFilter("id", "=", taskContext.getExportId()),
                new QFilter("taskentry.org_id", "=", taskContext.getOrgId()),
                new QFilter("taskentry.standardentry", "=", standardEntry),
                new QFilter("taskentry.struct", ">", 0)
        });
        // With no recorded structs there is nothing to remove.
        if (structs.size() == 0) {
            return;
        }
        for (DynamicObject s : structs) {
            structIds.remove(s.getLong("struct"));
        }
    }

    /**
     * Splits one structure's export into page-sized sub-tasks and publishes them, instead of
     * writing the file here. The rows are first gathered into a cached data set whose cache id and
     * row count drive the split. The page size comes from the fea_exportpageconfig row matching
     * the file type and the structure's entity.
     */
    private void handleSingleStruct(AbstractExportProcessor exportProcessor, Set<Long> structIds) {
        DynamicObject structObj = BusinessDataServiceHelper.loadSingleFromCache(structId, "fea_datastructure");
        String entity = structObj.getString("entity");
        QFilter fileFilter = new QFilter("filetype", "=", taskContext.getFileType().getValue());
        QFilter entityFilter = new QFilter("bizobj.number", "=", entity);
        DynamicObject bizConfig = QueryServiceHelper.queryOne("fea_exportpageconfig", "bizobj.number bizobj, filetype, isperiod, pagesize", new QFilter[]{fileFilter, entityFilter});
        int pageSize = bizConfig.getInt("pagesize");
        Map<String, Map<String, String>> handleConfig = GetExportExtHandleFactory.getExtPluginHandleConfig(taskContext.getFileType().getName());
        Map<String, List<IExportExtHandle>> handles = GetExportExtHandleFactory.getExtPluginHandle(handleConfig);
        Map<String, List<DataStructureExportPlanModel>> structureModelMap = ExportPlanStructureProcessor.loadStructure(structIds);
        Map<Long, Long> acctBookMap = getAcctBookMap();
        Set<Long> bizOrgs = new HashSet<>();
        bizOrgs.add(taskContext.getOrgId());
        Map<Long, Set<Long>> bizOrgIds = FeaUtil.getBizOrgIds(bizOrgs, taskContext.getBookType());
        // Unlike the all-structures path, a null bizOrgIds is not checked here before building the
        // context.
        FileSingleExportContext singleExportContext = createExportContext(exportProcessor, handles, structureModelMap, acctBookMap, bizOrgIds);
        IExportWrite fileWrite = exportProcessor.getFileWrite(taskContext, singleExportContext, structId);
        List<IExportExtHandle> handleList = exportProcessor.getWriteHandleList(fileWrite);
        CachedDataSet cachedDataSet = exportProcessor.getCachedDataSet(fileWrite, handleList);
        String cacheId = cachedDataSet.getCacheId();
        // The row count decides between one sub-task and several pages.
        int rowCount = cachedDataSet.getRowCount();
        DynamicObject exportTask = BusinessDataServiceHelper.loadSingle(taskContext.getExportId(), "fea_export_task");
        DynamicObjectCollection taskEntry = exportTask.getDynamicObjectCollection("taskentry");
        DynamicObject taskDetailEntry = taskEntry.stream()
                .filter(obj -> taskContext.getTaskId().equals(obj.getPkValue())).findFirst().get();
        DynamicObjectCollection subTaskEntry = taskDetailEntry.getDynamicObjectCollection("subtaskentry");
        List<Map<String, Object>> splitTaskList = null;
        // A result that fits in one page gets a single row spanning 0 to pageSize and index -1,
        // which marks it as unpaged in the message.
        if (rowCount <= pageSize) {
            splitTaskList = new ArrayList<>(1);
            DynamicObject splitTaskObj = subTaskEntry.addNew();
            splitTaskObj.set("detailstruct", structId);
            splitTaskObj.set("beginindex", 0);
            splitTaskObj.set("endindex", pageSize);
            splitTaskObj.set("taskdetailstatus", "A");// 任务详情状态 等待中
            Map<String, Object> publishBody = createSubTaskPublishMap(cacheId, splitTaskObj, -1);
            splitTaskList.add(publishBody);
        } else {
            // Pages are the row count divided by the page size, rounded up: 2500 rows with page
            // size 1000 give ceil(2.5) = 3 pages covering 0-1000, 1000-2000 and 2000-3000, the
            // last endindex passing the row count.
            double ceil = Math.ceil(rowCount * 1.0 / pageSize);
            int pageNum = (int) ceil;
            splitTaskList = new ArrayList<>(pageNum);
            for (int i = 0; i < pageNum; i++) {
                DynamicObject splitTaskObj = subTaskEntry.addNew();
                splitTaskObj.set("seq", i);
                splitTaskObj.set("detailstruct", structId);
                splitTaskObj.set("beginindex", i * pageSize);
                splitTaskObj.set("endindex", i * pageSize + pageSize);
                splitTaskObj.set("taskdetailstatus", "A");// 任务详情状态 等待中
                // Page indexes in the message start at 1, while seq starts at 0.
                Map<String, Object> publishBody = createSubTaskPublishMap(cacheId, splitTaskObj, i + 1);
                splitTaskList.add(publishBody);
            }
        }
        // The rows are saved and the messages published with publishInDbTranscation inside one new
        // transaction, separate from any transaction the caller holds.
        try (TXHandle h = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{exportTask});
            MessagePublisher pub = MQFactory.get().createSimplePublisher("fi", "fi.fea.task_detail_queue");
            try {
                for (Map<String, Object> taskParam : splitTaskList) {
                    // Capacity 3 with load factor 1 holds the three keys without resizing.
                    Map<String, Object> pubBody = new HashMap<>(3, 1f);
                    pubBody.put("msgType", "");
                    pubBody.put("pubInstance", Instance.getInstanceId());
                    pubBody.put("taskParam", taskParam);
                    pub.publishInDbTranscation("fi", pubBody);
                }
            } finally {
                // The publisher is closed even when a publish throws, and the exception still
                // leaves the transaction block.
                pub.close();
            }
        }
    }

    /**
     * Builds the payload for one sub-task message: the row itself, the shared task context, the
     * cache id that locates the rows, the file prefix and the page index, where -1 marks a single
     * unpaged sub-task.
     */
    private Map<String, Object> createSubTaskPublishMap(String cacheId, DynamicObject splitTaskObj, int index) {
        // Capacity 6 with load factor 1 fits the six keys exactly.
        Map<String, Object> publishBody = new HashMap<>(6, 1f);
        publishBody.put("subTask", splitTaskObj);
        publishBody.put("taskContext", taskContext);
        publishBody.put("standardEntry", standardEntry);
        publishBody.put("cacheId", cacheId);
        publishBody.put("prefixName", taskFilePrefix);
        publishBody.put("index", index);
        return publishBody;
    }
}
