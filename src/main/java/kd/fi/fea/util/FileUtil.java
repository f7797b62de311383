/*
 * File helpers for export: a per-user temporary directory path, creation of a File from a
 * normalized path, and quiet deletion.
 */
package kd.fi.fea.util;

import java.io.File;

import kd.bos.context.RequestContext;
import kd.bos.util.SecurityUtils;

import org.apache.commons.io.FileUtils;

public class FileUtil {

    /**
     * 当前用户的临时目录
     */
    public static String getUserTempPath() {
        // Builds tmpdir/fea/<current user id>; the directory is not created here.
        return System.getProperty("java.io.tmpdir") + File.separator + "fea" + File.separator
                + RequestContext.get().getCurrUserId();
    }

    public static File newFile(String path) {
        return new File(SecurityUtils.normalize(path));
    }

    /**
     * 删除文件或目录（含其下文件）
     */
    public static boolean deleteKd(File file) {
        // Removes a directory recursively and returns false, rather than throwing, when deletion
        // fails.
        return FileUtils.deleteQuietly(file);
    }
}
