// Stand-in for the host platform's QA result service interface: create() asks the service registry (metadata/services.properties).
package kd.bos.gptas.api.qa;

import java.util.List;
import java.util.Map;

import kd.bos.standin.Services;

public interface QAResultService {

    static QAResultService create() {
        return (QAResultService) Services.get("QAResultService");
    }

    void saveQAResult(Map<String, String> params, Long assistantId, String resultType, Integer clientType, List<Object> knlId,
                      List<String> fdbkType, String fdbkDesc, String chatSessionId);
}
