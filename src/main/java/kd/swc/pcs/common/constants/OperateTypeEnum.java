package kd.swc.pcs.common.constants;


public enum OperateTypeEnum {
}
