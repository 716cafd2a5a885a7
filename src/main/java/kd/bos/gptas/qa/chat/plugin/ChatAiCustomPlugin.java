/*
 * Backs a chat assistant form whose front end is a custom control: the control raises named custom
 * events, and the plugin answers by pushing maps back to the same control through setData. When
 * the form is created, it builds the sidebar state: the agent list when opened from the app home
 * page, the user's privacy consent with either consent text or common questions, the domain URL
 * and the user metadata. Consent comes from a remote service and is cached in the page cache under
 * a key that ends with the current user id. A question starts the streaming worker only while
 * consent holds. Closing the agreement dialog re-checks consent, and feedback and file-link events
 * are forwarded to the QA services.
 */
package kd.bos.gptas.qa.chat.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.api.km.event.UrlCreateEvent;
import kd.bos.gptas.api.qa.QAResultService;
import kd.bos.gptas.qa.chat.ChatAiUtils;
import kd.bos.gptas.qa.chat.ChatStreamThread;
import kd.bos.gptas.qa.chat.pojo.UserMetaData;
import kd.bos.gptas.qa.service.QAResultServiceImpl;
import kd.bos.gptas.qa.service.QAUrlService;
import kd.bos.gptas.utils.AssistantCorpusUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;

public class ChatAiCustomPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(ChatAiCustomPlugin.class);
    /**
     * Prefix of the page-cache key that holds consent as "true" or "false". The current user id is
     * appended to it, so each user on the page has a separate entry.
     */
    private static final String USER_AGREE_CACHE_KEY = "ChatAiCustomPlugin_userAgree";
    private static final String BOS_DEVPORTAL_GPTAS = "bos-devportal-gptas";
    public static final String COSMIC_QA = "cosmic_qa";
    /**
     * Set in initialize and used by every handler. Each response reaches the front end only
     * through this control's setData.
     */
    private CustomControl customControl;
    private final QAResultService qaResultService = new QAResultServiceImpl();

    @Override
    public void initialize() {
        super.initialize();
        // "customcontrolap" must be the key of a custom control on this form. If it is not, later
        // setData calls fail.
        customControl = this.getView().getControl("customcontrolap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> data = new HashMap<>(8);
        // The custom parameter "slideEnv" selects which extra entries are sent. If it is absent,
        // openFrom is null, neither branch matches, and "openFrom" is sent as null.
        String openFrom = (String) getView().getFormShowParameter().getCustomParam("slideEnv");
        if ("APP_HOME".equals(openFrom)) {
            List<Map<String, Object>> maps = AssistantCorpusUtils.assistantForHomePage();
            // 移除cosmic自己
            maps.removeIf(o -> o.get("id").equals("100000"));
            data.put("agentList", maps);
            data.put("appHome",true);
        }
        if ("NEW_DEVDESIGNER".equals(openFrom)) {
            Object showIcon = getView().getFormShowParameter().getCustomParam("showIcon");
            data.put("showIcon", showIcon);
        }
        data.put("openFrom", openFrom);
        // 初始化整个页面侧边栏的元数据
        initChatSidebar(data);
        customControl.setData(data);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();
        // Each event name maps to one handler. Unknown names are ignored, so a new front-end event
        // needs a case here.
        switch (eventName) {
            case "getChatAnswer":
                getChatAnswer(e.getEventArgs());
                break;
            case "showAgreeForm":
                showAgreeForm();
                break;
            case "refreshQuestion":
                refreshQuestion();
                break;
            case "answerStop":
                answerStop(e.getEventArgs());
                break;
            case "fbSubmit":
                fbSubmit(e.getEventArgs());
                break;
            case "getFileUrl":
                getFileUrl(e.getEventArgs());
                break;
            default:
                break;
        }
    }

    private void getFileUrl(String eventArgs) {
        // The arguments must carry entityId, id and chunkId. getLong yields null for a missing
        // key.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        QAUrlService qaUrlService = new QAUrlService();
        String url = qaUrlService.getUrl(
                new UrlCreateEvent(jsonObject.getString("entityId"), jsonObject.getLong("id"),
                        jsonObject.getLong("chunkId")));

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("fileUrl", url);
        customControl.setData(hashMap);

    }

    /**
     * Saves user feedback on an answer. Any parse or save error, such as a missing linkIds array,
     * a non-string link id or a missing assistantId, is only logged, so the front end gets no
     * error.
     */
    private void fbSubmit(String eventArgs) {
        try {
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            String billNo = jsonObject.getString("id");
            JSONArray linkIds = (JSONArray) jsonObject.get("linkIds");
            List<Object> knlIds = new ArrayList<>(linkIds.size());
            List<String> fbTypes = new ArrayList<>(4);
            if (jsonObject.get("types") != null) {
                for (Object type : jsonObject.getJSONArray("types")) {
                    fbTypes.add((String) type);
                }
            }
            for (Object linkId : linkIds) {
                // The link ids arrive as strings and are stored as Long knowledge ids. For
                // example, ["12","34"] becomes [12L, 34L].
                knlIds.add(Long.parseLong((String) linkId));
            }
            // This is the same id that afterCreateNewData filters out of the agent list. It is
            // kept when the client sends assistantId "-1".
            long assistantId = 100000L;
            Map<String,String> params = new HashMap<>(16);
            params.put("question",jsonObject.getString("question"));
            params.put("answer",jsonObject.getString("answer"));
            params.put("api","true");
            params.put("action","QA_DISP_"+ COSMIC_QA);
            if (StringUtils.isNotBlank(billNo)) {
              params.put("billno",billNo);
            }
            // A null assistantId does not equal "-1", so Long.parseLong(null) throws. The
            // exception is caught below and nothing is saved.
            if (!"-1".equals(jsonObject.getString("assistantId"))) {
                assistantId = Long.parseLong(jsonObject.getString("assistantId"));
            }
            // Feedback is saved with client type 4, the same value that getAsynAnswer uses for the
            // chat stream.
            qaResultService.saveQAResult(params, assistantId, jsonObject.getString("type"), 4, knlIds, fbTypes,
                        jsonObject.getString("description"), "");
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * 停止回答后端通知
     */
    private void answerStop(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String requestId = (String) jsonObject.get("requestId");
        // Without a requestId there is no running chat to stop, so an empty value is ignored.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(requestId)) {
            ChatAiUtils.stopChat(requestId);
        }
    }



    /**
     * 刷新常见问题数据
     */
    private void refreshQuestion() {
        Map<String, Object> returnData = new HashMap<>(2);
        Map<String, Object> data = new HashMap<>(2);
        List<String> qList = ChatAiUtils.getCommonQuestions();
        returnData.put("questions", qList);
        data.put("questionData", returnData);
        customControl.setData(data);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Reacts only to the close of the agreement dialog opened by showAgreeForm. That dialog
        // has no other callback id.
        if (closedCallBackEvent.getActionId().equals("showAgreement")) {
            // Reads the value that showAgreeForm cached before opening the dialog. A missing entry
            // parses as false.
            boolean privacyCache = Boolean.parseBoolean(
                    getPageCache().get(USER_AGREE_CACHE_KEY + RequestContext.get().getCurrUserId()));
            Map<String, Object> data = new HashMap<>();
            boolean userPrivacy = getAgreeFromRpc();
            // Pushes to the control only when consent changed while the dialog was open. For
            // example, false cached and true now sends the welcome card and questions, then
            // updates the cache.
            if (privacyCache != userPrivacy) {
                setReturnDataToMap(userPrivacy, data);
                customControl.setData(data);
                getPageCache().put(USER_AGREE_CACHE_KEY + RequestContext.get().getCurrUserId(),
                        String.valueOf(userPrivacy));
            }
        }
    }

    private void setReturnDataToMap(boolean agree, Map<String, Object> data) {
        data.put("userAgree", agree);
        // Without consent, only the consent prompt texts are sent. With consent, the assistant
        // card and the common questions are sent.
        if (!agree) {
            Map<String, String> returnText = new HashMap<>(4);
            returnText.put("title",
                    ResManager.loadKDString("欢迎使用Cosmic助手", "ChatAiCustomPlugin_0", BOS_DEVPORTAL_GPTAS));
            returnText.put("description", ResManager.loadKDString("为了给您提供更好的服务，请先阅读并同意隐私政策",
                    "ChatAiCustomPlugin_1", BOS_DEVPORTAL_GPTAS));
            returnText.put("btnText",
                    ResManager.loadKDString("隐私政策详情", "ChatAiCustomPlugin_2", BOS_DEVPORTAL_GPTAS));
            data.put("privacyData", returnText);
        } else {
            Map<String, Object> returnData = new HashMap<>(4);
            Map<String, String> returnText = new HashMap<>(4);
            returnText.put("title", "Cosmic");
            returnText.put("description",
                    ResManager.loadKDString("你的AI管理助手", "ChatAiCustomPlugin_3", BOS_DEVPORTAL_GPTAS));
            returnText.put("cardTitle",
                    ResManager.loadKDString("智能问答助手", "ChatAiCustomPlugin_4", BOS_DEVPORTAL_GPTAS));

            List<String> qList = ChatAiUtils.getCommonQuestions();

            returnData.put("questions", qList);
            returnData.put("questionTitle", returnText);
            data.put("questionData", returnData);
        }
    }

    /**
     * Returns the cached value when it exists. Otherwise it asks the remote service once and
     * caches the answer for later calls on this page.
     */
    private boolean getUserPrivacy() {
        String agreeStr = getUserPrivacyByCache();
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(agreeStr)) {
            return Boolean.parseBoolean(agreeStr);
        } else {
            boolean agree = getAgreeFromRpc();
            getPageCache().put(USER_AGREE_CACHE_KEY + RequestContext.get().getCurrUserId(),
                    String.valueOf(agree));
            return agree;
        }
    }

    private boolean getAgreeFromRpc() {
        // Defaults to false, so a failed remote call is treated as no consent and logged.
        boolean agree = false;
        try {
            // Calls the isUserAgree business service in the ai/gai application with no arguments.
            // The result is cast to boolean.
            agree = (boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService",
                    "isUserAgree", new Object[0]);
        } catch (Exception e) {
            logger.error(e);
        }
        return agree;
    }

    private String getUserPrivacyByCache() {
        return getPageCache().get(USER_AGREE_CACHE_KEY + RequestContext.get().getCurrUserId());
    }

    /**
     * 获取ai助手到页面加侧边栏的初始化数据
     */
    private void initChatSidebar(Map<String, Object> data) {
        boolean agree = getUserPrivacy();
        setReturnDataToMap(agree, data);
        UserMetaData userMetaData = ChatAiUtils.getUserMetaData(RequestContext.get().getCurrUserId());
        data.put("domainUrl", UrlService.getDomainContextUrl());
        // The tenant property "svc_login_account_session" must be the text "true" to enable the
        // entries below. An unset property parses as false.
        boolean svcLoginAccountSession = Boolean.parseBoolean(
                SystemPropertyUtils.getProptyByTenant("svc_login_account_session", RequestContext.get().getTenantId()));
        if (svcLoginAccountSession) {
            data.put("kdcdc", RequestContext.get().getAccountId());
            data.put("isAccountSession", svcLoginAccountSession);
        }
        // The key "userMata" is sent as spelled, so the front end must read this exact key.
        data.put("userMata", userMetaData);
        customControl.setData(data);
    }

    /**
     * 缓存当前用户的同意状态后弹出隐私协议，关闭时回调对比状态
     */
    private void showAgreeForm() {
        // Caching before the dialog opens gives closedCallBack a baseline to compare against.
        boolean userPrivacy = getUserPrivacy();
        this.getView().getPageCache().put(USER_AGREE_CACHE_KEY + RequestContext.get().getCurrUserId(),
                String.valueOf(userPrivacy));
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("gai_privacy_agreement");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("agreementType", "userAgreement");
        fsp.setCloseCallBack(new CloseCallBack(this, "showAgreement"));
        getView().showForm(fsp);

    }

    private void getChatAnswer(String eventArgs) {
        // Without consent the request is dropped silently, and the control receives no answer.
        boolean agree = getUserPrivacy();
        if (agree) {
            JSONObject jsonObject = JSONObject.parseObject(eventArgs);
            getAsynAnswer(jsonObject.getString("msg"), jsonObject.getString("chatSessionId"),
                    jsonObject.getString("requestId"), jsonObject.getString("assistant"));
        }
    }

    /**
     * 异步获取问答回答
     *
     * @param msg 问题
     * @param chatId 会话id
     */
    private void getAsynAnswer(String msg, String chatId, String requestId, String assistant) {
        // The worker gets the root view, this view and the control, so it can update them from
        // outside the request thread.
        String rootPageId = getView().getFormShowParameter().getRootPageId();
        IFormView rootView = SessionManager.getCurrent().getView(rootPageId);
        try {
            // Registers the requestId before the worker starts, so an answerStop event for this id
            // can call ChatAiUtils.stopChat.
            ChatAiUtils.beginChat(requestId);
            ChatStreamThread chatStreamThread = new ChatStreamThread(rootView, getView(), customControl);
            chatStreamThread.buildChatSessionId(chatId).buildNumber(COSMIC_QA).buildQuestion(msg).buildRequestId(requestId)
                    .buildClientType(4).buildAssistant(assistant).buildUid(String.valueOf(RequestContext.get().getCurrUserId()));
            // Assumes this form has a parent view. A null parent throws here, and the exception is
            // rethrown as a RuntimeException.
            chatStreamThread.setParentPageId(getView().getParentView().getPageId());
            // 开始线程
            ThreadPools.executeOnce("chat-ai" + requestId, chatStreamThread);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

}
