// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.service;

/** Stand-in for the platform's ServiceFactory: makes the service of the given class. */
public class ServiceFactory {

    public static <T> T getService(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
