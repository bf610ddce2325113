package kd.hr.hbp.business.bgtask;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the platform's background task service: it records the tasks it is asked for. */
public class HRBackgroundTaskHelper {

    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();
    private final Map<String, Map<String, Object>> tasks = new ConcurrentHashMap<>();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public String createBaskgroundTask(String formId, String name, boolean showTask, String mainPageId,
        String parentPageId, Map<String, Object> params) {
        String taskId = UUID.randomUUID().toString();
        tasks.put(taskId, params);
        return taskId;
    }

    /**
     * The body is empty, so no task is shown, unlike the platform's helper, which displays the
     * task.
     */
    public void showBaskgroundTask(String taskId) {
    }

    public Map<String, Object> getTaskParams(String taskId) {
        return tasks.get(taskId);
    }
}
