/*
 * Base class for the export tests. Before each test it empties every table, runs the demo data
 * script and sets the current user to 1. Its static helpers run one task entry synchronously as
 * the thread pool would and read the zip that the entry cached. They also narrow plan 1 to chosen
 * structures and count substrings in exported text.
 */
package kd.fi.fea;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.H2;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fea.enums.standard.FileTypeEnum;
import kd.fi.fea.opservice.export.task.FileExportTask;
import kd.fi.fea.opservice.export.task.SingleTaskContext;

import org.junit.jupiter.api.BeforeEach;

/**
 * 测试基类：每个用例前清空各表并加载演示数据
 */
public abstract class ExportTestSupport {

    @BeforeEach
    void loadDemoData() {
        emptyTables();
        H2.runScript(new InputStreamReader(getClass().getClassLoader().getResourceAsStream("kd/bos/demo-data.sql"),
                StandardCharsets.UTF_8));
        RequestContext.get().setCurrUserId(1L);
    }

    static void emptyTables() {
        H2.createTables();
        try (Connection c = H2.open(); Statement s = c.createStatement()) {
            List<String> tables = new ArrayList<>();
            // Names are collected first because running another statement on the same Statement
            // closes its open ResultSet.
            try (ResultSet rs = s.executeQuery("select table_name from information_schema.tables where table_schema = 'public'")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            for (String table : tables) {
                // Names are quoted so they are used exactly as the schema lists them.
                s.execute("truncate table \"" + table + "\"");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void sql(String sql) {
        DB.update(DBRoute.of("fi"), sql, new Object[0]);
    }

    static DynamicObject taskEntry(long exportId, long entryId) {
        return BusinessDataServiceHelper.loadSingle(exportId, "fea_export_task").getDynamicObjectCollection("taskentry")
                .stream().filter(e -> e.getLong("id") == entryId).findFirst().get();
    }

    /** 按任务分录运行导出，如平台线程池所做 */
    static void run(long exportId, long entryId, boolean retry) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(exportId, "fea_export_task");
        DynamicObject entry = taskEntry(exportId, entryId);
        // The file type comes from the standard that the plan's group points to.
        DynamicObject standard = BusinessDataServiceHelper.loadSingle(task.getDynamicObject("plan").getLong("group_id"), "fea_standard");
        SingleTaskContext context = new SingleTaskContext(exportId, entryId, retry, task.getLong("plan_id"),
                FileTypeEnum.getByValue(standard.getString("filetype")), entry.getLong("org_id"),
                entry.getDynamicObject("org").getString("name"), task.getLong("booktype_id"), entry.getString("zipname"));
        // call runs on the calling thread, so the export has finished by the time run returns.
        new FileExportTask(context, entry.getLong("standardentry"), entry.getLong("struct_id")).call();
    }

    /** 持有导出任务锁时在另一线程运行任务分录，待其等锁时执行whileWaiting，再释放锁 */
    static void runWhileTaskLocked(long exportId, long entryId, Runnable whileWaiting) throws InterruptedException {
        DLock lock = DLock.create("fi.fea.task." + exportId);
        // The lock takes the same name the export uses for this task, so the export thread blocks
        // on it.
        lock.tryLock(0);
        Thread export = new Thread(() -> run(exportId, entryId, false));
        export.start();
        // Polls every 10 ms until the export thread is in a timed wait, taken as it waiting on the
        // lock, or has ended.
        while (export.isAlive() && export.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        try {
            whileWaiting.run();
        } finally {
            // The lock is released in finally so the export can finish and join returns even if
            // whileWaiting throws.
            lock.unlock();
        }
        export.join();
    }

    /** 缓存中zip文件的各文件内容 */
    static Map<String, String> unzip(String url) {
        Map<String, String> files = new LinkedHashMap<>();
        // Entries go into a LinkedHashMap in zip order, which tests compare; transferTo reads only
        // the current entry.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                zip.transferTo(out);
                files.put(entry.getName(), out.toString(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return files;
    }

    /** 运行任务分录，返回其数据文件的内容 */
    static String export(long exportId, long entryId) {
        run(exportId, entryId, false);
        // Only the first file is returned, so this suits entries whose zip holds one file.
        return unzip(taskEntry(exportId, entryId).getString("zipfileurl")).values().iterator().next();
    }

    /** 方案1只保留这些数据结构，由总部的整文件任务分录导出 */
    static String exportOnly(String structIds) {
        // structIds goes into the SQL exactly as written, as a comma list like "5,6".
        sql("delete from t_fea_planstruct where fid = 1 and fstruct not in (" + structIds + ")");
        return export(1, 11);
    }

    static int count(String text, String part) {
        // Limit -1 keeps trailing empty strings so a match at the very end still counts, and quote
        // makes the part literal; for example "a<x>b<x>" splits into "a", "b", "", which gives 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
