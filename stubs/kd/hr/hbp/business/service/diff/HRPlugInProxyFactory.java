// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.hr.hbp.business.service.diff;

/** Stand-in for the platform's HRPlugInProxyFactory: no extensions are installed, so the default is used. */
public class HRPlugInProxyFactory {

    public static <T> HRPluginProxy<T> create(T defaultService, Class<T> type, String point, Object params) {
        return new HRPluginProxy<>(defaultService);
    }
}
