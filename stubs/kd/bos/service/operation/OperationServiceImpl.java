package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's operation service: "save" stores the records, "delete" removes
 * them, "save_validate" checks them without storing (the form's own validators are not had here).
 */
public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] records, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey)) {
            ORM.store(records);
        } else if ("delete".equals(operationKey)) {
            for (DynamicObject record : records) {
                ORM.remove(record.getDataEntityType().getName(), new QFilter[] {new QFilter("id", "=", record.getPkValue())});
            }
        } else if (!"save_validate".equals(operationKey)) {
            result.setSuccess(false);
            result.setMessage("Unknown operation: " + operationKey);
            return result;
        }
        for (DynamicObject record : records) {
            result.getSuccessPkIds().add(record.getPkValue());
        }
        return result;
    }
}
