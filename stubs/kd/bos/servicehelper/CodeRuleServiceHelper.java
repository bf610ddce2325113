package kd.bos.servicehelper;

/** Stand-in for the platform's CodeRuleServiceHelper; holds only what this module calls. */
public class CodeRuleServiceHelper {
}
