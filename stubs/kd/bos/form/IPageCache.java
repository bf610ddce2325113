package kd.bos.form;

/** Stand-in for the platform's IPageCache; holds only what this module calls. */
public interface IPageCache {
}
