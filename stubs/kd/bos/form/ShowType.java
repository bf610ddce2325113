package kd.bos.form;

/** Stand-in for the platform's ShowType; holds only what this module calls. */
public enum ShowType {
}
