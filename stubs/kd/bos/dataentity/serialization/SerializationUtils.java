// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.dataentity.serialization;

import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;

/** Stand-in for the platform's SerializationUtils: JSON text. */
public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
