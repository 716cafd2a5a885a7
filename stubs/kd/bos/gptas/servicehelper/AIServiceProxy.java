// Stand-in for the host platform's AI service proxy: prompt services answer through the echoing LLM stand-in.
package kd.bos.gptas.servicehelper;

import kd.bos.gptas.api.LLMService;
import kd.bos.gptas.api.llm.MessageStream;
import kd.bos.servicehelper.DispatchServiceHelper;

public class AIServiceProxy {

    /**
     * The prompt number is never read, and the reply is the prompt text joined back from its
     * pieces; the platform answers from a model instead.
     */
    public static String invokePromptService(String promptNumber, String prompt) {
        MessageStream stream = LLMService.create().llm(prompt, null);
        StringBuilder sb = new StringBuilder();
        while (stream.hasNext()) {
            sb.append(stream.next());
        }
        return sb.toString();
    }

    public static String invokePromptService(String promptNumber, String prompt, String chatSessionId) {
        return invokePromptService(promptNumber, prompt);
    }

    public static Object invokeAICCServiceMethod(String service, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("ai", "aicc", service, method, args);
    }
}
