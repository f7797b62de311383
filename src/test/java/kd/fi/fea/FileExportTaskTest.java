/*
 * Runs the task entries of demo task 1 (XML) and task 2 (CSV) one at a time. It checks entry and
 * header status, progress, the cached zip and its expiry, and file content. It also covers failure
 * followed by a retry, and the business org lookup.
 */
package kd.fi.fea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fea.util.FeaUtil;

import org.junit.jupiter.api.Test;

class FileExportTaskTest extends ExportTestSupport {

    @Test
    void xmlFileOfEachOrgThenTaskDone() {
        run(1, 11, false);
        DynamicObject entry = taskEntry(1, 11);
        assertEquals("C", entry.getString("subtaskstatus"));
        assertEquals(100, entry.getInt("subprocess"));
        assertTrue(entry.getLong("zipfilesize") > 0);
        assertTrue(CacheFactory.getCommonCacheFactory().getTempFileCache().exists(entry.getString("zipfileurl")));
        // The file expires exactly six hours after the entry ends.
        assertEquals(6 * 3600 * 1000L, entry.getDate("fileexpiretime").getTime() - entry.getDate("taskendtime").getTime());
        Map<String, String> files = unzip(entry.getString("zipfileurl"));
        String xml = files.get("总账数据.xml");
        assertTrue(xml.contains("<标准版本>GB/T 24589-2010</标准版本>"), "fixed text");
        assertTrue(xml.contains("<科目表名称>企业会计准则科目表</科目表名称>"), "formula value");
        assertTrue(xml.contains("<期末余额>1500.00</期末余额>"));
        // The voucher structure has its own entry, 13, so the whole-file export of entry 11 leaves
        // it out.
        assertFalse(xml.contains("<记账凭证>"), "the structure with its own task entry is left out");
        // The header stays B while entries 12 and 13 have not run.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(1L, "fea_export_task").getString("taskstatus"));

        run(1, 12, false);
        assertFalse(unzip(taskEntry(1, 12).getString("zipfileurl")).get("总账数据.xml").contains("<期末余额>"), "org 200 has no balances");
        run(1, 13, false);
        DynamicObject task = BusinessDataServiceHelper.loadSingle(1L, "fea_export_task");
        assertEquals("C", task.getString("taskstatus"));
        assertEquals(100, task.getInt("totalprocess"));
        // After the last entry runs, the header and the cached status both show C with 100.
        Map<?, ?> cached = (Map<?, ?>) SerializationUtils.deserializeFromBase64((String) CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("fea").get("export/task/1"));
        assertEquals("C", cached.get("status"));
        assertEquals(100, cached.get("percent"));
    }

    @Test
    void finishedEntryKeepsWhatOtherEntriesSavedMeanwhile() throws Exception {
        // Entry 12 is set to C directly in the table while entry 11 waits for the lock; the test
        // checks that finishing entry 11 keeps that change.
        runWhileTaskLocked(1, 11, () -> sql("update t_fea_exporttaskentry set fsubtaskstatus = 'C' where fentryid = 12"));
        assertEquals("C", taskEntry(1, 11).getString("subtaskstatus"));
        assertEquals("C", taskEntry(1, 12).getString("subtaskstatus"));
    }

    @Test
    void csvFileHasHeaderAndLinePerRecord() {
        String csv = export(2, 21);
        // The header row comes first, every line ends with CRLF, and records appear in the order
        // shown.
        assertEquals("会计年度,科目编码,科目名称,余额方向\r\n2024,1001,库存现金,1\r\n2024,1122,应收账款,1\r\n2024,2202,应付账款,-1\r\n"
                + "2024,6001,主营业务收入,-1\r\n2024,1002,银行存款,1\r\n", csv);
    }

    @Test
    void orgWithoutBookFailsAndRetryStartsAfresh() {
        sql("delete from t_gl_accountbook where forg = 200");
        run(1, 12, false);
        // A retry run on the failed entry still leaves one subtask row, so the retry did not add a
        // second row.
        run(1, 12, true);
        DynamicObject entry = taskEntry(1, 12);
        assertEquals("D", entry.getString("subtaskstatus"));
        assertEquals("D", BusinessDataServiceHelper.loadSingle(1L, "fea_export_task").getString("taskstatus"));
        assertEquals(1, entry.getDynamicObjectCollection("subtaskentry").size());
        DynamicObject subTask = entry.getDynamicObjectCollection("subtaskentry").get(0);
        assertEquals("D", subTask.getString("taskdetailstatus"));
        assertTrue(subTask.getString("errortext").contains("分公司不存在账簿类型为1的会计账簿。"), subTask.getString("errortext"));
        // Org 100 keeps its books and maps to itself and business org 103.
        assertEquals(Map.of(100L, Set.of(100L, 103L)), FeaUtil.getBizOrgIds(Set.of(100L), 1L), "with its business orgs");
    }
}
