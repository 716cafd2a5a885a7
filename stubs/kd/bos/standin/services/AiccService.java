// Stand-in for the host platform's model registry service: language and rerank models from aicc_llm and aicc_rerank records.
package kd.bos.standin.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class AiccService {

    public List<Map<String, Object>> getLlmList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject o : Store.select("aicc_llm", null)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("number", o.getString("number"));
            m.put("name", o.getString("name"));
            m.put("active", o.getBoolean("active"));
            list.add(m);
        }
        return list;
    }

    /** Fails, as an unreachable service would, when the system property standin.aicc.down is true. */
    public List<Map<String, Object>> getRerankList() {
        if (Boolean.getBoolean("standin.aicc.down")) {
            throw new IllegalStateException("AiccService is not reachable");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject o : Store.select("aicc_rerank", null)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("number", o.getString("number"));
            m.put("name", o.getString("name"));
            list.add(m);
        }
        return list;
    }
}
