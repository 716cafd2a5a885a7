/*
 * Drives the chat sidebar through its custom control events and checks what it sets on the control
 * or pushes to the root page. Each test first sets the current user's privacy agreement with
 * agree, then opens gptas_apphome, whose first child view is the sidebar. Questions go in through
 * ask with fresh request and session ids. Streamed answers are collected from PushServiceHelper by
 * pushedUntilEnd, which polls until an end or stop entry arrives. Control data set synchronously
 * is read back from the view's setData log through controlData.
 */
package kd.bos.gptas.qa.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.gptas.qa.TestData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;

class ChatSidebarTest {

    @BeforeEach
    void setUp() {
        // Reloads the knowledge base and chat records before each test, since several tests delete
        // or change stored records.
        TestData.load("kb.json", "chat.json");
    }

    @AfterEach
    void tearDown() {
        // Both properties are set by single tests, and clearing them here keeps the stream delay
        // and the login session flag from reaching later tests.
        System.clearProperty("standin.llm.pieceDelayMs");
        System.clearProperty("standin.svc_login_account_session");
    }

    /**
     * Deletes the gai_userprivacy records with a null filter, then saves one record for the
     * current user with the given agree flag; the sidebar's agreed or refused texts and answers
     * depend on this flag.
     */
    private static void agree(boolean agree) {
        Store.delete("gai_userprivacy", null);
        DynamicObject p = new DynamicObject(new DynamicObjectType("gai_userprivacy"));
        p.set("user_id", RequestContext.get().getCurrUserId());
        p.set("agree", agree);
        Store.save(p);
    }

    /** The data the sidebar set on its custom control, in order. */
    private static List<JSONObject> controlData(FormView sidebar) {
        List<JSONObject> list = new ArrayList<>();
        for (String line : sidebar.logOf("setData")) {
            // Each log line starts with the control key and a space, as in "customcontrolap
            // {...}", so cutting that prefix leaves the JSON payload.
            list.add(JSON.parseObject(line.substring("customcontrolap ".length())));
        }
        return list;
    }

