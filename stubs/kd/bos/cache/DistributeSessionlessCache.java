// Stand-in for the host platform's distributed cache: in memory, values and lists by key (timeouts not enforced).
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, List<String>> lists = new ConcurrentHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
        lists.remove(key);
    }

    public synchronized int getListLength(String key) {
        return lists.getOrDefault(key, new ArrayList<>()).size();
    }

    public synchronized String getListObject(String key, int index) {
        return lists.get(key).get(index);
    }

    public synchronized void removeListObject(String key, int index) {
        lists.get(key).remove(index);
    }

    public synchronized String[] getList(String key) {
        return lists.getOrDefault(key, new ArrayList<>()).toArray(new String[0]);
    }

    public synchronized void removeListObjects(String key, int start, int end) {
        List<String> list = lists.get(key);
        if (list != null) {
            list.subList(start, Math.min(end, list.size())).clear();
        }
    }

    public synchronized void addList(String key, String[] items, int timeoutSeconds) {
        lists.computeIfAbsent(key, k -> new ArrayList<>()).addAll(Arrays.asList(items));
    }
}
