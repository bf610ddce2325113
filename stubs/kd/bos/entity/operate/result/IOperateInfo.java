package kd.bos.entity.operate.result;

/** Stand-in for the platform's IOperateInfo: the message of an operation about one record. */
public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
