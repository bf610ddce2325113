// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.form;

/** Stand-in for the platform's IPageCache: values kept for one page. */
public interface IPageCache {

    String get(String key);
}
