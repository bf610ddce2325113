package kd.bos.service.operation;

/** Stand-in for the platform's OperationServiceImpl; holds only what this module calls. */
public class OperationServiceImpl {
}
