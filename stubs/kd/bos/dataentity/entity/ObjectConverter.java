package kd.bos.dataentity.entity;

/** Stand-in for the platform's ObjectConverter; holds only what this module calls. */
public class ObjectConverter {
}
