package kd.bos.metadata.entity.commonfield;

/** Stand-in for the platform's TextField; holds only what this module calls. */
public class TextField {
}
