// Stand-in for the host platform's knowledge search: bigram-overlap scoring over the Store's knowledge records.
package kd.bos.gptas.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.KMSearchOption;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.standin.Search;

public class KMSearchService {

    public static KMSearchService create(EmbeddingModel model) {
        return new KMSearchService();
    }

    public List<VectorResult> search(String formId, Object filter, String question, int topK, KMSearchOption option) {
        return Search.search(Collections.singletonList(formId), question, topK);
    }

    /** The hits ordered by knowledge record and chunk sequence. */
    public List<VectorResult> reorderBySequence(List<VectorResult> hits, int topK) {
        List<VectorResult> list = new ArrayList<>(hits.subList(0, Math.min(topK, hits.size())));
        list.sort(Comparator.comparing((VectorResult r) -> r.getChunk().getKnowledgeId())
                .thenComparingInt(r -> r.getChunk().getSeq()));
        return list;
    }
}
