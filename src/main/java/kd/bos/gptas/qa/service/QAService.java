/*
 * Answers a user question through an LLM and streams the reply as QAAnswer items. qa loads the
 * session history. On an empty history it retrieves chunks for the raw question and renders the
 * first-prompt template. Otherwise it asks the model to tag its intent with answer, retrieve or
 * irrelhis markers, then streams that answer directly, re-retrieves with a model-written query, or
 * clears the history and starts over. buildPrompt fills a template file with the question, the
 * chunks as JSON and the numbered history. QAAnswerIterator streams the text into the history and,
 * on its final item, collects ######## reference blocks and saves the history.
 */
package kd.bos.gptas.qa.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.gptas.api.LLMService;
import kd.bos.gptas.api.llm.MarkedMessageStream;
import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MarkerContent;
import kd.bos.gptas.api.llm.MarkerPair;
import kd.bos.gptas.api.llm.MessageStream;
import kd.bos.gptas.qa.model.QAAnswer;
import kd.bos.gptas.qa.model.QAChatHistory;
import kd.bos.gptas.qa.model.QAChatMessage;
import kd.bos.gptas.qa.model.QAChunk;
import kd.bos.gptas.qa.model.QAPrompt;

/**
 * 知识问答服务
 */
public class QAService {

    /**
     * Replaceable through setDebugLog; used by qa and buildFirstPrompt.
     */
    private QAServiceLog logger = new QAServiceLog();

    /**
     * Serves first-round retrieval and receives onGetChunk for retrieve rounds; setChunkProvider
     * keeps it non-null.
     */
    private ChunkProvider chunkProvider = new DefaultChunkProvider();

    /**
     * Template file names; buildPrompt prefixes each with "prompt/" before loading it.
     */
    private String firstPromptTemplate = "FirstPrompt.md";
    private String historyPromptTemplate = "HistoryPrompt.md";
    private String historyChunksPromptTemplate = "HistoryChunksPrompt.md";

    /**
     * 初始化提示词
     */
    public void initPromptTemplate(String firstPromptTemplate, String historyPromptTemplate, String historyChunksPromptTemplate){
        // Overrides all three names together, so a caller changing one must pass the other two as
        // well.
        this.firstPromptTemplate = firstPromptTemplate;
        this.historyPromptTemplate = historyPromptTemplate;
        this.historyChunksPromptTemplate = historyChunksPromptTemplate;
    }

    /**
     * 默认返回5个chunk
     */
    private int topK = 5;

    /** 是否启用重排序 */
    private boolean enableReSeq = false;

    /** 是否启用精排序 */
    private boolean enableRerank = false;
    /** 精排序后返回chunk数量 */
    private String rerankNumber = "";

    /** 是否默认检索 */
    private boolean enableCommonSearch = true;

    public String getRerankNumber() {
        return rerankNumber;
    }
    // 设置精排序数量
    public void setRerankNumber(String rerankNumber) {
        // Stored as text and passed unchanged to every getChunkList call.
        this.rerankNumber = rerankNumber;
    }

    public boolean isEnableRerank() {
        return enableRerank;
    }

    public void setEnableRerank(boolean enableRerank) {
        this.enableRerank = enableRerank;
    }


    public boolean isEnableReSeq() {
        return enableReSeq;
    }

    public void setEnableReSeq(boolean enableReSeq) {
        this.enableReSeq = enableReSeq;
    }

    public boolean isEnableCommonSearch() {
        return enableCommonSearch;
    }

    public void setEnableCommonSearch(boolean enableCommonSearch) {
        this.enableCommonSearch = enableCommonSearch;
    }


    /**
     * 设置 Chunk 提供程序，用于获取chunk
     * @param chunkProvider chunk 提供程序
     */
    public void setChunkProvider(ChunkProvider chunkProvider) {
        // A null argument falls back to a new DefaultChunkProvider, so getChunkList can always
        // dereference the field.
        if (chunkProvider == null) {
            chunkProvider = new DefaultChunkProvider();
        }
        this.chunkProvider = chunkProvider;
    }

    /**
     * debug时设置日志
     */
    public void setDebugLog(QAServiceLog logger) {
        // Unlike setChunkProvider, stores the argument exactly as given.
        this.logger = logger;
    }

