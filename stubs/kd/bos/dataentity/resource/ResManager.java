// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/** Stand-in for the platform's ResManager: returns the given text, formatted with its args. */
public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }
}
