package kd.bos.mvc.list;

/** Stand-in for the platform's ListView; holds only what this module calls. */
public class ListView {
}
