/*
 * Streams knowledge-base answers to a client over a websocket. The qaws endpoint hands the work to
 * a thread pool and returns the request's global session id at once. The background task waits for
 * the client's socket, pulls QAAnswer items from QAService and pushes each one as JSON through the
 * message sender. The chat session id also serves as the websocket id, so the client must open its
 * socket under that id. The qaurl endpoint resolves a link to a knowledge record or chunk through
 * QAUrlService.
 */
package kd.bos.gptas.qa.openapi;

import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.api.km.event.UrlCreateEvent;
import kd.bos.gptas.qa.model.QAAnswer;
import kd.bos.gptas.qa.service.QAService;
import kd.bos.gptas.qa.service.QAUrlService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.pushservice.WebSocketIdReader;
import kd.bos.threads.ThreadPools;

@ApiController(value = "devgptasqa", desc = "知识问答")
public class QAAPI {

    private final static Log logger = LogFactory.getLog(QAAPI.class);

    @ApiPostMapping(value = "qaws")
    public CustomApiResult<String> qa(@ApiParam(value = "对话SessionId")  String chatSessionId,
                                      @ApiParam(value = "问题")  String question,
                                      @ApiParam(value = "知识库") List<String> entityIds,
                                      @ApiParam(value = "是否使用多轮") Boolean isMulti) {
        RequestContext.get().getGlobalSessionId();
        // The task is registered under the key "qa" plus the chat session id, and the response
        // below does not wait for any answer.
        ThreadPools.executeOnce("qa" + chatSessionId, () -> {
            boolean existsWebSocketIds = false;
            try {
                existsWebSocketIds = existsWebSocketIds(chatSessionId);
                int i = 0;
                // 等待 websocket 连接建立，最多重试20次
                while (!existsWebSocketIds && i < 20){
                    try {
                        Thread.sleep(50L);
                        existsWebSocketIds = existsWebSocketIds(chatSessionId);
                        i++;
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                if (!existsWebSocketIds) {
                    logger.info("websocket not connected.");
                    return;
                }

                QAService qaService = new QAService();
                Iterator<QAAnswer> qa = qaService.qa(chatSessionId, question, entityIds);
                while (qa.hasNext()) {
                    QAAnswer next = qa.next();
                    // Intermediate items with a blank answer are dropped, but the end-marked item
                    // is sent even when blank, so the client learns the stream has finished.
                    if (!next.isEnd() && !StringUtils.isNotBlank(next.getAnswer())) {
                        continue;
                    }
                    String jsonString = SerializationUtils.toJsonString(next);
                    sendMessage(chatSessionId, jsonString);
                }
            } catch (Throwable ex) {
                // The error is pushed only when a socket was found: an end-marked answer carrying
                // the exception message, so the client stops waiting. An interrupted sleep also
                // arrives here, wrapped in a RuntimeException.
                if (existsWebSocketIds) {
                    QAAnswer qaAnswer = new QAAnswer();
                    qaAnswer.setEnd(true);
                    qaAnswer.setAnswer(ex.getMessage());
                    sendMessage(chatSessionId, SerializationUtils.toJsonString(qaAnswer));
                }
                logger.error(ex);
            }
        });
        return CustomApiResult.success(RequestContext.get().getGlobalSessionId());
    }

    private void sendMessage(String chatSessionId, String msg) {
        MsgSendFactory.getSender().send(chatSessionId, msg);
    }

    private boolean existsWebSocketIds(String chatSessionId){
        // Reads the socket ids registered for the current account and global session, and returns
        // true only if the chat session id is among them.
        List<String> socketIds = WebSocketIdReader.getWebSocketIds(RequestContext.get().getAccountId(), RequestContext.get().getGlobalSessionId());
        return socketIds.contains(chatSessionId);
    }

    @ApiPostMapping(value = "qaurl")
    public CustomApiResult<String> qaUrl(@ApiParam(value = "实体Id")  String entityId,
                                         @ApiParam(value = "Id")  Long id,
                                         @ApiParam(value = "分录Id")  Long chunkId) {
        QAUrlService service = new QAUrlService();
        return CustomApiResult.success(service.getUrl(new UrlCreateEvent(entityId, id, chunkId)));
    }
}
