package kd.bos.exception;

/** Stand-in for the platform's KDException; holds only what this module calls. */
public class KDException {
}
