package kd.swc.hsbp.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Stand-in for the platform's calls to the services of other apps: a service method answers only
 * once the process has registered it; otherwise the call does nothing and returns null.
 */
public class SWCMServiceUtils {

    private static final Map<String, Function<Object[], Object>> SERVICES = new ConcurrentHashMap<>();

    public static void register(String app, String service, String method, Function<Object[], Object> call) {
        SERVICES.put(app + '/' + service + '#' + method, call);
    }

    public static Object invokeSWCService(String app, String service, String method, Object[] args) {
        Function<Object[], Object> call = SERVICES.get(app + '/' + service + '#' + method);
        return call == null ? null : call.apply(args);
    }
}
