// Stand-in for the host platform's vector search: scores knowledge chunks by character-bigram overlap with the question.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.vector.VectorChunk;
import kd.bos.gptas.api.vector.VectorResult;

public final class Search {

    private Search() {
    }

    /** Every segmententity row of the knowledge entity, scored against the question, closest first. */
    public static List<VectorResult> search(List<String> entityIds, String question, int topK) {
        List<VectorResult> hits = new ArrayList<>();
        for (String entityId : entityIds) {
            for (DynamicObject rec : Store.select(entityId, null)) {
                for (DynamicObject seg : rec.getDynamicObjectCollection("segmententity")) {
                    VectorChunk chunk = new VectorChunk(seg.getLong("id"), seg.getString("content"), seg.getString("extendcontent"),
                            entityId, rec.getLong("id"), seg.getInt("seq"));
                    hits.add(new VectorResult(chunk, distance(question, text(chunk))));
                }
            }
        }
        return rank(hits, topK);
    }

    public static List<VectorResult> rank(List<VectorResult> hits, int topK) {
        return hits.stream().sorted(Comparator.comparingDouble(VectorResult::getScore)).limit(topK).collect(Collectors.toList());
    }

    public static String text(VectorChunk chunk) {
        return chunk.getContent() == null ? "" : chunk.getContent();
    }

    /** 1 - the share of the question's character bigrams found in the text: 0 is a full match. */
    public static float distance(String question, String text) {
        Set<String> q = bigrams(question);
        if (q.isEmpty()) {
            return 1f;
        }
        Set<String> t = bigrams(text);
        long common = q.stream().filter(t::contains).count();
        return 1f - (float) common / q.size();
    }

    private static Set<String> bigrams(String s) {
        Set<String> set = new HashSet<>();
        String norm = s == null ? "" : s.toLowerCase().replaceAll("\\s+", "");
        for (int i = 0; i + 1 < norm.length(); i++) {
            set.add(norm.substring(i, i + 2));
        }
        return set;
    }
}
