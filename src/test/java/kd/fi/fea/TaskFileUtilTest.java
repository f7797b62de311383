/*
 * Checks how TaskFileUtil packs task 1 for download: each entry's cached zip goes into one zip
 * with org folders. It also covers progress reporting, removal of the temporary folder and
 * cancellation. The rest covers the expiry check, deleting cached files and writing download logs.
 */
package kd.fi.fea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fea.opservice.export.task.TaskFileUtil;
import kd.fi.fea.util.FileUtil;

import org.junit.jupiter.api.Test;

class TaskFileUtilTest extends ExportTestSupport {

    /**
     * Temporary file cache in which the zips are stored and later checked for existence.
     */
    private final TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

    /** 缓存一个zip（其中一个文件），记到任务分录上（分公司的已过期） */
    private byte[] cacheZip(long entryId, String fileName, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip is closed before toByteArray so that the bytes hold the complete archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(fileName));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        String url = cache.saveAsUrl(entryId + ".zip", new ByteArrayInputStream(bytes.toByteArray()), 600);
        // Entry 12 expires one hour in the past and the other entries six hours ahead.
        sql("update t_fea_exporttaskentry set fzipfileurl = '" + url + "', ffileexpiretime = dateadd(hour, "
                + (entryId == 12 ? -1 : 6) + ", now()) where fentryid = " + entryId);
        return bytes.toByteArray();
    }

    @Test
    void packagesEveryOrgsFilesThenExpiredOnesRefuse() throws Exception {
        cacheZip(11, "总账数据.xml", "<root>总部</root>");
        cacheZip(12, "总账数据.xml", "<root>分公司</root>");
        byte[] pages = cacheZip(13, "记账凭证_1.xml", "<root>第1页</root>");
        DynamicObject task = BusinessDataServiceHelper.loadSingle(1L, "fea_export_task");
        List<Integer> progress = new ArrayList<>();
        // Progress values are collected through the callback; the last argument supplies false.
        Map<String, String> files = unzip(TaskFileUtil.handleExportTaskDownloadFile("1", task, progress::add, () -> false));
        // Single-file zips are unpacked into org folders, while entry 13's zip is kept whole as
        // 记账凭证.zip and compared through the same UTF-8 decoding that unzip applies.
        assertEquals(Map.of("总部/总账数据.xml", "<root>总部</root>", "分公司/总账数据.xml", "<root>分公司</root>",
                "总部/记账凭证.zip", new String(pages, StandardCharsets.UTF_8)), files);
        assertEquals(100, progress.get(progress.size() - 1));
        // The temporary folder for task 1 is gone after packing.
        assertFalse(new File(FileUtil.getUserTempPath() + "/ziptmp/1").exists());
        // When the last argument supplies true, the result is null.
        assertNull(TaskFileUtil.handleExportTaskDownloadFile("1", task, null, () -> true));

        DynamicObjectCollection entries = task.getDynamicObjectCollection("taskentry");
        // Expired entry 12 makes the check throw with this message.
        assertEquals("该任务部分文件已过期，请重新导出。", assertThrows(KDBizException.class,
                () -> TaskFileUtil.checkFileExistsByTime(entries)).getMessage());
        // Entry 12 is removed only from the loaded collection, after which the check passes.
        entries.remove(1);
        TaskFileUtil.checkFileExistsByTime(entries);
        String url = taskEntry(1, 13).getString("zipfileurl");
        TaskFileUtil.delete(List.of(url));
        assertFalse(cache.exists(url));
        // With entry 13's cached file deleted, the download throws.
        assertThrows(KDBizException.class, () -> TaskFileUtil.handleExportTaskDownloadFile("1", task, null, null));
    }

    @Test
    void downloadLogPerOrg() {
        // One log row is expected per org.
        TaskFileUtil.saveDownloadLog(Set.of(100L, 200L), 1L);
        DynamicObjectCollection logs = QueryServiceHelper.query("fea_exportlog", "user, datetime, filetype, org, plan",
                new QFilter[0], "org", -1);
        assertEquals(2, logs.size());
        assertEquals(List.of(100L, 200L), logs.stream().map(log -> log.getLong("org")).toList());
        for (DynamicObject log : logs) {
            // User 1 is the one set before each test in the base class.
            assertEquals(1L, log.getLong("user"));
            assertEquals("xml", log.getString("filetype"));
            assertEquals(1L, log.getLong("plan"));
            assertFalse(log.getDate("datetime") == null);
        }
    }
}
