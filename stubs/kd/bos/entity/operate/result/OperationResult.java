/*
 * Stand-in of the kd.bos platform: the outcome of an operation; it succeeds when it has no errors.
 */
package kd.bos.entity.operate.result;

import java.util.List;

public class OperationResult {

    private final List<IOperateInfo> errors;

    public OperationResult(List<IOperateInfo> errors) {
        this.errors = errors;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }
}
