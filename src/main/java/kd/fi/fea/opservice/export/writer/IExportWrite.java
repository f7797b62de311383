/*
 * Exposes a structure writer's context; XML output names its elements from it.
 */
package kd.fi.fea.opservice.export.writer;

import kd.fi.fea.opservice.export.builder.context.StructureSingleExportContext;

/**
 * 单个数据结构的写出
 */
public interface IExportWrite {

    StructureSingleExportContext getContext();
}