    /** The chat data pushed to the root page, up to and with the end (or stop) message. */
    private static List<JSONObject> pushedUntilEnd(FormView home) throws InterruptedException {
        // The pushed list is rescanned from its start on every 20 ms pass, so entries are never
        // counted twice, and the wait gives up after 20 seconds.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            List<JSONObject> chat = new ArrayList<>();
            for (String push : PushServiceHelper.pushed(home.getPageId())) {
                for (Object action : JSON.parseArray(push)) {
                    // Every push is a JSON array of client actions, and the chat data is the first
                    // element of each action's args.
                    JSONObject data = ((JSONObject) action).getJSONArray("args").getJSONObject(0);
                    if (data.containsKey("messages") || data.containsKey("stop")) {
                        chat.add(data);
                        // Since && binds tighter than ||, this returns on an end entry that
                        // carries no stop key, or on a stop entry once at least one entry is
                        // already collected. For example, two message entries followed by a stop
                        // entry return a list of three, while an error entry with end set returns
                        // a list of one.
                        if (data.getBooleanValue("end") && !data.containsKey("stop") || data.getBooleanValue("stop") && chat.size() > 1) {
                            return chat;
                        }
                    }
                }
            }
            Thread.sleep(20);
        }
        // Reached when no end or stop entry arrived within the 20 seconds.
        throw new AssertionError("no end message");
    }

    private static String ask(FormView sidebar, String msg, String assistant) {
        // The request id is returned so a test can stop this very request with answerStop; the
        // chat session id is new on every call.
        String requestId = UUID.randomUUID().toString();
        JSONObject args = new JSONObject();
        args.put("msg", msg);
        args.put("chatSessionId", UUID.randomUUID().toString());
        args.put("requestId", requestId);
        args.put("assistant", assistant);
        sidebar.customEvent("customcontrolap", "getChatAnswer", args.toJSONString());
        return requestId;
    }

    /**
     * Reads the content of the first message in one pushed chat entry.
     */
    private static String content(JSONObject chatData) {
        return chatData.getJSONArray("messages").getJSONObject(0).getString("content");
    }

    @Test
    void appHomeOpensTheSidebarWithTheHomeAgents() {
        agree(true);
        FormView home = FormView.open("gptas_apphome");

        // The app home opens the sidebar as its first child, in the chat_panel container, and the
        // first data it sets on the control lists the home's agents.
        FormView sidebar = home.children.get(0);
        FormShowParameter p = sidebar.getFormShowParameter();
        assertEquals("bos_chat_ai_customcontrol", p.getFormId());
        assertEquals(ShowType.InContainer, p.getOpenStyle().getShowType());
        assertEquals("chat_panel", p.getOpenStyle().getTargetKey());
        JSONObject data = controlData(sidebar).get(0);
        assertTrue(data.getBooleanValue("appHome"));
        JSONArray agents = data.getJSONArray("agentList");
        assertEquals(1, agents.size());
        assertEquals("人事助手", agents.getJSONObject(0).getString("name"));
    }

    @Test
    void sidebarOpensWithWelcomeOrPrivacyTexts() {
        agree(true);
        // With the login session flag set and the sidebar opened under a bos_devdesigner parent,
        // the first control data must carry three distinct sample questions, the user details, the
        // domain and the account id, and no privacy texts.
        System.setProperty("standin.svc_login_account_session", "true");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_chat_ai_customcontrol");
        p.setCustomParam("slideEnv", "NEW_DEVDESIGNER");
        p.setCustomParam("showIcon", true);
        JSONObject agreed = controlData(FormView.open(p, FormView.open("bos_devdesigner"))).get(0);

        List<String> questions = agreed.getJSONObject("questionData").getJSONArray("questions").toJavaList(String.class);
        assertEquals(3, new HashSet<>(questions).size());
        assertEquals("智能问答助手", agreed.getJSONObject("questionData").getJSONObject("questionTitle").getString("cardTitle"));
        assertFalse(agreed.containsKey("privacyData"));
        assertEquals("张三", agreed.getJSONObject("userMata").getString("name"));
        assertEquals("/images/pc/emotion/default_person_82_82.png", agreed.getJSONObject("userMata").getString("picture"));
        assertEquals("http://localhost:8080/ierp", agreed.getString("domainUrl"));
        assertEquals(RequestContext.get().getAccountId(), agreed.getString("kdcdc"));
        assertTrue(agreed.getBooleanValue("showIcon"));

        agree(false);
        System.clearProperty("standin.svc_login_account_session");
        // With agreement refused and the flag cleared, the data holds the privacy texts instead,
        // with no questions and no account id.
        JSONObject refused = controlData(FormView.open("gptas_apphome").children.get(0)).get(0);
        assertFalse(refused.getBooleanValue("userAgree"));
        assertEquals("隐私政策详情", refused.getJSONObject("privacyData").getString("btnText"));
        assertFalse(refused.containsKey("questionData"));
        assertFalse(refused.containsKey("kdcdc"));
    }

    @Test
    void askStreamsTheAnswerWithItsReferences() throws InterruptedException {
        agree(true);
        FormView home = FormView.open("gptas_apphome");

        ask(home.children.get(0), "住宿标准？<########>cosmicintelliqa_3300000000000000102</########>", " ");

        List<JSONObject> chat = pushedUntilEnd(home);
        StringBuilder text = new StringBuilder();
        // Every entry but the last holds a piece of the streamed answer; the last entry carries
        // the reference links and files.
        chat.subList(0, chat.size() - 1).forEach(d -> text.append(content(d)));
        assertTrue(text.toString().contains("用户问题：住宿标准？"));
        JSONObject end = chat.get(chat.size() - 1).getJSONArray("messages").getJSONObject(0);
        assertEquals("参考链接", end.getString("title"));
        assertEquals("差旅报销制度", end.getJSONArray("refFiles").getJSONObject(0).getString("name"));
    }

    @Test
    void devAssistantAndErrorsAnswerInTheirOwnShape() throws InterruptedException {
        agree(true);
        FormView home = FormView.open("gptas_apphome");
        // The dev assistant answers with a prompt of its own, and its final entry has empty
        // content.
        ask(home.children.get(0), "int a = 1;", "Code Explain For Java");

        List<JSONObject> dev = pushedUntilEnd(home);
        assertTrue(content(dev.get(0)).startsWith("你是 Java 开发助手"));
        assertEquals("", content(dev.get(dev.size() - 1)));

        FormView noQuestion = FormView.open("gptas_apphome");
        // A null question makes the answer an error entry whose content is the exception class
        // name.
        ask(noQuestion.children.get(0), null, "-1");
        List<JSONObject> failed = pushedUntilEnd(noQuestion);
        assertEquals("error", failed.get(0).getJSONArray("messages").getJSONObject(0).getString("type"));
        assertEquals("java.lang.NullPointerException", content(failed.get(0)));

        // Deleting the bos_knl_kmconfig records makes the sidebar answer with a single error entry
        // and no streamed pieces.
        Store.delete("bos_knl_kmconfig", null);
        FormView other = FormView.open("gptas_apphome");
        ask(other.children.get(0), "住宿标准", "-1");
        List<JSONObject> error = pushedUntilEnd(other);
        assertEquals(1, error.size());
        assertEquals("error", error.get(0).getJSONArray("messages").getJSONObject(0).getString("type"));
        assertTrue(content(error.get(0)).contains("未初始化"));
    }

    @Test
    void stopEndsTheRunningStream() throws InterruptedException {
        agree(true);
        // A 20 ms delay per streamed piece keeps the answer running long enough for the stop to
        // land while it streams.
        System.setProperty("standin.llm.pieceDelayMs", "20");
        FormView home = FormView.open("gptas_apphome");
        FormView sidebar = home.children.get(0);
        String requestId = ask(sidebar, "住宿标准", "");
        // Waiting for the first push makes sure the stream has started before the stop event is
        // sent.
        while (PushServiceHelper.pushed(home.getPageId()).isEmpty()) {
            Thread.sleep(10);
        }

        sidebar.customEvent("customcontrolap", "answerStop", "{\"requestId\":\"" + requestId + "\"}");

        List<JSONObject> chat = pushedUntilEnd(home);
        assertTrue(chat.get(chat.size() - 1).getBooleanValue("stop"));
        // The bound of 30 entries shows that the stream ended soon after the stop instead of
        // running to its full length.
        assertTrue(chat.size() < 30, "the stream went on after the stop");
    }

    @Test
    void questionBeforeAgreementGetsNoAnswer() throws InterruptedException {
        agree(false);
        FormView home = FormView.open("gptas_apphome");

        ask(home.children.get(0), "住宿标准", "");

        // After 300 ms nothing may have been pushed, since a user who has not agreed gets no
        // answer.
        Thread.sleep(300);
        assertTrue(PushServiceHelper.pushed(home.getPageId()).isEmpty());
    }

    @Test
    void refreshQuestionGivesThreeDistinctQuestions() {
        agree(true);
        FormView sidebar = FormView.open("gptas_apphome").children.get(0);

        // The refresh sets new control data, and its last entry must still hold three distinct
        // questions.
        sidebar.customEvent("customcontrolap", "refreshQuestion", "");

        List<JSONObject> data = controlData(sidebar);
        List<String> questions = data.get(data.size() - 1).getJSONObject("questionData").getJSONArray("questions").toJavaList(String.class);
        assertEquals(3, new HashSet<>(questions).size());
    }

    @Test
    void privacyDialogReportsAChangedAgreementOnClose() {
        agree(false);
        FormView sidebar = FormView.open("gptas_apphome").children.get(0);

        // The privacy dialog opens as the sidebar's first child; the agreement changes while it is
        // open, and closing it must make the sidebar set new data that shows the agreement and the
        // questions.
        sidebar.customEvent("customcontrolap", "showAgreeForm", "");
        FormView dialog = sidebar.children.get(0);
        assertEquals("gai_privacy_agreement", dialog.getFormShowParameter().getFormId());
        assertEquals("userAgreement", dialog.getFormShowParameter().getCustomParam("agreementType"));
        agree(true);
        dialog.close();

        List<JSONObject> data = controlData(sidebar);
        assertTrue(data.get(data.size() - 1).getBooleanValue("userAgree"));
        assertEquals(3, data.get(data.size() - 1).getJSONObject("questionData").getJSONArray("questions").size());
    }

    @Test
    void feedbackIsSavedAndMalformedFeedbackIsOnlyLogged() {
        agree(true);
        FormView sidebar = FormView.open("gptas_apphome").children.get(0);

        // The first feedback is complete and must be saved. The second has no linkIds and must be
        // only logged, so exactly one bos_qaresult record remains.
        sidebar.customEvent("customcontrolap", "fbSubmit", "{\"linkIds\":[\"3300000000000000001\"],\"types\":[\"不准确\"],"
                + "\"question\":\"住宿标准\",\"answer\":\"500元\",\"assistantId\":\"-1\",\"type\":\"C\",\"description\":\"不全\"}");
        sidebar.customEvent("customcontrolap", "fbSubmit", "{\"question\":\"没有linkIds\",\"assistantId\":\"-1\",\"type\":\"B\"}");

        List<DynamicObject> saved = Store.select("bos_qaresult", null);
        assertEquals(1, saved.size());
        assertEquals(4, saved.get(0).getInt("clienttype"));
        assertEquals("不准确", saved.get(0).getString("fdbktype"));
        assertEquals(100000L, saved.get(0).getLong("assistant"));
        assertEquals(3300000000000000001L, saved.get(0).getDynamicObjectCollection("entryentity").get(0).getLong("file"));
    }

    @Test
    void fileUrlIsSetOnTheControl() {
        agree(true);
        FormView sidebar = FormView.open("gptas_apphome").children.get(0);

        // The file URL set on the control must carry the requested form id and record id as query
        // parameters.
        sidebar.customEvent("customcontrolap", "getFileUrl", "{\"entityId\":\"cosmicintelliqa\",\"id\":\"3300000000000000001\",\"chunkId\":\"3300000000000000101\"}");

        List<JSONObject> data = controlData(sidebar);
        assertTrue(data.get(data.size() - 1).getString("fileUrl").contains("formId=cosmicintelliqa&pkId=3300000000000000001"));
    }
}
