// Stand-in for the host platform's assistant helpers: home-page agents from the Store's gai_assistant records.
package kd.bos.gptas.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class AssistantCorpusUtils {

    /** The URL when it is one this data center serves (any non-blank URL here), else null. */
    public static String checkKdcdc(String url) {
        return url == null || url.trim().isEmpty() ? null : url;
    }

    public static List<Map<String, Object>> assistantForHomePage() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject a : Store.select("gai_assistant", null)) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", a.getString("id"));
            map.put("number", a.getString("number"));
            map.put("name", a.getString("name"));
            map.put("icon", a.getString("icon"));
            list.add(map);
        }
        return list;
    }
}
