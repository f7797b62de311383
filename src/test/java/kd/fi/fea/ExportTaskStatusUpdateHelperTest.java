/*
 * Checks that starting and then failing an entry through ExportTaskStatusUpdateHelper updates the
 * cached task status, the entry and the task header.
 */
package kd.fi.fea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fea.opservice.export.task.ExportTaskStatusUpdateHelper;

import org.junit.jupiter.api.Test;

class ExportTaskStatusUpdateHelperTest extends ExportTestSupport {

    @Test
    void startThenFailMarksEntryAndHeader() {
        ExportTaskStatusUpdateHelper.startTask(1L, 11L, new Date());
        // The cache holds the task status as a Base64-serialized map under "export/task/1".
        String cached = (String) CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fea").get("export/task/1");
        assertEquals("B", ((Map<?, ?>) SerializationUtils.deserializeFromBase64(cached)).get("status"));
        assertEquals("B", taskEntry(1, 11).getString("subtaskstatus"));

        // The message is 120 characters long: errorinfo keeps the first 100 characters and
        // errorinfo_tag keeps all 120.
        ExportTaskStatusUpdateHelper.updateTaskFail(1L, 11L, "失败".repeat(60));
        DynamicObject task = BusinessDataServiceHelper.loadSingle(1L, "fea_export_task");
        assertEquals("D", task.getString("taskstatus"));
        DynamicObject entry = taskEntry(1, 11);
        assertEquals("D", entry.getString("subtaskstatus"));
        assertEquals("失败".repeat(50), entry.getString("errorinfo"));
        assertTrue(entry.getString("errorinfo_tag").length() == 120);
    }
}
