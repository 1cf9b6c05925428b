// Stand-in for the platform API (kd.bos.entity.operate.result): the result of an operation, the pks it handled.
package kd.bos.entity.operate.result;

import java.util.List;

public class OperationResult {

    private final List<Object> successPkIds;

    public OperationResult(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public boolean isSuccess() {
        return !successPkIds.isEmpty();
    }
}
