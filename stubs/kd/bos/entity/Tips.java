package kd.bos.entity;

/** Stand-in for the platform's Tips; holds only what this module calls. */
public class Tips {
}
