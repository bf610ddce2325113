// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the platform's code rules: entity name upper-cased and a six-digit sequence. */
public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> SEQ = new ConcurrentHashMap<>();

    public static String getNumber(String entityName, DynamicObject record, String orgId) {
        long next = SEQ.computeIfAbsent(entityName, k -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%06d", entityName.toUpperCase(), next);
    }
}
