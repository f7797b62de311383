/*
 * Stand-in of the platform's part (not a platform class): the short program that starts the audit-data export as
 * the platform would. It creates the tables, loads a data file (the demo data by default), runs each task entry of
 * the pending export tasks on a thread pool, packages each task's download, records the download log, writes the zip
 * into the folder it is given and prints its entries and the statuses.
 *
 * Usage: ExportStart [output folder, default target/export] [data file, default the demo data]
 */
package kd.bos.start;

import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.H2;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fea.enums.standard.FileTypeEnum;
import kd.fi.fea.opservice.export.task.FileExportTask;
import kd.fi.fea.opservice.export.task.SingleTaskContext;
import kd.fi.fea.opservice.export.task.TaskFileUtil;

public class ExportStart {

    public static void main(String[] args) throws Exception {
        Path outDir = Paths.get(args.length > 0 ? args[0] : "target/export");
        H2.createTables();
        H2.runScript(args.length > 1 ? new FileReader(args[1], StandardCharsets.UTF_8) : demoData());
        RequestContext.get().setCurrUserId(1L);
        Files.createDirectories(outDir);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        for (DynamicObject pending : QueryServiceHelper.query("fea_export_task", "id",
                new QFilter[]{new QFilter("taskstatus", "=", "A")})) {
            DynamicObject task = BusinessDataServiceHelper.loadSingle(pending.getLong("id"), "fea_export_task");
            DynamicObject plan = task.getDynamicObject("plan");
            FileTypeEnum fileType = FileTypeEnum.getByValue(BusinessDataServiceHelper.loadSingle(plan.getLong("group_id"),
                    "fea_standard").getString("filetype"));
            for (DynamicObject entry : task.getDynamicObjectCollection("taskentry")) {
                DynamicObject org = entry.getDynamicObject("org");
                SingleTaskContext context = new SingleTaskContext(task.getLong("id"), entry.getLong("id"), false,
                        plan.getLong("id"), fileType, org.getLong("id"), org.getString("name"), task.getLong("booktype_id"),
                        entry.getString("zipname"));
                pool.submit(new FileExportTask(context, entry.getLong("standardentry"), entry.getLong("struct_id"))).get();
            }
            report(BusinessDataServiceHelper.loadSingle(task.getLong("id"), "fea_export_task"), outDir);
        }
        pool.shutdown();
    }

    private static void report(DynamicObject task, Path outDir) throws Exception {
        System.out.println("export task " + task.getString("number") + ": " + task.getString("taskstatus"));
        DynamicObjectCollection done = task.getDynamicObjectCollection("taskentry");
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject entry : done) {
            String status = entry.getString("subtaskstatus");
            String error = entry.getString("errorinfo");
            for (DynamicObject subTask : entry.getDynamicObjectCollection("subtaskentry")) {
                error = error == null ? subTask.getString("errortext") : error;
            }
            System.out.println("  " + entry.getDynamicObject("org").getString("name") + " " + entry.getString("zipname") + ": "
                    + status + ("D".equals(status) ? " " + error.split("\\R")[0] : ""));
            orgIds.add(entry.getLong("org_id"));
        }
        done.removeIf(entry -> !"C".equals(entry.getString("subtaskstatus")));
        if (done.isEmpty()) {
            return;
        }
        String url = TaskFileUtil.handleExportTaskDownloadFile(task.getString("id"), done, null, null);
        TaskFileUtil.saveDownloadLog(orgIds, task.getLong("plan_id"));
        Path zip = outDir.resolve(task.getString("number") + ".zip");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            Files.copy(in, zip, StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println("  download " + zip);
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                ZipEntry zipEntry = entries.nextElement();
                System.out.println("    " + zipEntry.getName() + " (" + zipEntry.getSize() + " bytes)");
            }
        }
    }

    private static Reader demoData() {
        return new InputStreamReader(ExportStart.class.getClassLoader().getResourceAsStream("kd/bos/demo-data.sql"),
                StandardCharsets.UTF_8);
    }
}
