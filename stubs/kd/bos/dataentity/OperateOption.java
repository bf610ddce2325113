// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the platform's OperateOption: named variables handed to an operation. */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }
}
