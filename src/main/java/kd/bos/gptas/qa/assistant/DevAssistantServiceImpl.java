/*
 * Routes an assistant request to a large language model and returns the model's streamed answer.
 * The caller's number string picks a fixed assistant kind, which supplies a markdown prompt
 * template. process looks that kind up and throws on an unknown number. It then either fills the
 * template's {{question}} placeholder and calls the model (llm), or first runs a vector search
 * over the knowledge base and also fills {{chunks}} with the hits as JSON (llmWithKnl). The
 * embedding model for that search comes from cached knowledge-base configuration read by
 * getEmbeddingModel.
 */
package kd.bos.gptas.qa.assistant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.gpt.api.DevAssistantService;
import kd.bos.gptas.api.LLMService;
import kd.bos.gptas.api.VectorService;
import kd.bos.gptas.api.llm.MessageStream;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.qa.model.QAPrompt;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class DevAssistantServiceImpl implements DevAssistantService {

    private static Log logger = LogFactory.getLog(DevAssistantServiceImpl.class);
    /**
     * The same number scopes the vector search and selects the configuration row that names the
     * embedding model, so the two lookups stay on one knowledge base.
     */
    private final static String KNOWLEDGE_ENTITYID = "cosmicintelliqa"; // 知识库编号

    /**
     * Each entry pairs the number callers pass with a template path under prompt/ and a flag for
     * running retrieval first. For example, "Code Gen" loads
     * prompt/kingscript/CodeGen-FirstPrompt.md with retrieval, while "Code Explain For Java" loads
     * prompt/java/CodeExplain.md without it.
     */
    private enum AssistantEnum {

        Dev_QA("Dev QA", "DevQA.md", true),
        Code_Explain("Code Explain", "kingscript/CodeExplain.md", false),
        Code_Gen("Code Gen", "kingscript/CodeGen-FirstPrompt.md", true),
        Code_Optimize("Code Optimize", "kingscript/CodeOptimize.md", false),
        Comment_Gen("Comment Gen", "kingscript/CommentGen.md", false),

        Code_Explain_Java("Code Explain For Java", "java/CodeExplain.md", false),
        Code_Gen_Java("Code Gen For Java", "java/CodeGen-FirstPrompt.md", true),
        Code_Optimize_Java("Code Optimize For Java", "java/CodeOptimize.md", false),
        Comment_Gen_Java("Comment Gen For Java", "java/CommentGen.md", false),
        TestCode_Gen_For_Java("TestCode Gen For Java", "java/TestCodeGen.md", false),;

        private String number;
        private String promptTemplatePath;
        private boolean enableKnowledge;

        AssistantEnum(String number, String promptTemplatePath, boolean enableKnowledge) {
            this.number = number;
            this.promptTemplatePath = promptTemplatePath;
            this.enableKnowledge = enableKnowledge;
        }

        /**
         * Matching is exact and case-sensitive, and trim is used only for the blank check. So "dev
         * qa" and "Dev QA " both return null, as do null and blank input.
         */
        public static AssistantEnum getEnumByNumber(String number) {
            if (number == null || number.trim().isEmpty()) {
                return null;
            }
            for (AssistantEnum value : AssistantEnum.values()) {
                if (value.getNumber().equals(number)) {
                    return value;
                }
            }
            return null;
        }

        public static AssistantEnum getEnumByNumberOrThrow(String number) {
            AssistantEnum assistantEnum = getEnumByNumber(number);
            if (assistantEnum == null) {
                throw new IllegalArgumentException("No enum constant with number: " + number);
            }
            return assistantEnum;
        }

        public String getNumber() {
            return number;
        }

        public String getPromptTemplatePath() {
            return promptTemplatePath;
        }
    }

    /**
     * The returned Object is the MessageStream from the chosen path. An unknown number fails with
     * IllegalArgumentException before any template is loaded or any model is called.
     */
    @Override
    public Object process(String assistantNumber, String userInput) {
        // 1. 解析业务类型
        AssistantEnum assistantEnum = AssistantEnum.getEnumByNumberOrThrow(assistantNumber);
        // 2. 调用LLM生成结果
        if (assistantEnum.enableKnowledge) {
            return llmWithKnl(assistantEnum.getPromptTemplatePath(), userInput);
        }
        return llm(assistantEnum.getPromptTemplatePath(), userInput);
    }

    /**
     * Only {{question}} is filled in, and String.replace substitutes every occurrence of it. Any
     * other placeholder in the template stays as literal text.
     */
    private MessageStream llm(String promptTemplate, String question) {
        // 加载提示词模板
        String prompt = QAPrompt.getPromptTemplateFromFile("prompt/" + promptTemplate)
                .replace("{{question}}", question);
        return LLMService.create().llm(prompt, null);
    }

    private MessageStream llmWithKnl(String promptTemplate, String question) {
        // 加载向量模型
        VectorService vectorService = VectorService.create(getEmbeddingModel());
        // 向量检索
        List<VectorResult> vectorResults = vectorService.search(
                Collections.singletonList(KNOWLEDGE_ENTITYID), question, 5);
        // Each hit becomes a map with doc_id and content keys, keeping the search's result order.
        List<Map<String, String>> list = new ArrayList<>(16);
        for (VectorResult vectorResult : vectorResults) {
            Map<String, String> map = new HashMap<>(16);
            // doc_id joins the chunk's entity id and chunk id with an underscore; for example,
            // entity "abc" with chunk 42 gives "abc_42".
            map.put("doc_id", vectorResult.getChunk().getEntityId() + "_" + vectorResult.getChunk().getId());
            map.put("content", vectorResult.getChunk().getContent());
            list.add(map);
        }
        // The list serializes to a JSON array. When the search finds nothing, the template still
        // receives "[]" followed by a newline.
        String chunks = SerializationUtils.toJsonString(list) + "\n";

        // 加载提示词模板
        String prompt = QAPrompt.getPromptTemplateFromFile("prompt/" + promptTemplate)
            .replace("{{question}}", question)
            .replace("{{chunks}}", chunks);

        return LLMService.create().llm(prompt, null);
    }

    /**
     * Returns null when no configuration row matches the knowledge base number.
     */
    private EmbeddingModel getEmbeddingModel() {
        QFilter qFilter = new QFilter("kmformid.number", "=", KNOWLEDGE_ENTITYID);
        QFilter[] qFilterList = {qFilter};
        Map<Object, DynamicObject> corpusLibs = BusinessDataReader.loadFromCache("bos_knl_kmconfig", qFilterList);
        if (corpusLibs.isEmpty()) {
            return null;
        }
        DynamicObject row = corpusLibs.values().iterator().next();
        // When several rows match, the first in the map's iteration order is used. The stored
        // indexmethod must exactly equal an EmbeddingModel constant name, or Enum.valueOf throws
        // IllegalArgumentException.
        return Enum.valueOf(EmbeddingModel.class, row.getString("indexmethod"));
    }
}
