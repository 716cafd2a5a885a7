/*
 * Carries a request to open a chat session for an assistant; AIKMRunner.newChatSession fills
 * assistantId and callBackInfo and sends the object as JSON to the newSession service.
 */
package kd.bos.gptas.qa.batchrun.model;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class NewSessionParams {

    @ApiParam(value = "助手ID", example = "10000", required = true)
    private long assistantId;

    @ApiParam(value = "消息回调地址", example = "http://www.baidu.com?token=abc12ab", required = true)
    private String callbackUrl;

    private CallBackInfo callBackInfo;

    public long getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(long assistantId) {
        this.assistantId = assistantId;
    }


    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public CallBackInfo getCallBackInfo() {
        return callBackInfo;
    }

    public void setCallBackInfo(CallBackInfo callBackInfo) {
        this.callBackInfo = callBackInfo;
    }
}
