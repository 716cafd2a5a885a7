// Stand-in for the host platform's page cache: strings by key for one page.
package kd.bos.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageCache {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void remove(String key) {
        values.remove(key);
    }
}
