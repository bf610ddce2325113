package kd.bos.schedule.api;

/** Stand-in for the platform's ScheduleManager; holds only what this module calls. */
public class ScheduleManager {
}
