package kd.bos.list;

/** Stand-in for the platform's ListShowParameter; holds only what this module calls. */
public class ListShowParameter {
}
