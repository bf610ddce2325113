package kd.bos.schedule.api;

/** Stand-in for the platform's TaskInfo; holds only what this module calls. */
public class TaskInfo {
}
