package kd.bos.dataentity;

/** Stand-in for the platform's OperateOption; holds only what this module calls. */
public class OperateOption {
}
