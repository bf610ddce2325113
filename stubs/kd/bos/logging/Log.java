// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.logging;

/** Stand-in for the platform's Log: writes to standard error when "swc.log" is set. */
public interface Log {

    void info(String message, Object... args);

    void error(String message, Object... args);

    void error(String message, Throwable e);
}
