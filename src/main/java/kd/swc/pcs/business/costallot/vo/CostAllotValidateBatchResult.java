package kd.swc.pcs.business.costallot.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The check results of a batch of calculation tasks: one result per task, the tasks that have not
 * failed yet, and the messages of the checks that failed.
 */
public class CostAllotValidateBatchResult {

    private final Map<Long, DynamicObject> taskMap;
    private final Map<Long, CostAllotValidateResult> resultMap = new LinkedHashMap<>();
    private boolean flag;
    private List<String> messages;

    public CostAllotValidateBatchResult(Map<Long, DynamicObject> taskMap) {
        this.taskMap = taskMap;
        taskMap.keySet().forEach(this::resultOf);
    }

    /** The result of a task, made on first use. */
    public CostAllotValidateResult resultOf(Long taskId) {
        return resultMap.computeIfAbsent(taskId, k -> new CostAllotValidateResult());
    }

    /** The tasks whose result has not failed, in the order given. */
    public Map<Long, DynamicObject> successTaskMap() {
        Map<Long, DynamicObject> success = new LinkedHashMap<>();
        taskMap.forEach((id, task) -> {
            if (!resultOf(id).isFlag()) {
                success.put(id, task);
            }
        });
        return success;
    }

    /** Fails every task of the batch with the given code and message. */
    public void allFail(String code, String message) {
        flag = true;
        resultMap.values().forEach(result -> {
            result.setFlag(true);
            result.setCode(code);
            result.setMessage(message);
        });
    }

    /** True when the whole batch failed. */
    public boolean isFlag() {
        return flag;
    }

    /** True when the batch or any of its tasks failed. */
    public boolean isAnyFlag() {
        return flag || resultMap.values().stream().anyMatch(CostAllotValidateResult::isFlag);
    }

    public Map<Long, CostAllotValidateResult> getResultMap() {
        return resultMap;
    }

    /** The batch's messages, made on first use. */
    public List<String> computeMessagesIfAbsent() {
        if (messages == null) {
            messages = new ArrayList<>();
        }
        return messages;
    }

    public List<String> getMessages() {
        return messages;
    }
}
