package kd.bos.entity.list.column;

/** Stand-in for the platform's ColumnDesc; holds only what this module calls. */
public class ColumnDesc {
}
