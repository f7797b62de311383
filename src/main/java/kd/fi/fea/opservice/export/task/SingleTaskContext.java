/*
 * Immutable, serializable parameters of one export task entry: the export, task and plan ids, the
 * retry flag, the file type, the organization's id and name, the book type id and the file name.
 * ExportTaskDetailConsumer reads it back from a message's parameter map, and AbstractExportTask
 * uses the organization, book type, export id and file type.
 */
package kd.fi.fea.opservice.export.task;

import java.io.Serializable;

import kd.fi.fea.enums.standard.FileTypeEnum;

/**
 * 单个导出任务（导出任务的一条任务分录：一个核算组织、一个标准文件）的执行上下文
 */
public class SingleTaskContext implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable across builds as long as the
     * field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private final Long exportId;

    private final Long taskId;

    private final boolean retry;

    private final Long planId;

    /**
     * AbstractExportTask copies this type's name into the ExprotPlanInfo.
     */
    private final FileTypeEnum fileType;

    private final Long orgId;

    private final String orgName;

    /**
     * An id, which AbstractExportTask uses as the booktype filter when it queries accounting
     * books.
     */
    private final Long bookType;

    private final String fileName;

    public SingleTaskContext(Long exportId, Long taskId, boolean retry, Long planId, FileTypeEnum fileType,
                             Long orgId, String orgName, Long bookType, String fileName) {
        this.exportId = exportId;
        this.taskId = taskId;
        this.retry = retry;
        this.planId = planId;
        this.fileType = fileType;
        this.orgId = orgId;
        this.orgName = orgName;
        this.bookType = bookType;
        this.fileName = fileName;
    }

    public Long getExportId() {
        return exportId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public boolean isRetry() {
        return retry;
    }

    public Long getPlanId() {
        return planId;
    }

    public FileTypeEnum getFileType() {
        return fileType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public Long getBookType() {
        return bookType;
    }

    public String getFileName() {
        return fileName;
    }
}
