// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.swc.hsbp.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;

/** Stand-in for the platform's SWCJSONUtils. */
public class SWCJSONUtils {

    public static Map<String, Object> jsonToMap(String json) {
        return json == null || json.isEmpty() ? null : JSON.parseObject(json);
    }
}
