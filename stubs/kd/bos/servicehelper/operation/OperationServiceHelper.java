/*
 * Stand-in of the kd.bos platform: runs a business operation on records. Only "save" exists here;
 * any other operation fails with a message.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DataStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects,
            OperateOption option) {
        List<IOperateInfo> errors = new ArrayList<>();
        if ("save".equals(operation)) {
            DataStore.save(objects);
        } else {
            errors.add(() -> "operation " + operation + " does not exist on " + entity);
        }
        return new OperationResult(errors);
    }
}
