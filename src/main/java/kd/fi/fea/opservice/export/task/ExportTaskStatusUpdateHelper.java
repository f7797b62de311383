/*
 * Tracks an export job whose entries are each split into detail rows, keeping the database rows, a
 * shared cache snapshot and zipped output in step. startTask marks an entry and its job "B" and
 * seeds the cache at zero percent. Callers mark detail rows started or failed through direct SQL.
 * When a detail row finishes, updateSubTaskStatus recomputes its entry, zips the finished files,
 * saves, and then rolls entry states up into the job through updateTaskTotalStatus, holding a lock
 * per export.
 */
package kd.fi.fea.opservice.export.task;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.SessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ExportTaskStatusUpdateHelper {

	private static Log logger = LogFactory.getLog(ExportTaskStatusUpdateHelper.class);

	private static DBRoute dbRoute = DBRoute.of("fi");

	/**
	 * Distributed cache key "export/task/<exportId>" holds a Base64-serialized map of status and
	 * percent, kept for 6*60*60 = 21600 seconds.
	 */
	private static SessionlessCache<String> appCache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("fea");

	public static void startTask(Long exportId, Long taskId, Date taskStartTime) {
		String instanceId = Instance.getInstanceId();
		// Both updates share one required transaction; on failure markRollback undoes them and the
		// exception is rethrown, so the cache is written only after both updates succeed.
		try (TXHandle txHandle = TX.required()) {
			try {
				// 设置为进行中，针对主导出任务
				DB.update(dbRoute,
						"update t_fea_exporttaskentry set fsubtaskstatus = ?, ftaskstarttime = ?, fsrvinstance = ? where fentryid = ?",
						new Object[] { "B", taskStartTime, instanceId, taskId });
				DB.update(dbRoute, "update t_fea_exporttask set ftaskstatus = ? where fid = ?",
						new Object[] { "B", exportId });
				Map<String, Object> cache = new HashMap<>();
				cache.put("status", "B");
				cache.put("percent", 0);
				appCache.put("export/task/" + exportId, SerializationUtils.serializeToBase64(cache), 6 * 60 * 60);
			} catch (Exception ex) {
				txHandle.markRollback();
				throw ex;
			}
		}
	}

	/**
	 * Sets one detail row to "B" with plain SQL and leaves the cache unchanged.
	 */
	public static void startTaskDetail(Object subTaskId) {
		DB.execute(dbRoute, "update t_fea_tasksubentry set ftaskdetailstatus = 'B' where fdetailid = ?",
				new Object[] { subTaskId });
	}

	// 任务全部子任务执行完
	public static void updateTaskTotalStatus(Long exportId, Date taskEndTime) {

		// Reloads the whole job so the counts include entries saved by other callers.
		DynamicObject exportTask = BusinessDataServiceHelper.loadSingle(exportId, "fea_export_task");

		DynamicObjectCollection taskentry = exportTask.getDynamicObjectCollection("taskentry");

		int finishTask = 0;
		int errorTask = 0;
		for (DynamicObject task : taskentry) {
			String subtaskstatus = task.getString("subtaskstatus");
			if ("C".equalsIgnoreCase(subtaskstatus)) {
				finishTask++;
			} else if ("D".equalsIgnoreCase(subtaskstatus)) {
				errorTask++;
			}
		}

		// Percent of entries in "C"; e.g. 3 of 4 gives 3*1.0/4*100 = 75.0, and the *1.0 keeps 1 of
		// 3 at 33.33 instead of integer 0.
		exportTask.set("totalprocess", finishTask * 1.0 / taskentry.size() * 100);
		// Any "D" entry fails the job; otherwise the job becomes "C" with an end time only when
		// every entry is "C", and keeps its status while some are pending.
		if (errorTask > 0) {
			exportTask.set("taskstatus", "D");
		} else if (finishTask == taskentry.size()) {
			exportTask.set("taskstatus", "C");
			exportTask.set("endtime", taskEndTime);
		}

		Map<String, Object> cache = new HashMap<>();
		cache.put("status", exportTask.getString("taskstatus"));
		cache.put("percent", exportTask.getInt("totalprocess"));
		SaveServiceHelper.update(exportTask);
		appCache.put("export/task/" + exportId, SerializationUtils.serializeToBase64(cache), 6 * 60 * 60);
	}

	// 子分录、批次完成时更新
	public static void updateSubTaskStatus(Long exportId, Long taskId, Date subTaskEndTime) {

		DynamicObject exportTask = BusinessDataServiceHelper.loadSingle(exportId, "fea_export_task");

		String taskStatus = exportTask.getString("taskstatus");
		// A job already in "C", "D" or "E" is left untouched by later detail completions.
		if ("C".equals(taskStatus) || "D".equals(taskStatus) || "E".equals(taskStatus)) {
			return;
		}

		DynamicObjectCollection taskEntry = exportTask.getDynamicObjectCollection("taskentry");

		// taskId must equal an entry's primary key, or get() throws NoSuchElementException.
		DynamicObject taskDetailEntry = taskEntry.stream().filter(obj -> taskId.equals(obj.getPkValue())).findFirst()
				.get();

		DynamicObjectCollection subTaskEntry = taskDetailEntry.getDynamicObjectCollection("subtaskentry");

		int finishTask = 0;
		int errorTask = 0;
		String url = null;
		boolean subTaskFinish = false;
		List<String> urls = new ArrayList<>();
		// Only "C" rows contribute file URLs; the "C" test ignores case while "D" must match
		// exactly.
		for (DynamicObject task : subTaskEntry) {
			String subtaskstatus = task.getString("taskdetailstatus");
			if ("C".equalsIgnoreCase(subtaskstatus)) {
				url = task.getString("tmpfileurl");
				finishTask++;
				urls.add(url);
			} else if ("D".equals(subtaskstatus)) {
				errorTask++;
			}
		}

		taskDetailEntry.set("subprocess", finishTask * 1.0 / subTaskEntry.size() * 100);
		if (errorTask > 0) {
			taskDetailEntry.set("subtaskstatus", "D");
			exportTask.set("taskstatus", "D");
			subTaskFinish = true;
		} else if (finishTask == subTaskEntry.size()) {
			subTaskFinish = true;
			taskDetailEntry.set("subtaskstatus", "C");
			taskDetailEntry.set("taskendtime", subTaskEndTime);
			// Expiry is six hours after the end time, the same lifetime passed to compress.
			taskDetailEntry.set("fileexpiretime", KDDateUtils.addSeconds(subTaskEndTime, 6 * 60 * 60));

			String zipName = taskDetailEntry.getString("zipname");
			TempFileCache fileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			// Bundles the finished files into "<zipname>.zip" in the temp file cache and returns
			// its URL.
			String zipFileUrl = fileCache.compress(zipName + ".zip", urls.toArray(new String[0]), 6 * 60 * 60);
			int zipFileSize = 0;
			try (InputStream inputStream = fileCache.getInputStream(zipFileUrl);) {
				// Size comes from available(); on IOException it is logged and stays 0 so the
				// update still saves.
				zipFileSize = inputStream.available();
			} catch (IOException e) {
				logger.error("get fileSize error", e);
			}

			taskDetailEntry.set("zipfileurl", zipFileUrl); // zip压缩包
			taskDetailEntry.set("zipfilesize", zipFileSize); // zip压缩包大小
		}
		// Saved before the roll-up because updateTaskTotalStatus reloads the job and must see this
		// entry's new status.
		SaveServiceHelper.update(exportTask);
		if (!subTaskFinish) {
			return;
		}
		// 批次完成时，调用全批次状态更新
		DLock exportLock = DLock.create("fi.fea.task." + exportId);
		try {
			boolean getLock = exportLock.tryLock(30 * 1000);
			if (getLock) {
				updateTaskTotalStatus(exportId, subTaskEndTime);
			}
		} catch (Exception ex) {
			logger.error("导出任务状态更新锁获取失败", ex);
		} finally {
			exportLock.unlock();
		}
	}

	public static void updateTaskFail(Long exportId, Object task, String errorMessage) {
		updateTaskFail(exportId, task, errorMessage, errorMessage);
	}

	public static void updateTaskFail(Long exportId, Object task, String errorMessage, String errMsgTag) {
		// Only the message is cut to its first 100 characters; the tag is stored as given.
		if (errorMessage.length() > 100) {
			errorMessage = errorMessage.substring(0, 100);
		}
		// 设置为失败 - 主导出任务
		DB.update(dbRoute,
				"update t_fea_exporttaskentry set fsubtaskstatus = ?, ferrorinfo=?, ferrorinfo_tag=? where fentryid = ?",
				new Object[] { "D", errorMessage, errMsgTag, task });

		// Any entry failure marks the whole job "D" directly, without the percent or cache refresh
		// that updateTaskTotalStatus does.
		DB.update(dbRoute, "update t_fea_exporttask set ftaskstatus = ? where fid = ?",
				new Object[] { "D", exportId });
	}

	public static void updateSubTaskFail(Object subTask, String errorMessage) {
		updateSubTaskFail(subTask, errorMessage, errorMessage);
	}

	public static void updateSubTaskFail(Object subTask, String errorMessage, String errorMsgTag) {
		if (errorMessage.length() > 100) {
			errorMessage = errorMessage.substring(0, 100);
		}
		// 设置为失败 - 子任务
		DB.execute(dbRoute, "update t_fea_tasksubentry set ftaskdetailstatus = 'D', ferrortext=?, ferrortext_tag=? where fdetailid = ?",
				new Object[] { errorMessage, errorMsgTag, subTask });
	}

	/**
	 * Deletes all detail rows of one entry, matched on fentryid rather than fdetailid.
	 */
	public static void deleteTaskDetail(Long taskId) {
		DB.execute(dbRoute, "delete from t_fea_tasksubentry where fentryid = ?", new Object[] { taskId });
	}
}
