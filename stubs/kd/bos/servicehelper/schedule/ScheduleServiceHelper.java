// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.TaskInfo;

/** Stand-in for the platform's ScheduleServiceHelper: a task's job and schedule are named after it. */
public class ScheduleServiceHelper {

    public static TaskInfo queryTask(String taskId) {
        return new TaskInfo("job-" + taskId, "schedule-" + taskId);
    }
}
