package kd.bos.logging;

/** Stand-in for the platform's Log; holds only what this module calls. */
public interface Log {
}
