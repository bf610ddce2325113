package kd.bos.servicehelper.schedule;

/** Stand-in for the platform's ScheduleServiceHelper; holds only what this module calls. */
public class ScheduleServiceHelper {
}
