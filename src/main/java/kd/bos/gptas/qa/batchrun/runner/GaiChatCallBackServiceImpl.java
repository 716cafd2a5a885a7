/*
 * Receives a chat message pushed back by the service and appends the raw JSON to the StackCache
 * list keyed by the id in its first action's data, where AIKMRunner.getAnswer pops it. That id
 * must match the session id the runner polls with. A message with no actions, or whose first
 * action has no data, is dropped.
 */
package kd.bos.gptas.qa.batchrun.runner;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.gptas.qa.batchrun.model.ActionVO;
import kd.bos.gptas.qa.batchrun.model.GaiChatVo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

public class GaiChatCallBackServiceImpl {

    private static final Log logger = LogFactory.getLog(GaiChatCallBackServiceImpl.class);

    /**
     * 将回调消息按首个动作数据中的id压入缓存
     *
     * @param callBackMsg 回调消息JSON
     */
    public void callBack(String callBackMsg) {

        GaiChatVo gaiChatVo = SerializationUtils.fromJsonString(callBackMsg, GaiChatVo.class);

        if (CollectionUtils.isEmpty(gaiChatVo.getActionList())) {
            return;
        }

        Map<String, Object> data = gaiChatVo.getActionList().get(0).getData();
        if (data == null) {
            return;
        }

        String id = (String) data.get("id");

        StackCache stackCache = new StackCache(id);
        // The raw string is stored rather than the parsed object, because the reader parses it
        // again.
        stackCache.push(callBackMsg);
    }

}
