package kd.bos.gptas.qa.service;

import java.util.List;

import kd.bos.gptas.qa.model.QAChunk;
import kd.sdk.annotation.SdkPublic;

/**
 * 知识检索
 */
@SdkPublic
public interface ChunkProvider {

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
    List<QAChunk> getChunkList(List<String> formIds, String question, int topK,
                               boolean enableChunkSeqRank, boolean enableRerank, String rerankNumber, boolean enableCommonSearch);


    default void onGetChunk(List<QAChunk> chunkList) {
    }

    static ChunkProvider createDefault() {
        return new DefaultChunkProvider();
    }
}
