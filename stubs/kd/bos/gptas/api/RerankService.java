// Stand-in for the host platform's rerank service: re-orders hits by bigram overlap with the question.
package kd.bos.gptas.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.standin.Search;

public class RerankService {

    public static RerankService create(String rerankNumber) {
        return new RerankService();
    }

    public List<VectorResult> rerankSearchResults(String question, List<VectorResult> hits, int topK) {
        List<VectorResult> rescored = new ArrayList<>();
        for (VectorResult r : hits) {
            rescored.add(new VectorResult(r.getChunk(), Search.distance(question, Search.text(r.getChunk()))));
        }
        return Search.rank(rescored, topK);
    }
}
