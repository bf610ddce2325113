// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.schedule.api;

import java.util.Set;
import java.util.TreeSet;

/** Stand-in for the platform's ScheduleManager: remembers the jobs and schedules disabled. */
public class ScheduleManager {

    public static final Set<String> DISABLED = new TreeSet<>();

    public void disableJob(String jobId) {
        DISABLED.add("job:" + jobId);
    }

    public void disableSchedule(String scheduleId) {
        DISABLED.add("schedule:" + scheduleId);
    }
}
