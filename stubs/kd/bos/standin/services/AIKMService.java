// Stand-in for the host platform's AI knowledge service: retrieval over a common knowledge base's entity.
package kd.bos.standin.services;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Search;
import kd.bos.standin.Store;

public class AIKMService {

    /** Searches the knowledge entities of the given aikm_knl_manager records. */
    public List<VectorResult> retrieval(String question, List<Long> kmIds, String type, int topK, Object filter, boolean a, String b) {
        List<String> entities = new ArrayList<>();
        for (DynamicObject km : Store.select("aikm_knl_manager", new QFilter[]{new QFilter("id", "in", kmIds)})) {
            for (DynamicObject form : Store.select("bos_formmeta", new QFilter[]{new QFilter("id", "=", km.get("kmentityid"))})) {
                entities.add(form.getString("number"));
            }
        }
        return Search.search(entities, question, topK);
    }
}
