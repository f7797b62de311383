/*
 * Consumes export task-detail messages. Each message carries a taskParam map, from which the
 * consumer rebuilds a FileExportSplitTask with its sub-task, context, standard entry, cache id,
 * name prefix and index. It runs the task synchronously and acknowledges the message only after
 * call returns.
 */
package kd.fi.fea.opservice.export.task;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * 导出任务详情队列（fi.fea.task_detail_queue）的消费者：按消息执行分页导出
 */
public class ExportTaskDetailConsumer implements MessageConsumer {

    @SuppressWarnings("unchecked")
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        Map<String, Object> taskParam = (Map<String, Object>) ((Map<String, Object>) message).get("taskParam");
        DynamicObject subTask = (DynamicObject) taskParam.get("subTask");
        SingleTaskContext taskContext = (SingleTaskContext) taskParam.get("taskContext");
        Long standardEntry = (Long) taskParam.get("standardEntry");
        String cacheId = (String) taskParam.get("cacheId");
        String prefixName = (String) taskParam.get("prefixName");
        Integer index = (Integer) taskParam.get("index");
        // An index of -1 selects the constructor without an index. A null index would throw on
        // unboxing in this comparison.
        FileExportSplitTask splitTask = index == -1
                ? new FileExportSplitTask(subTask, taskContext, standardEntry, cacheId, prefixName)
                : new FileExportSplitTask(subTask, taskContext, standardEntry, cacheId, prefixName, index);
        splitTask.call();
        // Because the ack comes after call, an exception thrown by the task leaves the message
        // unacknowledged.
        acker.ack(messageId);
    }
}
