/*
 * Runs the account structure alone as entry 14 of task 1 and checks paging. It looks at the
 * subtask rows with their index ranges and statuses and at the page files inside the entry's zip.
 * It also checks how page status reaches the entry and the task.
 */
package kd.fi.fea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 会计科目结构（5行）单独作为导出任务1的唯一任务分录，按页导出
 */
class FileExportSplitTaskTest extends ExportTestSupport {

    @BeforeEach
    void accountStructureEntry() {
        // Removing task 1's other entries makes entry 14 the only one, so its result alone decides
        // the task status.
        sql("delete from t_fea_exporttaskentry where fid = 1");
        sql("insert into t_fea_exporttaskentry (fentryid, fid, forg, fstandardentry, fstruct, fzipname) "
                + "values (14, 1, 100, 1, 2, '会计科目')");
    }

    @Test
    void pagesAreWrittenInOrderThenZipped() {
        // A page size of 2 over five rows gives pages [0,2), [2,4) and [4,6); endindex is the
        // start plus the page size even on the short last page.
        sql("update t_fea_exportpageconfig set fpagesize = 2 where fbizobj = 'bd_accountview'");
        run(1, 14, false);
        DynamicObject entry = taskEntry(1, 14);
        DynamicObjectCollection subTasks = entry.getDynamicObjectCollection("subtaskentry");
        assertEquals(3, subTasks.size());
        for (int i = 0; i < 3; i++) {
            DynamicObject subTask = subTasks.get(i);
            assertEquals(i * 2, subTask.getInt("beginindex"));
            assertEquals(i * 2 + 2, subTask.getInt("endindex"));
            assertEquals("C", subTask.getString("taskdetailstatus"));
            assertTrue(subTask.getLong("filesize") > 0 && subTask.getString("tmpfileurl") != null);
        }
        assertEquals("C", entry.getString("subtaskstatus"));
        Map<String, String> files = unzip(entry.getString("zipfileurl"));
        // Page files are numbered from 1 in page order and hold 2, 2 and 1 accounts.
        assertEquals(List.of("会计科目_1.xml", "会计科目_2.xml", "会计科目_3.xml"), new ArrayList<>(files.keySet()));
        assertEquals(List.of(2, 2, 1), files.values().stream().map(xml -> count(xml, "<科目>")).toList());
        // Rows within a page keep account order, with 1001 before 1122.
        assertTrue(files.get("会计科目_1.xml").indexOf("1001") < files.get("会计科目_1.xml").indexOf("1122"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(1L, "fea_export_task").getString("taskstatus"));
    }

    @Test
    void pageStatusWaitsForTheExportTaskLock() throws Exception {
        // While the test holds the lock the entry must not yet be C; once the lock is released it
        // reaches C.
        runWhileTaskLocked(1, 14, () -> assertNotEquals("C", taskEntry(1, 14).getString("subtaskstatus")));
        assertEquals("C", taskEntry(1, 14).getString("subtaskstatus"));
    }

    @Test
    void onePageWhenPageSizeCoversTheRows() {
        run(1, 14, false);
        DynamicObject entry = taskEntry(1, 14);
        assertEquals(1, entry.getDynamicObjectCollection("subtaskentry").size());
        Map<String, String> files = unzip(entry.getString("zipfileurl"));
        // With a single page the file name has no page suffix.
        assertEquals(5, count(files.get("会计科目.xml"), "<科目>"));
    }

    @Test
    void failedPageFailsEntryAndTask() {
        // The bill name "1 科目" makes the page fail; the error text quotes it, and status D passes
        // on to the entry and the task.
        sql("update t_fea_datastructure set fbillname = '1 科目' where fid = 2");
        run(1, 14, false);
        DynamicObject entry = taskEntry(1, 14);
        DynamicObject subTask = entry.getDynamicObjectCollection("subtaskentry").get(0);
        assertEquals("D", subTask.getString("taskdetailstatus"));
        assertTrue(subTask.getString("errortext").contains("1 科目"), subTask.getString("errortext"));
        assertEquals("D", entry.getString("subtaskstatus"));
        assertEquals("D", BusinessDataServiceHelper.loadSingle(1L, "fea_export_task").getString("taskstatus"));
    }
}
