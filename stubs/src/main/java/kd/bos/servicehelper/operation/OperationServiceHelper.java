/*
 * Stand-in of the platform's operation service: runs an operation ("save") on entity objects.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    /** Saves the objects for operation "save"; unsuccessful, with the message, when that fails. */
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] objs,
            OperateOption option) {
        // Unlike the platform, which runs any operation the entity defines, this stub runs only
        // save.
        if (!"save".equals(operationKey)) {
            return new OperationResult(false, "unsupported operation: " + operationKey);
        }
        try {
            SaveServiceHelper.save(objs);
            return new OperationResult(true, "");
        } catch (RuntimeException e) {
            return new OperationResult(false, String.valueOf(e.getMessage()));
        }
    }
}
