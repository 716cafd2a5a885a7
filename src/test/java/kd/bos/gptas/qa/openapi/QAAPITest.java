/*
 * Checks QAAPI against sockets registered in Sockets under a chat session id. qa returns the
 * global session id, and the answer then arrives as pieces followed by one message whose end flag
 * is true and which carries the resolved reference files. An error arrives as a single end
 * message. With no socket, nothing is queued and a log line is written. qaUrl resolves a chunk's
 * link through the kb_doc import plug-in, then an attachment preview, then a share link.
 */
package kd.bos.gptas.qa.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.gptas.api.km.KMUrlCreator;
import kd.bos.gptas.api.km.event.UrlCreateEvent;
import kd.bos.gptas.qa.TestData;
import kd.bos.logging.LogFactory;
import kd.bos.standin.Sockets;
import kd.bos.standin.Store;

class QAAPITest {

    /** An import plug-in of kb_doc (see the test metadata) that makes URLs for chunks only. */
    public static class ManualUrlCreator implements KMUrlCreator {
        @Override
        public String getUrl(UrlCreateEvent event) {
            return event.getChunkId() == null ? " " : "https://manual.local/" + event.getId() + "#" + event.getChunkId();
        }
    }

    @BeforeEach
    void setUp() {
        TestData.load("kb.json");
    }

    /**
     * Registers a socket for a fresh chat session id under the current account and global session;
     * qa then sends on that id.
     */
    private static String connect() {
        String chatSessionId = UUID.randomUUID().toString();
        Sockets.connect(RequestContext.get().getAccountId(), RequestContext.get().getGlobalSessionId(), chatSessionId);
        return chatSessionId;
    }

    /**
     * Collects messages until one has end set, waiting up to 10 s for each; a timeout fails the
     * test instead of looping forever.
     */
    private static List<JSONObject> readUntilEnd(String socket) throws InterruptedException {
        List<JSONObject> messages = new ArrayList<>();
        while (true) {
            String m = Sockets.read(socket, 10000);
            assertTrue(m != null, "no end message");
            messages.add(JSON.parseObject(m));
            if (messages.get(messages.size() - 1).getBooleanValue("end")) {
                return messages;
            }
        }
    }

    @Test
    void answerPiecesAndTheEndAnswerReachTheSocket() throws InterruptedException {
        String socket = connect();
        // The marker pair embeds a cited chunk key, which the end message must resolve to its
        // file.
        String question = "出差住宿标准是多少<########>cosmicintelliqa_3300000000000000102</########>";

        // The call returns at once; the streamed answer is read from the socket afterwards.
        String result = new QAAPI().qa(socket, question, Collections.singletonList("cosmicintelliqa"), false).getData();

        assertEquals(RequestContext.get().getGlobalSessionId(), result);
        List<JSONObject> messages = readUntilEnd(socket);
        StringBuilder text = new StringBuilder();
        // Every message but the last is an answer piece; joined, they must contain the question
        // line of the prompt.
        messages.subList(0, messages.size() - 1).forEach(m -> text.append(m.getString("answer")));
        assertTrue(text.toString().contains("用户问题：出差住宿标准是多少"));
        JSONObject end = messages.get(messages.size() - 1);
        assertEquals("差旅报销制度", end.getJSONArray("refFileList").getJSONObject(0).getString("name"));
    }

    @Test
    void anAnswerErrorReachesTheSocketAsAnEndAnswer() throws InterruptedException {
        String socket = connect();

        // kb_none has no configuration, so the "未初始化" (not initialized) error comes back as one
        // message that is also the end.
        new QAAPI().qa(socket, "安装", Collections.singletonList("kb_none"), false);

        List<JSONObject> messages = readUntilEnd(socket);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).getString("answer").contains("未初始化"));
    }

    @Test
    void withoutASocketNothingIsSent() throws InterruptedException {
        String chatSessionId = UUID.randomUUID().toString();
        // The current log size is remembered so that only lines written by this call are searched.
        int before = LogFactory.LINES.size();

        new QAAPI().qa(chatSessionId, "安装", Collections.singletonList("cosmicintelliqa"), false);

        // The log is polled for up to 5 s in 50 ms steps because the answer is sent after qa
        // returns.
        long deadline = System.currentTimeMillis() + 5000;
        while (LogFactory.LINES.subList(before, LogFactory.LINES.size()).stream().noneMatch(l -> l.contains("websocket not connected."))) {
            assertTrue(System.currentTimeMillis() < deadline, "no 'websocket not connected.' log");
            Thread.sleep(50);
        }
        // Connecting afterwards under another global session must find nothing queued for this
        // chat session id.
        Sockets.connect(RequestContext.get().getAccountId(), "another-session", chatSessionId);
        assertNull(Sockets.read(chatSessionId, 100));
    }

    @Test
    void chunkUrlComesFromImportPluginThenAttachmentThenShareLink() {
        // An attachment in the kb_doc record's attachment panel supplies the preview URL used for
        // the file-level case.
        DynamicObject attachment = new DynamicObject(new DynamicObjectType("bos_attachment"));
        attachment.set("formid", "kb_doc");
        attachment.set("interid", "3400000000000000001");
        attachment.set("panel", "attachmentpanelap");
        attachment.set("previewurl", "http://localhost:8080/ierp/preview/guide.pdf");
        Store.save(attachment);
        QAAPI api = new QAAPI();

        // With a chunk id, the import plug-in's URL wins over the attachment.
        assertEquals("https://manual.local/3400000000000000001#3400000000000000101",
                api.qaUrl("kb_doc", 3400000000000000001L, 3400000000000000101L).getData());
        // With no chunk id the plug-in gives a blank, so the attachment's preview URL is returned.
        assertEquals("http://localhost:8080/ierp/preview/guide.pdf", api.qaUrl("kb_doc", 3400000000000000001L, null).getData());
        // cosmicintelliqa has no plug-in or attachment here, so a share link is built from form
        // id, primary key, current user and account.
        String share = api.qaUrl("cosmicintelliqa", 3300000000000000001L, 3300000000000000101L).getData();
        assertTrue(share.contains("formId=cosmicintelliqa&pkId=3300000000000000001"));
        assertTrue(share.contains("userId=" + RequestContext.get().getCurrUserId()));
        assertTrue(share.contains("accountId=" + RequestContext.get().getAccountId()));
    }
}
