/*
 * Carries one chat request: the session id, an optional trace id, where the service should send
 * replies (a service descriptor or a URL), and the message naming the skill and the query.
 * AIKMRunner.start fills the session id, callback info and message, then sends the object as JSON
 * to the chat service. The @ApiParam annotations give each field a label, an example and a
 * required flag.
 */
package kd.bos.gptas.qa.batchrun.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class ChatParams implements Serializable {
    private static final long serialVersionUID = -7075783815882853029L;

    @ApiParam(value = "chatSessionId", example = "YNLLGHGYUOPJLH&3242897890HHJKYK", required = true)
    private String sessionId;

    @ApiParam(value = "chatTraceId", example = "754H897890H65756745", required = false)
    private String chatTraceId;

    /**
     * The reply target given as service coordinates; AIKMRunner.start sets this field and does not
     * set callbackUrl.
     */
    @ApiParam(value = "微服务消息回调接口", required = true,
            example = "{\"cloudId\":\"ai\",\"appId\":\"gai\",\"serviceName\":\"XxxService\",\"methodName\":\"callback\"}")
    private CallBackInfo callbackInfo;

    @ApiParam(value = "消息回调地址", example = "http://www.baidu.com?token=abc12ab", required = true)
    private String callbackUrl;

    @ApiParam(value = "调用技能", example = "{\n" +
            " \"skillId\": \"123456\",\n" +
            " \"skillType\": \"process\",\n" +
            " \"query\": \"你好\"\n" +
            " }\n", required = true)
    private Message message;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public CallBackInfo getCallbackInfo() {
        return callbackInfo;
    }

    public void setCallbackInfo(CallBackInfo callbackInfo) {
        this.callbackInfo = callbackInfo;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }
}