    /**
     * 知识问答
     * @param chatSessionId 会话ID
     * @param question 问题
     * @param formIds 用于检索的表单ID
     * @return 流输出的文本块
     */
    public Iterator<QAAnswer> qa(String chatSessionId, String question, List<String> formIds) {
        // 建立聊天会话，初始化大模型接口
        LLMService llmService = LLMService.create();
        // The history's message list is changed in place below; it is saved only when
        // QAAnswerIterator reaches its end item.
        QAChatHistory qaChatHistory = new QAChatHistory(chatSessionId);
        List<QAChatMessage> chatMessageList = qaChatHistory.getChatMessageList();

        // 第一轮会话，不需要跟 LLM 进行意图识别，直接给出答复
        if (chatMessageList.isEmpty()){
            logger.info("第一轮会话");
            // First round: retrieve for the question itself and skip intent detection.
            QAPrompt qaPrompt = buildFirstPrompt(question, formIds, qaChatHistory);
            return runLLM(llmService, question, qaPrompt, qaChatHistory);
        }

        // 非第一轮会话，需要跟 LLM 进行意图识别
        QAPrompt qaPrompt = buildPrompt(historyPromptTemplate, question, qaChatHistory);
        // 设置需要识别的标签
        List<Marker> markerList = new ArrayList<>(16);
        // The history prompt is expected to make the model open one of these tags; only their
        // start tags are compared below.
        markerList.add(new Marker("answer", true));
        markerList.add(new Marker("retrieve", true));
        markerList.add(new Marker("irrelhis", true));
        MessageStream messageStream = llmService.llm(qaPrompt.getPrompt(), null);
        MarkedMessageStream markerAwareMessageStream = llmService.markerAware(messageStream, markerList);
        String tag = "";
        // Reads the classification stream only until the first answer, retrieve or irrelhis
        // marker; unmarked text is skipped, and on answer the rest of the stream is left for the
        // iterator.
        while (markerAwareMessageStream.hasNext()) {
            MarkerPair<String, MarkerContent> next = markerAwareMessageStream.next();
            if (!next.isMarked()) {
                continue;
            }
            switch (next.getMarkerContent().getMarker().getStartTag()) {
                case "answer":
                    logger.info("answer 直接回答结果。");
                    QAChatMessage qaChatMessage = new QAChatMessage();
                    qaChatMessage.setQuestion(question);
                    qaChatMessage.setPrompt(qaPrompt.getPrompt());
                    qaChatHistory.getChatMessageList().add(qaChatMessage);
                    // The same stream continues in the iterator, and the already-read marked pair
                    // is replayed as its first piece so that text is not lost. No new chunks are
                    // retrieved on this path.
                    return new QAAnswerIterator(messageStream, qaChatHistory, next);
                case "retrieve":
                case "irrelhis":
                    tag = next.getMarkerContent().getMarker().getStartTag();
                    break;
                default:
                    break;
            }
            // The switch's break only leaves the switch, so this break is what ends the while loop
            // once a tag is set.
            if (!tag.isEmpty()) {
                break;
            }
        }

        // The loop stops at the first marked pair and answer returns earlier, so index 0 holds the
        // retrieve content used as the search query.
        List<MarkerContent> allMarkerContents = markerAwareMessageStream.getAllMarkerContents();

        if (tag.equals("retrieve")) {
            logger.info(tag + " 补充向量查询结果。");
            // 生成问题
            String retrieveQuestion = allMarkerContents.get(0).getContent();
            // 问题向量化，并查询向量数据库，获取QA切片
            List<QAChunk> chunkList = getChunkList(formIds, retrieveQuestion, true);

            // 记录 Chunk
            qaChatHistory.addChunkList(chunkList);
            // 生成提示词
            qaPrompt = buildPrompt(historyChunksPromptTemplate, question, qaChatHistory);
            // The new chunks are added to the existing history, so the prompt carries both earlier
            // and freshly retrieved chunks.
            return runLLM(llmService, question, qaPrompt, qaChatHistory);
        }
        // An empty tag means the stream ended without any marker; that case is also treated as a
        // fresh first round with cleared history.
        if (tag.equals("irrelhis") || tag.isEmpty()) {
            logger.info(tag+" 无关历史，清除历史纪录。");
            // 清除聊天历史
            qaChatHistory.clearChatMessage();
            // 生成提示词
            qaPrompt = buildFirstPrompt(question, formIds, qaChatHistory);
            return runLLM(llmService, question, qaPrompt, qaChatHistory);
        }
        return new QAAnswerNoData();
    }

