package kd.bos.entity.operate.result;

/** Stand-in for the platform's IOperateInfo; holds only what this module calls. */
public interface IOperateInfo {
}
