// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.hr.hbp.business.service.diff;

import java.util.function.Function;

/** Stand-in for the platform's HRPluginProxy: calls the one service given, no installed extension. */
public class HRPluginProxy<T> {

    private final T service;

    public HRPluginProxy(T service) {
        this.service = service;
    }

    public void callReplaceIfPresent(Function<T, ?> call) {
        if (service != null) {
            call.apply(service);
        }
    }
}
