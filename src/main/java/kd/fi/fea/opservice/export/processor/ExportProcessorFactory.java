/*
 * Picks the export processor from the plan's file type: a CSV plan gets a CSV processor, and any
 * other type, including null, gets the XML processor.
 */
package kd.fi.fea.opservice.export.processor;

import kd.fi.fea.enums.standard.FileTypeEnum;
import kd.fi.fea.model.PlanInfo;

/**
 * 按标准的文件类型取导出处理器
 */
public class ExportProcessorFactory {

    public static AbstractExportProcessor getProcessor(String filePath, PlanInfo planInfo) {
        if (planInfo.getFileType() == FileTypeEnum.CSV) {
            return new CsvExportProcessor(filePath);
        }
        return new XmlExportProcessor(filePath);
    }
}
