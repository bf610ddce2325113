package kd.bos.schedule.executor;

/** Stand-in for the platform's AbstractTask; holds only what this module calls. */
public class AbstractTask {
}
