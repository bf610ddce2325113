// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.schedule.api;

/** Stand-in for the platform's TaskInfo. */
public class TaskInfo {

    private final String jobId;
    private final String scheduleId;

    public TaskInfo(String jobId, String scheduleId) {
        this.jobId = jobId;
        this.scheduleId = scheduleId;
    }

    public String getJobId() {
        return jobId;
    }

    public String getScheduleId() {
        return scheduleId;
    }
}
