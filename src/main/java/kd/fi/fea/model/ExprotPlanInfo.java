/*
 * Immutable export settings for one task: book type id and name, begin and end period ids, a set
 * of common-assist filter ids and the file type code. AbstractExportProcessor.queryDataSet reads
 * the book type id and the period ids. It adds booktype and inclusive period filters only when the
 * queried entity has those properties.
 */
package kd.fi.fea.model;

import java.util.Set;

/**
 * 导出任务的导出设置：账簿类型、起止期间、公共辅助核算过滤、文件类型
 */
public class ExprotPlanInfo {

    private final Long bookTypeId;

    private final String bookTypeName;

    private final Long beginperiodId;

    private final Long endperiodId;

    private final Set<Long> comAssistFilter;

    private final String filetype;

    public ExprotPlanInfo(Long bookTypeId, String bookTypeName, Long beginperiodId, Long endperiodId,
                          Set<Long> comAssistFilter, String filetype) {
        this.bookTypeId = bookTypeId;
        this.bookTypeName = bookTypeName;
        this.beginperiodId = beginperiodId;
        this.endperiodId = endperiodId;
        this.comAssistFilter = comAssistFilter;
        this.filetype = filetype;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public String getBookTypeName() {
        return bookTypeName;
    }

    public Long getBeginperiodId() {
        return beginperiodId;
    }

    public Long getEndperiodId() {
        return endperiodId;
    }

    public Set<Long> getComAssistFilter() {
        return comAssistFilter;
    }

    public String getFiletype() {
        return filetype;
    }
}
