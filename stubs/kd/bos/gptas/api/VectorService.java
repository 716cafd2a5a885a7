// Stand-in for the host platform's vector service: bigram-overlap scoring over the Store's knowledge records.
package kd.bos.gptas.api;

import java.util.List;

import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.standin.Search;

public class VectorService {

    public static VectorService create(EmbeddingModel model) {
        return new VectorService();
    }

    public List<VectorResult> search(List<String> entityIds, String question, int topK) {
        return Search.search(entityIds, question, topK);
    }
}
