/*
 * Pairs the standard's FileTypeEnum with a map from Long keys to sets of Long ids. The map is
 * stored by reference, so the caller's later changes show through.
 */
package kd.fi.fea.model;

import java.util.Map;
import java.util.Set;

import kd.fi.fea.enums.standard.FileTypeEnum;

/**
 * 导出方案：各标准分录对应的数据结构及标准的文件类型
 */
public class PlanInfo {

    private final FileTypeEnum fileType;

    private final Map<Long, Set<Long>> structureEntryMap;

    public PlanInfo(FileTypeEnum fileType, Map<Long, Set<Long>> structureEntryMap) {
        this.fileType = fileType;
        this.structureEntryMap = structureEntryMap;
    }

    public FileTypeEnum getFileType() {
        return fileType;
    }

    public Map<Long, Set<Long>> getStructureEntryMap() {
        return structureEntryMap;
    }
}
