// Stand-in for the host platform's agent service: sessions, and chat answered by the echoing LLM stand-in through the registered callback.
package kd.bos.standin.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.gptas.servicehelper.AIServiceProxy;
import kd.bos.id.ID;
import kd.bos.servicehelper.DispatchServiceHelper;

public class GaiService {
    private static final Map<String, JSONObject> CALLBACKS = new ConcurrentHashMap<>();

    public String newSession(String params) {
        String sessionId = ID.genStringId();
        JSONObject callback = JSON.parseObject(params).getJSONObject("callBackInfo");
        if (callback != null) {
            CALLBACKS.put(sessionId, callback);
        }
        JSONObject data = new JSONObject();
        data.put("sessionId", sessionId);
        return result(data);
    }

    /** Answers the query, calling the callback with a chat action and then waitingDone for the session. */
    public String chat(String params) {
        JSONObject p = JSON.parseObject(params);
        String sessionId = p.getString("sessionId");
        JSONObject callback = p.getJSONObject("callbackInfo") != null ? p.getJSONObject("callbackInfo") : CALLBACKS.get(sessionId);
        String answer = AIServiceProxy.invokePromptService("gptas-default", p.getJSONObject("message").getString("query"));
        call(callback, action("chat", sessionId, answer));
        call(callback, action("waitingDone", sessionId, null));
        JSONObject data = new JSONObject();
        data.put("traceProcessId", String.valueOf(ID.genLongId()));
        return result(data);
    }

    private static String action(String type, String sessionId, String message) {
        JSONObject data = new JSONObject();
        data.put("id", sessionId);
        if (message != null) {
            data.put("message", message);
        }
        JSONObject action = new JSONObject();
        action.put("type", type);
        action.put("data", data);
        JSONArray list = new JSONArray();
        list.add(action);
        JSONObject vo = new JSONObject();
        vo.put("actionList", list);
        return vo.toJSONString();
    }

    private static void call(JSONObject callback, String message) {
        if (callback != null) {
            DispatchServiceHelper.invokeBizService(callback.getString("cloudId"), callback.getString("appId"),
                    callback.getString("serviceName"), callback.getString("methodName"), new Object[]{message});
        }
    }

    private static String result(JSONObject data) {
        JSONObject r = new JSONObject();
        r.put("errorCode", "0");
        r.put("data", data);
        return r.toJSONString();
    }
}
