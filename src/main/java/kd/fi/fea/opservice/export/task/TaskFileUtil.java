/*
 * Packs export-task files into zip archives and moves them through the platform's temporary file
 * cache. handleExportTaskDownloadFile first confirms that every task entry's cached zip still
 * exists. It copies each one into a per-export temp directory, keeping structured entries as
 * <pk>.zip and unpacking the first entry of the others as <pk><ext>. It then zips everything into
 * one archive with organization names as folders and each entry's zipname as the file name,
 * uploads it with uploadFile and deletes the temp directory in a finally block. Progress goes to
 * the update callback, rising to 40 while collecting, to 80 while packing, then 100. stopHandler
 * can end the run with a null result at several checkpoints.
 */
package kd.fi.fea.opservice.export.task;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.SecurityUtils;
import kd.fi.fea.enums.standard.FileTypeEnum;
import kd.fi.fea.util.FileUtil;
import kd.fi.fea.util.ThrowableHelper;

import org.apache.commons.io.FilenameUtils;

public class TaskFileUtil {

    private static Log logger = LogFactory.getLog(TaskFileUtil.class);


    /**
     * Uses a timestamp precise only to the minute, so two calls in the same minute yield the same
     * localized name.
     */
    public static String getDownloadName(){
        String timeStr = new SimpleDateFormat("yyyyMMddHHmm").format(KDDateUtils.now());
        return ResManager.loadKDString("审计文件导出-%s.zip", "TaskFileUtil_1",
                "fi-fea-business", timeStr);
    }


    /**
     * Throws on the first entry whose fileexpiretime has been reached. A null expiry time is never
     * treated as expired, and an empty collection passes.
     */
    public static void checkFileExistsByTime(DynamicObjectCollection taskEntry){
        Date now = new Date();
        for (DynamicObject task : taskEntry) {
            Date expireTime = task.getDate("fileexpiretime");
            // Because the test is !now.before(expireTime), an expiry equal to the current instant
            // already counts as expired.
            if(expireTime != null && !now.before(expireTime)){
                throw new KDBizException(ResManager.loadKDString("该任务部分文件已过期，请重新导出。", "TaskFileUtil_0",
                        "fi-fea-business"));
            }
        }

    }

