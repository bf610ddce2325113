package kd.bos.entity.operate.result;

/** Stand-in for the platform's OperationResult; holds only what this module calls. */
public class OperationResult {
}
