/*
 * Shared helpers for the chat assistant. A per-account flag in a distributed cache marks a request
 * as still streaming, user names and avatars are loaded for display, and reply payloads are built
 * as maps with "time", "messages" and "end" keys. beginChat sets the flag, isChatting is polled
 * while an answer streams, and stopChat clears it, so all three must be given the same request id.
 * Payloads reach the browser by pushing the root view's action result to its root page.
 */
package kd.bos.gptas.qa.chat;

import com.alibaba.fastjson.JSON;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.gptas.qa.chat.pojo.ChatMessage;
import kd.bos.gptas.qa.chat.pojo.ChatType;
import kd.bos.gptas.qa.chat.pojo.UserMetaData;
import kd.bos.gptas.utils.AssistantCorpusUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * AI回复所需要的工具类
 */
public class ChatAiUtils {
    /**
     * Resource app name passed to ResManager for every suggested-question string.
     */
    private static final String BOS_DEVPORTAL_GPTAS = "bos-devportal-gptas";

    private static final Random random = new SecureRandom();

    /**
     * Fallback avatar path, used whenever no avatar path can be resolved for a user.
     */
    private static final String PHOTOURL_DEFAULT = "/images/pc/emotion/default_person_82_82.png";

    /**
     * The chat flags live in this distributed cache, so a stop set by one call can be read by the
     * thread that streams the answer.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));

    /**
     * The key is account id + "_bos_chat_" + request id. For example, account 100 and request abc
     * give "100_bos_chat_abc", so equal request ids in different accounts don't collide. A null id
     * stores nothing.
     */
    public static  void beginChat(String requestId) {
        if (requestId != null) {
            cache.put(RequestContext.get().getAccountId() + "_bos_chat_" + requestId, "true");
        }
    }

    /**
     * Removing the key makes isChatting return false, and the streaming loops treat that as a stop
     * signal. A null id does nothing.
     */
    public static void stopChat(String requestId) {
        if (requestId != null) {
            cache.remove(RequestContext.get().getAccountId() + "_bos_chat_" + requestId);
        }
    }

    /**
     * A missing key yields null, and Boolean.parseBoolean(null) is false, so an unknown or
     * finished request reads as not chatting.
     */
    public static boolean isChatting(String requestId) {
        String s = (String) cache.get(RequestContext.get().getAccountId() + "_bos_chat_" + requestId);
        return Boolean.parseBoolean(s);
    }

    /**
     * 获取当前登录用户信息
     *
     * @param userId 用户ID
     * @return UserMetaData
     */
    public static UserMetaData getUserMetaData(long userId) {
        // Returns null when the user can't be loaded, so callers must check for null before using
        // the result.
        DynamicObject userInfo = getUserInfo(userId);
        if (userInfo == null) {
            return null;
        }

        return new UserMetaData(userInfo.getString("picturefield"), userInfo.getString("name"));
    }

    private static DynamicObject getUserInfo(long userId) {
        QFilter filterUser = new QFilter("id", "=", userId);
        QFilter[] filterUsers = new QFilter[]{filterUser};
        String selectFields = "id,fuid,number,name,phone,email,picturefield";
        // The result map is looked up by the same id the filter selects on. A null map or an
        // absent entry both end in null.
        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", selectFields, filterUsers);
        if (userMap != null) {
            DynamicObject dynamicObject = userMap.get(userId);
            if (dynamicObject == null) {
                return null;
            }
            // The stored picture field is replaced with the resolved full avatar path, so the
            // returned object always carries either a usable path or the default image.
            String picturefield = getCurrentUserAvatarPath(userId, true);
            dynamicObject.set("picturefield", picturefield);
            return dynamicObject;
        }

        return null;
    }

