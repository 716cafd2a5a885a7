// Stand-in for the host platform's prompt service: switches a gai_prompt record's language model.
package kd.bos.standin.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class GaiPromptService {

    public String updatePrompt(String requiredParams, String bizParams) {
        JSONObject biz = JSON.parseObject(bizParams);
        for (DynamicObject o : Store.select("gai_prompt", new QFilter[]{new QFilter("id", "=", biz.getString("promptId"))})) {
            o.set("language_model", biz.getString("llmNumber"));
            Store.save(o);
            return "{\"errorCode\":\"0\"}";
        }
        return "{\"errorCode\":\"1\",\"message\":\"prompt not found\"}";
    }
}
