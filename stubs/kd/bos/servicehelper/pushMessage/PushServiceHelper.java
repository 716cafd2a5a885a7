// Stand-in for the host platform's push service: records what reached each page.
package kd.bos.servicehelper.pushMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.message.PushMessage;

public class PushServiceHelper {
    private static final Map<String, List<String>> PUSHED = new ConcurrentHashMap<>();

    public static void push(PushMessage message) {
        List<String> list = PUSHED.computeIfAbsent(message.getPageId(), k -> new ArrayList<>());
        synchronized (list) {
            list.add(message.getContent());
        }
    }

    /** What was pushed to the page so far (the stand-in's record). */
    public static List<String> pushed(String pageId) {
        List<String> list = PUSHED.getOrDefault(pageId, new ArrayList<>());
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }
}
