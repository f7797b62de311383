/*
 * Exports one slice of a cached dataset to a local file, uploads it, records the result on the
 * sub-task row, then refreshes the parent export's status. call() loads the plan, processor,
 * extension handles and structure, and builds a write context from them. It then restores the
 * cached dataset, optionally narrows it to this sub-task's row range, writes and uploads the file,
 * and deletes the local copy. Any failure is written to the row instead. In every case the finally
 * block takes a distributed lock keyed by the export id before updating the aggregate status.
 */
package kd.fi.fea.opservice.export.task;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.fi.fea.model.DataStructureExportPlanModel;
import kd.fi.fea.model.PlanInfo;
import kd.fi.fea.opservice.export.builder.context.FileSingleExportContext;
import kd.fi.fea.opservice.export.builder.context.StructureSingleExportContext;
import kd.fi.fea.opservice.export.builder.ext.IExportExtHandle;
import kd.fi.fea.opservice.export.builder.selectprop.GetSelectPropertisHandle;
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
 *
 * 异步执行导出的任务，分页执行，互不影响
 *
 */
public class FileExportSplitTask extends AbstractExportTask implements Callable<String> {
	private static Log logger = LogFactory.getLog(FileExportSplitTask.class);

	private DynamicObject subTask;

	/**
	 * File number; only the indexed constructor sets it, and it appears in both the local and
	 * uploaded file names.
	 */
	private Integer index;

	private String cachedId;

	private Integer beginIndex;

	/**
	 * Row count for this slice, derived as endindex minus beginindex; for example, 1000 and 2000
	 * give a limit of 1000.
	 */
	private Integer limit;

	/**
	 * Local directory that receives the written file; it is also passed to the processor factory.
	 */
	private String parentPath = FileUtil.getUserTempPath();

	private String prefixName;

	/**
	 * True only when the indexed constructor was used; it selects range slicing and numbered file
	 * names in call().
	 */
	private boolean hasIndex = false;

	/**
	 * Stays null unless the export succeeds, so a failed run passes null to the status update.
	 */
	private Date subTaskEndTime;

	public FileExportSplitTask(DynamicObject subTask, SingleTaskContext taskContext, Long standardEntry,
			String cachedId, String prefixName, Integer index) {
		this.standardEntry = standardEntry;
		this.taskContext = taskContext;
		this.subTask = subTask;
		this.index = index;
		this.cachedId = cachedId;
		this.beginIndex = subTask.getInt("beginindex");
		int endIndex = subTask.getInt("endindex");
		this.limit = endIndex - beginIndex;
		this.prefixName = prefixName;
		hasIndex = true;
	}

	/**
	 * Non-indexed form: the whole cached dataset goes to a single file, and beginIndex, limit and
	 * index stay null.
	 */
	public FileExportSplitTask(DynamicObject subTask, SingleTaskContext taskContext, Long standardEntry, String cacheId,
			String prefixName) {
		this.taskContext = taskContext;
		this.standardEntry = standardEntry;
		this.subTask = subTask;
		this.cachedId = cacheId;
		this.prefixName = prefixName;
	}