    /**
     * Writes taskFilePath/<namePrefix><fileName>.zip holding one deflated entry with sourceFile's
     * bytes and returns that path. Any IOException is rethrown wrapped in a RuntimeException.
     */
    public static String compressFile(SingleTaskContext taskContext, String taskFilePath, String namePrefix, String sourceFile) {
        String zipFilePath = taskFilePath + File.separator  + namePrefix + taskContext.getFileName() + ".zip";
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        ZipOutputStream out = null;
        try {
            fos = new FileOutputStream(SecurityUtils.normalize(zipFilePath));
            bos = new BufferedOutputStream(fos);
            out = new ZipOutputStream(bos);
            // The entry name comes from the context rather than from sourceFile. For example,
            // fileName "ledger" with fileType "xml" gives the entry "ledger.xml".
            String entryPath = taskContext.getFileName() + "." + taskContext.getFileType();
            ZipEntry entry = new ZipEntry(entryPath);
            entry.setMethod(ZipEntry.DEFLATED);
            out.putNextEntry(entry);
            // 读取文件并写入到zip输出流
            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(SecurityUtils.normalize(sourceFile)))) {
                int n = 0;
                byte[] buf = new byte[1024];
                while ((n = bufferedInputStream.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }

            out.closeEntry();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Streams are closed from the outermost inward. Closing the ZipOutputStream also
            // closes the streams it wraps, so the later closes are repeats whose errors are only
            // logged.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error("close resource error", e);
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    logger.error("close resource error", e);
                }
            }
            closeOutStream(fos);

        }
        return zipFilePath;
    }

    /**
     * 处理导出任务文件下载，将导出任务中的文件打包，并设置下载文件名等
     */
    public static String handleExportTaskDownloadFile(String exportId, DynamicObject exportTask, Consumer<Integer> update, Supplier<Boolean> stopHandler) {
        // Delegates with the entry collection stored under "taskentry".
        DynamicObjectCollection taskEntry = exportTask.getDynamicObjectCollection("taskentry");
        return handleExportTaskDownloadFile(exportId, taskEntry, update, stopHandler);
    }

    /**
     * 处理导出任务文件下载
     * @param taskEntry 导出任务的分录，包含了所有需要打包的文件（缓存url）
     */
    public static String handleExportTaskDownloadFile(String exportId, DynamicObjectCollection taskEntry, Consumer<Integer> update, Supplier<Boolean> stopHandler) {
        TempFileCache fileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        int totalPercent = 0; //进度百分比
        // The entry count is the denominator for progress in the collection phase.
        int totalStep = taskEntry.size();
        //校验zip文件是否过期
        for (DynamicObject task : taskEntry) {
            String zipfileurl = task.getString("zipfileurl"); //缓存地址
            boolean fileExists = fileCache.exists(zipfileurl);
            if (!fileExists) {
                throw new KDBizException(ResManager.loadKDString("该任务部分文件已过期，请重新导出。", "TaskFileUtil_0",
                        "fi-fea-business"));
            }
        }
        //下载缓存的文件至临时目录
        String parentPath = FileUtil.getUserTempPath() + "/ziptmp/" + exportId;
        // Each export gets its own directory named by exportId, which the outer finally removes.
        createDirectory(parentPath);
        try {
            //按组织分类后的文件集合
            Map<Long, List<File>> orgFileMap = new HashMap<>(5, 1.0f);
            //key:组织id, value组织名
            Map<Long, String> orgNameMap = new HashMap<>(5, 1.0f);
            //taskEntry的主键与文件名的映射关系，用于命名导出后的zip包内的文件名
            Map<String, String> taskEntryNameMap = new HashMap<>(5, 1.0f);
            //1.1处理taskentry中的文件
            int totalFileCount = 0;
            // 按组织归集文件：有结构的任务保留为<主键>.zip，
            // 否则解压出其中的文件并命名为<主键>.<扩展名>
            for (DynamicObject task : taskEntry) {
                // A stop request returns null here, and the outer finally still deletes the temp
                // directory.
                if (stopHandler != null && stopHandler.get()) {
                    return null;
                }
                String zipfileurl = task.getString("zipfileurl"); //缓存地址
                Long structId = task.getLong("struct_id");
                DynamicObject org = task.getDynamicObject("org");
                Long orgId = org.getLong("id");
                String orgName = org.getString("name");
                orgNameMap.put(orgId, orgName);
                // Maps the primary key to zipname. The key later comes back as the stem of the
                // temp file name and is turned into the final entry name.
                taskEntryNameMap.put(task.getPkValue().toString(), task.getString("zipname"));

                List<File> orgFiles;
                // Entries of the same organization share one file list. If an organization id
                // appears with different names, the last name read is used.
                if (orgFileMap.containsKey(orgId)) {
                    orgFiles = orgFileMap.get(orgId);
                } else {
                    orgFiles = new ArrayList<File>(5);
                    orgFileMap.put(orgId, orgFiles);
                }

                InputStream in = null;
                FileOutputStream out = null;
                try {
                    in = fileCache.getInputStream(zipfileurl);
                    // 将附件文件重命名
                    File tmpFile = new File(SecurityUtils.normalize(parentPath), FilenameUtils.getName(task.getPkValue() + ".zip")); // 临时文件
                    // The cached zip is copied to <pk>.zip inside parentPath; getName strips any
                    // directory part from that name.
                    out = new FileOutputStream(tmpFile);
                    byte[] buf = new byte[1024];
                    int len = 0;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    // Structured entries stay zipped. The continue skips the counter increment and
                    // progress step below, so the count is raised here instead, and the finally
                    // still closes both streams.
                    if (structId > 0) {
                        orgFiles.add(tmpFile);
                        totalFileCount++;
                        // 跳过本轮的进度更新
                        continue;
                    } else { // 当为未分组件时，取出zip中的文件并按主键重命名
                        // 解压文件
                        ZipFile zipFile = null;
                        try {
                            zipFile = new ZipFile(tmpFile);
                            // Only the first entry of the cached zip is extracted. A zip with no
                            // entries adds nothing to the organization's list.
                            Enumeration<? extends ZipEntry> entries = zipFile.entries(); // 只取第一个文件
                            if (entries.hasMoreElements()) {
                                ZipEntry zipEntry = entries.nextElement();
                                InputStream entryIn = zipFile.getInputStream(zipEntry);

                                // The extension keeps its dot. For example, primary key 1001 with
                                // the entry "report.xml" becomes "1001.xml".
                                File destFile = new File(SecurityUtils.normalize(parentPath), SecurityUtils.normalize(task.getPkValue() + TaskFileUtil.getFileExtension(zipEntry.getName())));
                                FileOutputStream entryOut = null;
                                try {
                                    entryOut = new FileOutputStream(destFile);
                                    while ((len = entryIn.read(buf)) > 0) {
                                        entryOut.write(buf, 0, len);
                                    }
                                    orgFiles.add(destFile);
                                    entryIn.close();
                                } finally {
                                    if (entryOut != null) {
                                        entryOut.close();
                                    }
                                }
                            }

                        } finally {
                            if (zipFile != null) {
                                zipFile.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in copying or unzipping is logged and rethrown as a
                    // KDBizException carrying the throwable's text.
                    logger.error("file trans error", e);
                    throw new KDBizException(ThrowableHelper.toString(e));
                } finally {
                    closeInputStream(in);
                    closeOutStream(out);
                }
                totalFileCount++;
                // Each unstructured entry adds (int)(40 / totalStep). With 3 entries each step
                // adds 13, giving 39, and the value is then forced to 40.
                totalPercent += (int) ((1.0 / totalStep) * 100 * 0.4);
                if (update != null) {
                    update.accept(totalPercent);
                }
            }
            totalPercent = 40;
            if (update != null) {
                update.accept(totalPercent);
            }
            //按组织打包，最终zip包内一级文件夹为组织名
            if (stopHandler != null && stopHandler.get()) {
                return null;
            }
            // The final archive sits in the same temp directory but is not in orgFileMap, so it is
            // never packed into itself.
            File uploadFile = new File(SecurityUtils.normalize(parentPath + "/" + exportId + ".zip"));
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            ZipOutputStream out = null;
            try {
                fos = new FileOutputStream(uploadFile);
                bos = new BufferedOutputStream(fos);
                out = new ZipOutputStream(bos);
                // 已经只有导出的文件，因此直接压缩
                for (Map.Entry<Long, List<File>> entry : orgFileMap.entrySet()) {
                    List<File> files = entry.getValue();
                    // 文件按组打包压缩处理
                    for (File f : files) {
                        if (stopHandler != null && stopHandler.get()) {
                            return null;
                        }
                        // 构建zip文件夹为组织名，文件名为分录的zipname+扩展名
                        String[] nameAndExt = getFileNameAndExtension(f.getName());
                        // For example, "1001.xml" with zipname "Ledger" in organization "Head
                        // Office" becomes "Head Office/Ledger.xml". A duplicate entry name makes
                        // putNextEntry throw, which surfaces as a KDBizException.
                        ZipEntry zipEntry = new ZipEntry(orgNameMap.get(entry.getKey()) + "/" + taskEntryNameMap.get(nameAndExt[0]) + nameAndExt[1]);
                        zipEntry.setMethod(ZipEntry.DEFLATED);
                        out.putNextEntry(zipEntry);
                        try (BufferedInputStream in = new BufferedInputStream(
                                new FileInputStream(f))) {
                            int n = 0;
                            byte[] buf = new byte[1024];
                            while ((n = in.read(buf)) != -1) {
                                out.write(buf, 0, n);
                            }
                        }

                        out.closeEntry();
                        // totalFileCount is raised once per task entry in either branch, so it
                        // equals the entry count. With 4 files each adds 10, taking progress from
                        // 40 to 80.
                        totalPercent += (int) ((1.0 / totalFileCount) * 100 * 0.4);
                        if (update != null) {
                            update.accept(totalPercent);
                        }

                    }
                }

            } catch (Exception e) {
                logger.error("zip file error", e);
                throw new KDBizException(ThrowableHelper.toString(e));
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        logger.error("close stream error", e);
                    }
                }
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        logger.error("close stream error", e);
                    }

                }
                closeOutStream(fos);
            }
            // Resets to 80 to absorb truncation in the per-file steps.
            totalPercent = 80;
            if (update != null) {
                update.accept(totalPercent);
            }

            //将zip文件保存至kd缓存
            String downloadUrl = uploadFile(uploadFile.getPath(), getDownloadName(), 60 * 30);
            totalPercent = 100;
            if (update != null) {
                update.accept(totalPercent);
            }
            return downloadUrl;
        } finally {
            // Runs on success, on a stop and on failure, removing both the copied files and the
            // built archive.
            FileUtil.deleteKd(new File(SecurityUtils.normalize(parentPath)));
        }

    }


    /**
     * 最终导出文件上传至文件缓存目录
     *
     * @param timeout 缓存有效时间
     * @return 缓存下载地址
     */
    public static String uploadFile(String filePath, String fileName, Integer timeout) {
        // Returns the URL from saveAsUrl. Any failure, including a missing file, is logged and
        // replaced by a generic localized KDBizException.
        String fileUrl = "";
        try (FileInputStream fis = new FileInputStream(SecurityUtils.normalize(filePath))){
            TempFileCache fileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            fileUrl = fileCache.saveAsUrl(fileName, fis, timeout);
        } catch (Exception e) {
            logger.error("upload file error,", e);
            throw new KDBizException(ResManager.loadKDString("文件上传失败", "TaskFileUtil_2",
                    "fi-fea-business"));
        }
        return fileUrl;
    }


    /**
     * 从文件缓存目录中删除文件
     *
     * @param deleteFiles 文件地址的集合
     */
    public static void delete(List<String> deleteFiles) {
        // Each URL is removed on its own. A failure is logged as a warning and the loop goes on to
        // the next one.
        TempFileCache fileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (String url : deleteFiles) {
            try {
                fileCache.remove(url);
            } catch (Exception e) {
                logger.warn("delete file from cache fail!", e);
            }
        }
    }

    public static String getFileExtension(String fileName) {
        // Takes everything from the last dot, including the dot. "a.b.zip" gives ".zip", and a
        // name with no dot gives an empty string.
        return !fileName.contains(".") ? "" : fileName.substring(fileName.lastIndexOf("."));
    }

    public static void createDirectory(String parentPath) {
        // The result of mkdirs is not checked. If the directory cannot be created, the failure
        // only shows when a file is later opened in it.
        File f = new File(SecurityUtils.normalize(parentPath));
        // 判断目录是否存在
        if (!f.exists()) {
            // 创建多级目录
            f.mkdirs();
        }
    }

    public static String[] getFileNameAndExtension(String fileName) {
        // Precondition: the name must contain a dot, or substring throws
        // StringIndexOutOfBoundsException. "1001.tar.gz" splits into "1001.tar" and ".gz".
        String name = fileName.substring(0, fileName.lastIndexOf("."));
        String ext = getFileExtension(fileName);
        return new String[]{name, ext};
    }

    /**
     * 记录导出文件下载日志
     *
     * @param orgIds 上载组织集合
     * @param planId 上报方案Id
     */
    public static void saveDownloadLog(Set<Long> orgIds, long planId) {
        // Loads the plan and its standard's filetype, builds one fea_exportlog per organization
        // and saves them all in a single save operation. An empty orgIds set still loads the plan
        // and saves an empty array.
        List<DynamicObject> logs = new ArrayList<>(orgIds.size());
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "fea_plan", "number, name, group_id");
        long groupId = plan.getLong("group_id");
        DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "fea_standard", "filetype");
        String filetype = group.getString("filetype");
        // One timestamp is shared by every log row written in this call.
        Date beginDate = new Date();
        for (Long orgId : orgIds) {
            DynamicObject exportLog = BusinessDataServiceHelper.newDynamicObject("fea_exportlog");
            exportLog.set("user", RequestContext.get().getCurrUserId());
            exportLog.set("datetime", beginDate);
            exportLog.set("filetype", FileTypeEnum.getName(filetype));
            exportLog.set("org", orgId);
            exportLog.set("plan", plan);
            logs.add(exportLog);
        }

        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "fea_exportlog", logs.toArray(new DynamicObject[0]), OperateOption.create());

        // A failed save is only logged and does not reach the caller.
        if (!operationResult.isSuccess()) {
            logger.error("导出文件下载日志记录失败" + operationResult.getMessage());
        }
    }


    /**
     * Tolerates null. A close failure is logged rather than thrown, so cleanup in finally blocks
     * cannot mask an earlier exception.
     */
    private static void closeInputStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                logger.error("close inputstream error", e);
            }
        }
    }

    /**
     * Same contract as closeInputStream, for output streams.
     */
    private static void closeOutStream(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                logger.error("close outputstream error", e);
            }
        }
    }
}
