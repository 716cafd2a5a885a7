/*
 * Retrieves the best-matching knowledge chunks for a question across several knowledge forms. For
 * each form it either queries the shared AI knowledge base through the dispatched "retrieval"
 * service, when common search is on and a knowledge manager record exists, or runs a
 * permission-filtered vector search with the form's own embedding model. The merged results are
 * sorted and cut down, then optionally reranked by a named rerank model and optionally reordered
 * by chunk sequence. Finally they are converted to QAChunk objects. Configuration comes from
 * cached bos_knl_kmconfig and aikm_knl_manager rows.
 */
package kd.bos.gptas.qa.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.gptas.api.KMSearchService;
import kd.bos.gptas.api.RerankService;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.KMSearchOption;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.qa.model.QAChunk;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 知识检索
 */
class DefaultChunkProvider implements ChunkProvider {


    /**
     * 知识检索
     *
     * @param formIds                表单标识
     * @param question               问题
     * @param topK                   topK
     * @param enableChunkSeqRank     分段排序
     * @param enableRerank           Rerank
     * @param rerankNumber           rerank模型
     * @param enableCommonSearch     use common knowledge base search
     * @return List<QAChunk>
     */
    @Override
    public List<QAChunk> getChunkList(List<String> formIds, String question, int topK, boolean enableChunkSeqRank, boolean enableRerank, String rerankNumber, boolean enableCommonSearch) {
        // With no forms there is nothing to search, so an empty list is returned before any
        // configuration is read.
        if (formIds == null || formIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // getKmConfig inside this loop throws a KDBizException for a form without a knowledge
        // config. The loop stops at the first form that has rerank enabled and a rerank number.
        enableRerankFormId(formIds);

        List<VectorResult> vectorResultsAll = new ArrayList<>(topK * formIds.size());
        for (String formId : formIds) {
            // The value is 0 when common search is off and -1 when no manager record matches, so
            // only a positive id sends the form to the shared knowledge base.
            long commonKMID = enableCommonSearch ? getCommonKMID(formId) : 0;
            if (commonKMID > 0) {
                List<VectorResult> vectorResult = (List<VectorResult>) DispatchServiceHelper.invokeBizService("ai", "aikm", "AIKMService", "retrieval", new Object[]{question, Collections.singletonList(commonKMID), "TEXT_QA", topK, null, false, ""});
                vectorResultsAll.addAll(vectorResult);
                continue;
            }

            String appId = FormMetadataCache.getFormConfig(formId).getAppId();
            KMSearchOption kmSearchOption = KMSearchOption.withPermissionOnly(appId);
            KMSearchService kmSearchService = KMSearchService.create(getEmbeddingModel(formId));
            // With rerank on, each form returns up to 64 candidates, so the reranker has more than
            // topK results to choose from.
            List<VectorResult> vectorResult = kmSearchService.search(formId, null, question, enableRerank ? 64 : topK, kmSearchOption);
            vectorResultsAll.addAll(vectorResult);
        }
        // 结果按分数排序，重排时最多取64个，否则取topK个
        vectorResultsAll = vectorResultsAll.stream()
                .sorted(Comparator.comparingDouble(VectorResult::getScore))
                .limit(enableRerank ? Math.min(64, vectorResultsAll.size()) : topK).collect(Collectors.toList());


        // Example with topK 5 and three forms: with rerank on, up to 192 candidates are cut to 64
        // and the reranker returns 5; with rerank off, up to 15 are cut to 5.
        if (enableRerank) {
            RerankService rerankService = RerankService.create(rerankNumber);
            vectorResultsAll = rerankService.rerankSearchResults(question, vectorResultsAll, topK);
        }

        if (enableChunkSeqRank) {
            // Sequence reordering uses the embedding model of the first form for the whole merged
            // list.
            KMSearchService kmSearchService = KMSearchService.create(getEmbeddingModel(formIds.get(0)));
            vectorResultsAll = kmSearchService.reorderBySequence(vectorResultsAll, topK);
        }


        // Caps the list at topK whichever optional steps ran; a shorter list is kept whole.
        List<VectorResult> vectorResultList = vectorResultsAll.subList(0, Math.min(topK, vectorResultsAll.size()));
        List<QAChunk> qaChunkList = new ArrayList<>(vectorResultList.size());
        for (VectorResult vectorResult : vectorResultList) {
            // Chunks without a knowledge id are skipped, so fewer than topK chunks can be
            // returned.
            if (vectorResult.getChunk().getKnowledgeId() == null) {
                continue;
            }
            QAChunk qaChunk = new QAChunk();
            // Extended content, when not blank, takes the place of the raw chunk text.
            if (StringUtils.isNotBlank(vectorResult.getChunk().getExtendContent())) {
                qaChunk.setContent(vectorResult.getChunk().getExtendContent());
            } else {
                qaChunk.setContent(vectorResult.getChunk().getContent());
            }

            qaChunk.setId(vectorResult.getChunk().getId());
            qaChunk.setScores(vectorResult.getScore());
            qaChunk.setFormId(vectorResult.getChunk().getEntityId());
            qaChunk.setKnowledgeId(vectorResult.getChunk().getKnowledgeId());
            qaChunkList.add(qaChunk);
        }
        return qaChunkList;
    }


    /**
     * Maps the form number to its metadata id, then finds a knowledge manager row whose kmentityid
     * or kmqaentityid equals that id. Returns the first match's id, or -1 when none matches.
     */
    private long getCommonKMID(String kmformNumber) {
        String id = MetadataDao.getIdByNumber(kmformNumber, MetaCategory.Form);
        Map<Object, DynamicObject> datas = BusinessDataReader.loadFromCache("aikm_knl_manager",
                new QFilter[]{new QFilter("kmentityid", "=", id).or(new QFilter("kmqaentityid", "=", id))});
        if (datas.isEmpty()) {
            return -1L;
        }
        return datas.values().iterator().next().getLong("id");
    }

    private String enableRerankFormId(List<String> formIds) {

        for (String formId : formIds) {
            DynamicObject kmConfig = getKmConfig(formId);
            if (kmConfig != null && kmConfig.getBoolean("enablererank")
                    && StringUtils.isNotEmpty(kmConfig.getString("reranknumber"))) {
                return formId;
            }
        }
        return null;
    }

    /**
     * The config's indexmethod text must equal an EmbeddingModel constant name, or Enum.valueOf
     * throws IllegalArgumentException. At least one config row for the form is expected.
     */
    private EmbeddingModel getEmbeddingModel(String entityNumber) {
        QFilter qFilter = new QFilter("kmformid.number", "=", entityNumber);
        QFilter[] qFilterList = new QFilter[]{qFilter};
        Map<Object, DynamicObject> corpusLibs = BusinessDataReader.loadFromCache("bos_knl_kmconfig", qFilterList);
        DynamicObject row = corpusLibs.values().iterator().next();
        return Enum.valueOf(EmbeddingModel.class, row.getString("indexmethod"));
    }

    /**
     * A missing config raises a localized KDBizException asking the user to initialize the
     * knowledge base; when several rows match, the first one returned is used.
     */
    private DynamicObject getKmConfig(String entityNumber) {
        QFilter qFilter = new QFilter("kmformid.number", "=", entityNumber);
        QFilter[] qFilterList = new QFilter[]{qFilter};
        Map<Object, DynamicObject> corpusLibs = BusinessDataReader.loadFromCache("bos_knl_kmconfig", qFilterList);
        if (corpusLibs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString(
                    "当前知识库未初始化，请在列表中执行“初始化数据库”。",
                    "KMConfigReader_0", "bos-gptas-qa"));
        }
        return corpusLibs.values().iterator().next();
    }
}