    /**
     * Chunks must be added to the history before buildPrompt, because it reads them from
     * getQaChunkList.
     */
    private QAPrompt buildFirstPrompt(String question, List<String> formIds, QAChatHistory qaChatHistory) {
        // 问题向量化，并查询向量数据库，获取QA切片
        List<QAChunk> chunkList = getChunkList(formIds, question, false);
        // 记录 Chunk
        qaChatHistory.addChunkList(chunkList);
        // 第一轮会话 生成提示词
        QAPrompt qaPrompt = buildPrompt(firstPromptTemplate, question, qaChatHistory);
        logger.info("生成提示词："+qaPrompt.getPrompt());
        return qaPrompt;
    }

    /**
     * Records the question and prompt before the call; the answer text is added later by
     * QAAnswerIterator through appendAnswer.
     */
    private static QAAnswerIterator runLLM(LLMService llmService, String question, QAPrompt qaPrompt, QAChatHistory qaChatHistory) {
        // 记录 QA
        QAChatMessage qaChatMessage = new QAChatMessage();
        qaChatMessage.setQuestion(question);
        qaChatMessage.setPrompt(qaPrompt.getPrompt());
        qaChatHistory.getChatMessageList().add(qaChatMessage);
        MessageStream messageStream = llmService.llm(qaPrompt.getPrompt(), null);
        return new QAAnswerIterator(messageStream, qaChatHistory);
    }



    /**
     * When isRetrieve is true, search runs through ChunkProvider.createDefault() and the
     * configured provider only gets the results via onGetChunk. When false, the configured
     * provider does the search itself.
     */
    private List<QAChunk> getChunkList(List<String> formIds, String question, boolean isRetrieve){
        if(isRetrieve) {
            List<QAChunk> chunkList = ChunkProvider.createDefault().getChunkList(formIds, question, topK,enableReSeq,enableRerank,rerankNumber,enableCommonSearch);
            chunkProvider.onGetChunk(chunkList);
            return chunkList;
        }
        return chunkProvider.getChunkList(formIds, question, topK,enableReSeq,enableRerank,rerankNumber,enableCommonSearch);
    }

    /**
     * 构建提示词
     */
    private QAPrompt buildPrompt(String promptTemplate, String question, QAChatHistory qaChatHistory){
        // 组装历史聊天记录
        List<QAChatMessage> chatMessageList = qaChatHistory.getChatMessageList();
        // Two past turns render as "\n问题1:q1回答1a1\n\n问题2:q2回答2a2\n".
        StringBuilder history = new StringBuilder();
        int i = 0;
        for (QAChatMessage qaChatMessage : chatMessageList) {
            history
                    .append("\n问题").append(i + 1).append(":").append(qaChatMessage.getQuestion())
                    .append("回答").append(i + 1).append(qaChatMessage.getAnswer())
                    .append("\n");
            i++;
        }

        // 组装 chunk
        StringBuilder chunks = new StringBuilder();
        List<Map<String, String>> list = new ArrayList<>(16);
        for (QAChunk qaChunk : qaChatHistory.getQaChunkList()) {
            Map<String, String> map = new HashMap<>(16);
            // For example, form f with id 7 gives doc_id "f_7".
            map.put("doc_id", qaChunk.getFormId()+"_"+qaChunk.getId());
            map.put("content", qaChunk.getContent());
            list.add(map);
        }
        // The JSON array plus a newline fills {{chunks}}. Because {{question}} is replaced first,
        // placeholder text inside the question is itself replaced by the later calls.
        chunks.append(SerializationUtils.toJsonString(list)).append("\n");

        // 使用提示词模板
        String prompt = QAPrompt.getPromptTemplateFromFile("prompt/" + promptTemplate)
                .replace("{{question}}", question)
                .replace("{{chunks}}", chunks)
                .replace("{{history}}", history);
        return new QAPrompt(prompt);
    }

    /**
     * 检索返回的chunk数
     * @return chunk数量
     */
    public int getTopK() {
        // Read on each retrieval, so a change takes effect on the next qa call.
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }


