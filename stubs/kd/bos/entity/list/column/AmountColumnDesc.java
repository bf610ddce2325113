package kd.bos.entity.list.column;

/** Stand-in for the platform's AmountColumnDesc; holds only what this module calls. */
public class AmountColumnDesc {
}