	@Override
	public String call() {
		try {
			logger.info("subtask[{}]开始执行", subTask.getPkValue());
			ExportTaskStatusUpdateHelper.startTaskDetail(subTask.getPkValue());
			PlanInfo planInfo = ExprotPlanProcessor.loadExprotPlan(taskContext.getPlanId());
			AbstractExportProcessor exportProcessor = ExportProcessorFactory.getProcessor(parentPath, planInfo);
			Long structId = subTask.getLong("detailstruct");
			// 获取导出的扩展
			Map<String, Map<String, String>> handleConfig = GetExportExtHandleFactory.getExtPluginHandleConfig(
					taskContext.getFileType().getName());
			Map<String, List<IExportExtHandle>> handles =
					GetExportExtHandleFactory.getExtPluginHandle(handleConfig);
			Map<String, List<DataStructureExportPlanModel>> structureModelMap = ExportPlanStructureProcessor
					.loadStructure(Collections.singleton(structId));
			Map<Long, Long> acctBookMap = getAcctBookMap();
			Set<Long> bizOrgs = new HashSet<>();
			bizOrgs.add(taskContext.getOrgId());
			Map<Long, Set<Long>> bizOrgIds = FeaUtil.getBizOrgIds(bizOrgs, taskContext.getBookType());
			FileSingleExportContext singleExportContext = createExportContext(
					exportProcessor, handles, structureModelMap, acctBookMap, bizOrgIds);
			IExportWrite exportWrite = exportProcessor.getFileWrite(taskContext, singleExportContext, structId);
			List<IExportExtHandle> handleList = exportProcessor.getWriteHandleList(exportWrite);
			StructureSingleExportContext context = exportWrite.getContext();
			String selectPropertis = new GetSelectPropertisHandle(context).getSelectPropertis();
			// Each handle receives the previous result, so the select list is refined in
			// handle-list order.
			for (IExportExtHandle handle : handleList) {
				selectPropertis = handle.getSelectPropertis(context, selectPropertis);
			}
			CachedDataSet cacheDataSet = Algo.getCacheDataSet(cachedId);
			// The Algo key includes the sub-task's primary key, so concurrent sub-tasks get
			// distinct names.
			DataSet dataSet = cacheDataSet.toDataSet(Algo.create("fi.fea.detailtask." + subTask.getPkValue()), false);
			String filePath = "";
			String uploadName = "";
			// With beginindex 1000, endindex 2000 and index 3, rows 1000 onward (1000 of them) go
			// to prefixName + "3" and upload as fileName_3 with the processor's extension.
			if (hasIndex) {
				dataSet = dataSet.limit(beginIndex, limit);
				filePath = parentPath + File.separator + prefixName + index + exportProcessor.getFileExtName();
				uploadName = taskContext.getFileName() + "_" + index + exportProcessor.getFileExtName();
			} else {
				// The single file always uses suffix "1" locally and uploads under the bare file
				// name.
				filePath = parentPath + File.separator + prefixName + "1" + exportProcessor.getFileExtName();
				uploadName = taskContext.getFileName() + exportProcessor.getFileExtName();
			}
			exportProcessor.writeFile(taskContext, filePath, exportWrite, dataSet, handleList);
			// The file size is read after upload but before deletion, because the local file is
			// needed for it.
			String fileUrl = TaskFileUtil.uploadFile(filePath, uploadName, 6 * 60 * 60);
			File file = FileUtil.newFile(filePath);
			long fileSize = file.length();
			// 上传后删除本地文件
			FileUtil.deleteKd(file);
			// This is set only after the upload and cleanup succeed; the status update in finally
			// relies on it.
			subTaskEndTime = KDDateUtils.now();
			DB.execute(DBRoute.of("fi"),
					"update t_fea_tasksubentry set ftaskdetailstatus = 'C', ferrortext=?, ftmpfileurl=?,ffilesize=? where fdetailid = ?",
					new Object[] { cachedId, fileUrl, fileSize, subTask.getPkValue() });
			logger.info("subtask[{}]执行完成...", subTask.getPkValue());
		} catch (Throwable ex) {
			logger.error("subtask[{}]执行失败，失败原因：{}", subTask.getPkValue(), ex);
			String errorTag = ThrowableHelper.toString(ex);
			// Text over 255 characters is stored cut to its first 200; for example, a
			// 300-character trace keeps characters 0 to 199. The full text goes to ferrortext_tag.
			String error = errorTag.length() > 255 ? errorTag.substring(0, 200) : errorTag;
			DB.execute(DBRoute.of("fi"),
					"update t_fea_tasksubentry set ftaskdetailstatus = 'D', ferrortext=?, ferrortext_tag=? where fdetailid = ?",
					new Object[] { error, errorTag, subTask.getPkValue() });
			// The finally block still runs after this return, so the parent status is refreshed on
			// failure too.
			return "fail";
		} finally {
			// 状态更新读改写整个导出任务，与其他分录共用导出任务锁
			DLock lock = DLock.create("fi.fea.task." + taskContext.getExportId());
			try {
				// The call waits up to 30 seconds; if the lock is not obtained, the parent status
				// is left unchanged for this sub-task.
				boolean getLock = lock.tryLock(30 * 1000);
				if (getLock) {
					logger.info("[分布式锁]%获取到状态更新锁");
					ExportTaskStatusUpdateHelper.updateSubTaskStatus(taskContext.getExportId(), taskContext.getTaskId(),subTaskEndTime);
				} else {
					logger.error("[分布式锁]%获取到状态更新锁失败");
				}
			} catch (Exception ex) {
				logger.error("update lock error", ex);
			} finally {
				lock.unlock();
				logger.info("[分布式锁]%释放状态更新锁");
			}
		}
		// Reached only when no Throwable was caught; the catch path has already returned "fail".
		return "success";
	}
}
