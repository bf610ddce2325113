package kd.hr.hbp.common.util;

/** Stand-in for the platform's HRInteDateTimeUtil; holds only what this module calls. */
public class HRInteDateTimeUtil {
}