    private static String getCurrentUserAvatarPath(long userId, boolean isGetFullPath) {
        Map<Long, String> userAvatarPathMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), isGetFullPath);
        if (!CollectionUtils.isEmpty(userAvatarPathMap)) {
            String imgURL = userAvatarPathMap.get(userId);
            // An empty map from the avatar lookup and a blank result from checkKdcdc both fall
            // back to the default image.
            String url = AssistantCorpusUtils.checkKdcdc(imgURL);
            return StringUtils.isBlank(url) ? PHOTOURL_DEFAULT : url;
        }

        return PHOTOURL_DEFAULT;
    }

    /**
     * The time is taken when the payload is built, and "end" tells the client whether more pushes
     * follow.
     */
    public static Map<String, Object> buildChatMessage(List<ChatMessage> messages, boolean isEnd) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("time", System.currentTimeMillis());
        dataMap.put("messages", messages);
        dataMap.put("end", isEnd);
        return dataMap;
    }

    public static Map<String, Object> buildChatMessage(ChatType type, String msg, boolean isEnd) {
        // Defaults to an empty style and no new line.
        return buildChatMessage(type, msg, "", isEnd, false);
    }

    public static Map<String, Object> buildChatMessage(ChatType type, String msg, String style, boolean isEnd, boolean isNewLine) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("time", System.currentTimeMillis());
        List<ChatMessage> chatMessages = new ArrayList<>(2);
        ChatMessage chatMessage = new ChatMessage(type, msg);
        chatMessage.setStyle(style);
        chatMessage.setNewMsg(isNewLine);
        // An iframe message also carries its text as the URL.
        if (ChatType.iframe == type) {
            chatMessage.setUrl(msg);
        }
        chatMessages.add(chatMessage);
        dataMap.put("messages", chatMessages);
        dataMap.put("end", isEnd);
        return dataMap;
    }

    /**
     * Wraps one message in a list and defers to the list overload, so the map layout stays the
     * same as in the other overloads.
     */
    public static Map<String, Object> buildChatMessage(ChatMessage message, boolean isEnd) {
        List<ChatMessage> chatMessages = new ArrayList<>(2);
        chatMessages.add(message);
        return buildChatMessage(chatMessages, isEnd);
    }

    /**
     * Picks 3 distinct questions out of the 12 from getQuestions() by redrawing any index already
     * used. Example: draws 5, 5, 9, 0 give questions 5, 9, 0, because the second 5 is rejected.
     */
    public static List<String> getCommonQuestions() {
        List<String> qList = new ArrayList<>(3);
        String[] questions = getQuestions();

        // 已选中的题目索引
        boolean[] usedNumbers = new boolean[questions.length];

        // 选择3个不重复的随机索引
        for (int i = 0; i < 3; i++) {
            int num;
            do {
                num = random.nextInt(questions.length); // 生成0-11的随机数
            } while (usedNumbers[num]); // 如果已选过，则重新生成

            // The index is marked before the next draw. With 12 questions and 3 picks, at most 2
            // indices are blocked, so each draw succeeds with a chance of at least 10 in 12.
            usedNumbers[num] = true; // 标记为已选中
            qList.add(getQuestionsByIndex(num, questions));
        }

        return qList;
    }

    private static String getQuestionsByIndex(int randomNum, String[] questions) {
        return questions[randomNum];
    }

    /**
     * Queues the form view's actions on the root view, then pushes the root view's action result
     * as JSON to the page with the root view's page id.
     */
    public static void sendFormActionByWS(IFormView rootView, IFormView formView) {
        rootView.sendFormAction(formView);
        PushMessage message = new PushMessage(PushMessageRange.RootPage, rootView.getPageId(), JSON.toJSONString(rootView.getActionResult()));
        PushServiceHelper.push(message);
    }

    private static String[] getQuestions() {
        // The array is rebuilt on each call, so every string is loaded through ResManager at that
        // moment. Its order fixes which index getCommonQuestions maps to which question.
        return new String[]{
                ResManager.loadKDString("如何在单据中关联另一张单据？", "ChatAiUtils_0", BOS_DEVPORTAL_GPTAS),
                ResManager.loadKDString("如何申请开发商标识？", "ChatAiUtils_1", BOS_DEVPORTAL_GPTAS),
                ResManager.loadKDString("如何给多选基础资料赋值？", "ChatAiUtils_2", BOS_DEVPORTAL_GPTAS),
                ResManager.loadKDString("企业微信如何集成苍穹？", "ChatAiUtils_3", BOS_DEVPORTAL_GPTAS),
                ResManager.loadKDString("如何查看元数据历史版本？", "ChatAiUtils_4", BOS_DEVPORTAL_GPTAS),
                ResManager.loadKDString("如何配置水平分表？", "ChatAiUtils_5", BOS_DEVPORTAL_GPTAS),
                ResManager.loadKDString("调度自动检测，在哪个版本发布？", "ChatAiUtils_6", BOS_DEVPORTAL_GPTAS),
                ResManager.loadKDString("6.0版本用户授权页面在哪里？", "ChatAiUtils_7", BOS_DEVPORTAL_GPTAS),
                ResManager.loadKDString("元数据导出报错如何排查？", "ChatAiUtils_8", BOS_DEVPORTAL_GPTAS),
                ResManager.loadKDString("调度任务无法执行，可能是哪些方面的原因？", "ChatAiUtils_9", BOS_DEVPORTAL_GPTAS),
                ResManager.loadKDString("destroy和beforeclosed事件区别？", "ChatAiUtils_10", BOS_DEVPORTAL_GPTAS),
                ResManager.loadKDString("单据反写过程中，如何设置超额检查？", "ChatAiUtils_11", BOS_DEVPORTAL_GPTAS)
        };
    }
}
