package kd.swc.pcs.business.costallot.vo;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The check result of one calculation task before allocation details are generated: whether it
 * failed (flag), a code and message, the cost adapter found for it and its allocation map.
 */
public class CostAllotValidateResult {

    private boolean flag;
    private String code;
    private String message;
    private DynamicObject dynamicObject;
    private Map<Object, Object> allotMap;

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public Map<Object, Object> getAllotMap() {
        return allotMap;
    }

    public void setAllotMap(Map<Object, Object> allotMap) {
        this.allotMap = allotMap;
    }
}
