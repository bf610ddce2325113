// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.logging;

import java.util.Arrays;

/** Stand-in for the platform's LogFactory. */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            @Override
            public void error(String message, Throwable e) {
                write("ERROR", message + " " + e, new Object[0]);
            }

            private void write(String level, String message, Object[] args) {
                if (System.getProperty("swc.log") != null) {
                    System.err.println(level + " " + clazz.getSimpleName() + " " + message + " " + Arrays.toString(args));
                }
            }
        };
    }
}
