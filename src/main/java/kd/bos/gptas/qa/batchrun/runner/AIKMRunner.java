/*
 * Runs batches of question-and-answer test cases against a chat service and scores each answer.
 * batchStart runs every question as its own pool task in a new session; batchMultiStart runs each
 * group as one task, asking its questions in order within one shared session. For each question,
 * start() sends the chat request, getAnswer polls a StackCache keyed by the session id until the
 * reply chunks end, and getScore asks a prompt service to grade the answer against the expected
 * one. A stop supplier kept in a field is checked before each task, between questions in a group,
 * while waiting on futures and while polling, so one runner instance should serve one batch at a
 * time.
 */
package kd.bos.gptas.qa.batchrun.runner;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.qa.batchrun.BatchRunnerUtil;
import kd.bos.gptas.qa.batchrun.model.ActionVO;
import kd.bos.gptas.qa.batchrun.model.CallBackInfo;
import kd.bos.gptas.qa.batchrun.model.ChatParams;
import kd.bos.gptas.qa.batchrun.model.GaiChatVo;
import kd.bos.gptas.qa.batchrun.model.Message;
import kd.bos.gptas.qa.batchrun.model.NewSessionParams;
import kd.bos.gptas.qa.batchrun.model.Result;
import kd.bos.gptas.qa.model.QAPrompt;
import kd.bos.gptas.servicehelper.AIServiceProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class AIKMRunner {
    private static final Log log = LogFactory.getLog(AIKMRunner.class);
    /**
     * Static, so every runner instance submits its work to the same pool, which is created with
     * size 5.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("AIKMRunner", 5);

    /**
     * newChatSession uses this when assistantId still holds its -1 default.
     */
    private static final long GENERAL_ASSISTANT_ID = 10000L;
    private static final String BOS_GPTAS_QA = "bos-gptas-qa";

    private long assistantId = -1L;
    /**
     * start sends this as the message's skill id string, so the default goes out as "-1".
     */
    private long skillId = -1L;


    public long getAssistantId() {
        return assistantId;
    }

    public void setAssistantId(long assistantId) {
        this.assistantId = assistantId;
    }

    /**
     * When this is blank, getScore falls back to the prompt/AnswerScore.md template.
     */
    private String promptTemplate = "";
    /**
     * getAnswer also reads this through waitStop(), so it can end the polling for an answer.
     * batchStart and batchMultiStart assign it.
     */
    private Supplier<Boolean> stopSupplier;


    public void setPromptTemplate(String promptTemplate) {
        this.promptTemplate = promptTemplate;
    }

    public String getPromptTemplate() {
        return promptTemplate;
    }

    public Supplier<Boolean> getStopSupplier() {
        return stopSupplier;
    }

    public void setStopSupplier(Supplier<Boolean> stopSupplier) {
        this.stopSupplier = stopSupplier;
    }

    /**
     * 每个问题是一个独立的运行任务
     *
     * @param qList 问题列表
     */
    public void batchStart(List<RunnerData> qList, Supplier<Boolean> stopSupplier, Consumer<RunnerData> answerConsumer) throws ExecutionException, InterruptedException {
        // Each item becomes its own pool task with a fresh session, so the questions share no
        // context and may finish in any order; answerConsumer is called on pool threads.
        setStopSupplier(stopSupplier);

        //无上下文，每条需要创建一个session
        final List<Future<RunnerData>> list = new ArrayList<>(qList.size());
        for (RunnerData item : qList) {
            Future<RunnerData> result = threadPool.submit(() -> {

                // A stop makes the task return the item untouched, so it keeps whatever answer and
                // score it already had.
                if (stopSupplier != null && stopSupplier.get()) {
                    return item;
                }

                //创建session
                String chatSessionId = newChatSession();

                RunnerData runnerDataResult = start(chatSessionId, item);

                if (runnerDataResult != null) {
                    answerConsumer.accept(runnerDataResult);
                    if (stopSupplier != null) {
                        stopSupplier.get();
                    }
                }

                return runnerDataResult;
            });

            list.add(result);
        }

        // Waits on the futures in submission order. An exception in a task surfaces here as
        // ExecutionException and ends the wait, while later tasks keep running.
        waitStop(list, stopSupplier);
    }


    /**
     * 开始多句话的上下文任务，需要这多句话共享一个session
     * 一组一个任务,同时间只允许一个问题执行，保持语义顺序
     *
     * @param qList list需要按顺序集合
     */
    public void batchMultiStart(List<List<RunnerData>> qList, Supplier<Boolean> stopSupplier, Consumer<RunnerData> answerConsumer) throws ExecutionException, InterruptedException {
        // Each group is one task, so its questions run one after another on one thread and one
        // session, while several groups run at the same time.
        setStopSupplier(stopSupplier);

        final List<Future<List<RunnerData>>> resultList = new ArrayList<>(16);
        for (List<RunnerData> group : qList) {
            Future<List<RunnerData>> result = threadPool.submit(() -> {

                if (stopSupplier != null && stopSupplier.get()) {
                    return group;
                }

                //重试时，RunnerData取到session的值，传入1组中
                String chatSessionId = getChatSessionId(group);

                // If no item in the group carries a session id, one new session is opened and used
                // for the whole group.
                if (StringUtils.isEmpty(chatSessionId)) {
                    //创建session
                    chatSessionId = newChatSession();
                }


                final List<RunnerData> list = new ArrayList<>(16);
                for (RunnerData runnerData : group) {
                    // Checked before each question, so a stop leaves the rest of the group
                    // unasked; the group is returned as it is, and the partial list is dropped.
                    if (stopSupplier != null && stopSupplier.get()) {
                        return group;
                    }

                    RunnerData runnerDataResult = start(chatSessionId, runnerData);
                    if (runnerDataResult != null) {
                        answerConsumer.accept(runnerDataResult);
                        if (stopSupplier != null) {
                            stopSupplier.get();
                        }
                    }

                    // Items that were already finished are added too, because start returns them
                    // unchanged.
                    list.add(runnerDataResult);
                }

                return list;
            });

            resultList.add(result);
        }

        waitStop(resultList, stopSupplier);

    }

    /**
     * Returns the first non-empty session id in list order, or "" if there is none; for example,
     * ids [null, "s1", "s2"] give "s1".
     */
    private String getChatSessionId(List<RunnerData> list) {

        String chatSessionId = "";
        for (RunnerData runnerData : list) {
            if (StringUtils.isNotEmpty(runnerData.getChatSessionId())) {
                chatSessionId = runnerData.getChatSessionId();
                break;
            }
        }

        return chatSessionId;
    }

    /**
     * Waits on each future in turn. A stop seen between futures returns at once without cancelling
     * the queued or running tasks, which then meet the stop at their own checks.
     */
    private <T> void waitStop(List<Future<T>> list, Supplier<Boolean> stopSupplier) throws ExecutionException, InterruptedException {

        for (Future<T> runnerDataFuture : list) {
            if (stopSupplier != null && stopSupplier.get()) {
                break;
            }
            runnerDataFuture.get();
        }
    }


    /**
     * The no-argument form used while polling for an answer: it reads the supplier from the field
     * and gives false when none is set.
     */
    private Boolean waitStop() throws ExecutionException, InterruptedException {

        Supplier<Boolean> stopSupplier = getStopSupplier();
        if (stopSupplier != null) {
            return stopSupplier.get();
        }

        return false;
    }


    /**
     * Runs one question. A finished item is returned as is, and a blank session id is replaced by
     * a new session. Only when the chat call returns error code "0" does it poll for the answer
     * and score it; any other code leaves the item unanswered, with the session id stored and
     * durations set to 0.
     */
    public RunnerData start(String chatSessionId, RunnerData runnerData) throws ExecutionException, InterruptedException {
        if (runnerData.getFinish()) {
            return runnerData;
        }

        if (StringUtils.isBlank(chatSessionId)) {
            chatSessionId = newChatSession();
        }

        ChatParams chatParams = new ChatParams();
        chatParams.setCallbackInfo(buildCallBackInfo());
        chatParams.setSessionId(chatSessionId);

        Message message = new Message();
        message.setSkillType("PROCESS");
        message.setQuery(runnerData.getQ());
        message.setSkillId(String.valueOf(skillId));
        chatParams.setMessage(message);

        // The chat call only starts the reply; the text arrives later through the callback named
        // by buildCallBackInfo and is collected by getAnswer.
        String ret = (String) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "chat", new Object[]{JSON.toJSONString(chatParams)});
        Result result = SerializationUtils.fromJsonString(ret, Result.class);
        // Read before it is overwritten below, so that the old trace's log rows can be matched by
        // the session they were written in.
        String oldChatSessionId = runnerData.getChatSessionId();
        runnerData.setChatSessionId(chatSessionId);
        // Reset first, so a failed call leaves 0 rather than the time from an earlier run.
        runnerData.setDurations(0);
        // The timer starts after the chat call returns, so durations covers the cleanup, the
        // polling and the scoring, but not the chat request itself.
        long now = System.currentTimeMillis();
        if (result.getErrorCode().equals("0")) {
            // The trace id is replaced only when data is a HashMap; otherwise the previous trace
            // id stays on the item.
            if (result.getData() instanceof HashMap) {
                String chatTraceId = (String) (((HashMap) result.getData()).get("traceProcessId"));

                // On a rerun, the gai_log rows of the previous trace, in the session it ran in, are
                // deleted first. The old trace id must be a valid long, or parseLong throws.
                if (StringUtils.isNotEmpty(runnerData.getChatTraceId())) {
                    long oldChatTraceId = Long.parseLong(runnerData.getChatTraceId());

                    //清除上一次traceid记录
                    QFilter filter = new QFilter("chatsessionid", "=", oldChatSessionId)
                            .and(new QFilter("traceid", "=", oldChatTraceId));

                    DeleteServiceHelper.delete("gai_log", new QFilter[]{filter});
                }
                runnerData.setChatTraceId(chatTraceId);
            }


            // An empty answer, as after a stop or after 50 empty polls, leaves a, reason and score
            // as they were.
            String answer = getAnswer(chatSessionId);
            if (StringUtils.isNotEmpty(answer)) {
                runnerData.setA(answer);

                String reason = getScore(runnerData.getQ(), runnerData.getA(), runnerData.getExpectA(), chatSessionId);
                double score = getScoreFromString(reason);
                // The score is parsed from the full reply before the reply is passed through
                // BatchRunnerUtil.leftSubstr with 2000 for storage.
                runnerData.setReason(BatchRunnerUtil.leftSubstr(reason, 2000));
                runnerData.setScore(score);
            }

            runnerData.setDurations(System.currentTimeMillis() - now);

        }


        return runnerData;
    }



    /**
     * Builds the grading prompt from up to three templates in this order: the security prompt if
     * it is non-blank, then the custom template or else AnswerScore.md, then AnswerField.md if it
     * is non-blank. It fills the placeholders and sends the prompt under the session id. A failure
     * is logged and yields "", which getScoreFromString turns into 0.
     */
    private String getScore(String q, String a, String base_a, String chatSessionId) {

        StringBuilder builder = new StringBuilder();

        String secureTemplate = QAPrompt.getPromptContentFromFile("prompt/SecurityPrompt.md");
        if (StringUtils.isNotBlank(secureTemplate)) {
            builder.append(secureTemplate);
        }


        String promptTemplate = this.getPromptTemplate();
        if (StringUtils.isBlank(promptTemplate)) {
            promptTemplate = QAPrompt.getPromptContentFromFile("prompt/AnswerScore.md");
        }

        builder.append(promptTemplate);

        String fieldTemplate = QAPrompt.getPromptContentFromFile("prompt/AnswerField.md");
        if (StringUtils.isNotBlank(fieldTemplate)) {
            builder.append(fieldTemplate);
        }


        // q, a and base_a must be non-null, because String.replace throws NullPointerException on
        // a null replacement.
        String prompt = builder.toString().replace("{{q}}", q)
                .replace("{{a}}", a)
                .replace("{{base_a}}", base_a);

        String scoreResult = "";
        try {
            scoreResult = AIServiceProxy.invokePromptService(BatchRunnerUtil.DEFAULT_GAI_PROMPT_NUMBER, prompt, chatSessionId);

        } catch (Exception ex) {
            log.error(ResManager.loadKDString("获取评分失败", "AIKMRunner_0", BOS_GPTAS_QA), ex);
        }

        return scoreResult;
    }

    /**
     * Takes the first "score:" followed directly by digits with an optional decimal part, caps it
     * at 100, and returns 0 when there is no match; for example, "score:85.5" gives 85.5,
     * "score:120" gives 100, and "score: 90" with a space gives 0.
     */
    private Double getScoreFromString(String input) {

        if (StringUtils.isNotEmpty(input)) {
            // 正则表达式，匹配"score:"后面跟着的数字
            Pattern pattern = Pattern.compile("score:(\\d+(\\.\\d+)?)");
            Matcher matcher = pattern.matcher(input);

            if (matcher.find()) {
                double d = Double.parseDouble(matcher.group(1));
                return d > 100 ? 100.00 : d;
            }

        }
        return 0d;
    }

    /**
     * Wraps the checked exceptions of waitStop() in RuntimeException so the call fits the Supplier
     * that popWithStop polls.
     */
    private String getPopContent(StackCache stackCache) {
        return stackCache.popWithStop(() -> {
            try {
                return waitStop();
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }


    private String getAnswer(String chatSessionId) {
        // The cache key is the session id, and it must equal the id carried in the callback data.
        // One instance is used for the whole answer, and each pop waits up to 50 attempts.
        StackCache stackCache = new StackCache(chatSessionId);
        // Chunks are appended in the order the cache yields them; a null or empty pop ends the
        // loop and returns what has been gathered.
        StringBuilder answer = new StringBuilder();

        String pop = getPopContent(stackCache);
        while (!StringUtils.isEmpty(pop)) {
            GaiChatVo gaiChatVo = null;
            try {
                // A chunk that fails to parse is logged and skipped, and polling goes on.
                gaiChatVo = SerializationUtils.fromJsonString(pop, GaiChatVo.class);
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            if (gaiChatVo != null) {
                List<ActionVO> actionList = gaiChatVo.getActionList();

                for (ActionVO actionVO : actionList) {
                    // Types are compared in lower case, so "MultiMsg" matches "multimsg"; unknown
                    // types add nothing.
                    String type = actionVO.getType().toLowerCase();
                    switch (type) {
                        case "chat":
                            answer.append(actionVO.getData().get("message"));
                            break;
                        case "multimsg":
                            List<Map<String, Object>> msgList = (List<Map<String, Object>>) actionVO.getData().get("msgList");
                            for (Map<String, Object> stringObjectMap : msgList) {
                                // Each entry's value is appended and followed by a newline.
                                answer.append(stringObjectMap.get("value")).append("\n");
                            }
                            break;
                        case "waitingdone":
                        case "error":

                            // Removes the head entry under this session's key before returning, so
                            // a later question in the same group does not pop it first.
                            stackCache.clear();
                            return answer.toString();
                        default:
                    }

                }
            }

            pop = getPopContent(stackCache);
        }

        return answer.toString();
    }


    /**
     * Opens a session under the configured assistant, or 10000 when none is set, and returns its
     * sessionId, or "" when the error code is not "0".
     */
    private String newChatSession() {
        NewSessionParams newSessionParams = new NewSessionParams();
        newSessionParams.setCallBackInfo(buildCallBackInfo());
        newSessionParams.setAssistantId(assistantId == -1 ? GENERAL_ASSISTANT_ID : assistantId);

        String ret = (String) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "newSession",
                new Object[]{SerializationUtils.toJsonString(newSessionParams)});

        Result result = SerializationUtils.fromJsonString(ret, Result.class);

        if ("0".equals(result.getErrorCode())) {
            Map<String, Object> data = (Map<String, Object>) result.getData();
            return (String) data.get("sessionId");
        }
        return "";
    }

    /**
     * Names the service that the chat backend calls with each reply chunk; its method name matches
     * GaiChatCallBackServiceImpl.callBack, which fills the cache that getAnswer reads.
     */
    private CallBackInfo buildCallBackInfo() {
        CallBackInfo callBackInfo = new CallBackInfo();
        callBackInfo.setCloudId("ai");
        callBackInfo.setAppId("aikm");
        callBackInfo.setServiceName("GaiChatCallBackService");
        callBackInfo.setMethodName("callBack");
        return callBackInfo;
    }


    public long getSkillId() {
        return skillId;
    }

    public void setSkillId(long skillId) {
        this.skillId = skillId;
    }
}
