package kd.bos.logging;

/** Stand-in for the platform's LogFactory; holds only what this module calls. */
public class LogFactory {
}
