// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.swc.hsbp.common.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/** Stand-in for the platform's SWCPageCache: values put for a form view, kept once saved. */
public class SWCPageCache {

    private static final Map<IFormView, Map<String, String>> SAVED = new HashMap<>();

    private final IFormView view;
    private final Map<String, String> pending = new HashMap<>();

    public SWCPageCache(IFormView view) {
        this.view = view;
    }

    public void put(String key, String value) {
        pending.put(key, value);
    }

    public void saveChanges() {
        synchronized (SAVED) {
            SAVED.computeIfAbsent(view, k -> new HashMap<>()).putAll(pending);
        }
        pending.clear();
    }

    public String get(String key) {
        synchronized (SAVED) {
            return pending.getOrDefault(key, SAVED.getOrDefault(view, new HashMap<>()).get(key));
        }
    }
}
