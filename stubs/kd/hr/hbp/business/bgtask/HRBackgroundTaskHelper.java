package kd.hr.hbp.business.bgtask;

/** Stand-in for the platform's HRBackgroundTaskHelper; holds only what this module calls. */
public class HRBackgroundTaskHelper {
}
