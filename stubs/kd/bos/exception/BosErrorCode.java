package kd.bos.exception;

/** Stand-in for the platform's BosErrorCode; holds only what this module calls. */
public class BosErrorCode {
}