    /**
     * 没有数据的时候，输出这个迭代器
     */
    static class QAAnswerNoData implements Iterator<QAAnswer> {

        /**
         * Yields exactly one end-marked "no data" answer; afterwards hasNext is false and next
         * returns null instead of throwing.
         */
        boolean hasNext = true;

        @Override
        public boolean hasNext() {
            return hasNext;
        }

        @Override
        public QAAnswer next() {
            if (hasNext){
                hasNext = false;
                QAAnswer qaAnswer = new QAAnswer();
                qaAnswer.setAnswer("no data");
                qaAnswer.setEnd(true);
                return qaAnswer;
            }
            return null;
        }
    }


    /**
     * 回答迭代器
     */
    static class QAAnswerIterator implements Iterator<QAAnswer> {

        /**
         * Marks reference text in the model output, which createEndQAAnswer gathers at the end.
         */
        private static final String REFTAG = "########";

        private final MarkedMessageStream stream;
        /**
         * A pending pair already read by qa, returned before anything from the stream.
         */
        private MarkerPair<String, MarkerContent> firstContent = null;
        private final QAChatHistory qaChatHistory;

        public QAAnswerIterator(MessageStream stream, QAChatHistory qaChatHistory) {
            this.stream = wrapperStream(stream);
            this.qaChatHistory = qaChatHistory;
        }

        public QAAnswerIterator(MessageStream stream, QAChatHistory qaChatHistory, MarkerPair<String, MarkerContent> firstContent) {
            this.stream = wrapperStream(stream);
            this.firstContent = firstContent;
            this.qaChatHistory = qaChatHistory;
        }

        /**
         * Wraps the raw stream so ######## blocks are tracked; its marker contents are read at the
         * end.
         */
        private MarkedMessageStream wrapperStream(MessageStream messageStream){
            List<Marker> markerList = new ArrayList<>(1);
            Marker marker = new Marker(REFTAG, false);
            markerList.add(marker);
            return LLMService.create().markerAware(messageStream, markerList);
        }

        /**
         * Caches the last stream.hasNext() result, so next expects hasNext to have been called
         * just before it.
         */
        private boolean hasNext = true;
        private boolean isFinished = false;

        @Override
        public boolean hasNext() {
            if (firstContent != null) {
                return true;
            }
            // When the stream is exhausted, one more item is still reported until isFinished is
            // set. A stream with two text pieces therefore yields three items, the last being the
            // end item.
            hasNext = stream.hasNext();
            if (!hasNext) {
                return !isFinished;
            }
            return true;
        }

        @Override
        public QAAnswer next() {
            if(firstContent != null){
                QAAnswer qaAnswer = new QAAnswer();
                qaAnswer.setAnswer(firstContent.getContent());
                // Each piece is appended to the history as it is returned, so the saved answer
                // matches what the caller received.
                qaChatHistory.appendAnswer(firstContent.getContent());
                firstContent = null;
                return qaAnswer;
            }
            if (hasNext) {
                MarkerPair<String, MarkerContent> next = stream.next();
                QAAnswer qaAnswer = new QAAnswer();
                qaAnswer.setAnswer(next.getContent());
                qaChatHistory.appendAnswer(next.getContent());
                return qaAnswer;
            }
            // Saving happens only here, after every text piece has been appended; isFinished then
            // makes hasNext return false.
            QAAnswer qaAnswer = createEndQAAnswer();// 最后一次应该回答参考资料
            qaChatHistory.save();
            isFinished = true;
            return qaAnswer;
        }


        /**
         * The end item carries empty text, the reference list and the end flag.
         */
        private QAAnswer createEndQAAnswer() {
            QAAnswer qaAnswer = new QAAnswer();
            // 获取解析的引用资料
            qaAnswer.setAnswer("");
            // Marker contents cover the whole stream; only REFTAG blocks are kept, in the order
            // they appeared.
            List<MarkerContent> allMarkerContents = stream.getAllMarkerContents();
            List<String> refChunkList = new ArrayList<>(16);
            allMarkerContents.forEach(markerContent ->{
                if (markerContent.getMarker().getStartTag().equals(REFTAG)){
                    refChunkList.add(markerContent.getContent());
                }
            });
            qaAnswer.setRefChunkList(refChunkList);

            qaAnswer.setEnd(true);
            return qaAnswer;
        }

    }

}
