// Stand-in for the host platform's developer assistant service interface.
package kd.bos.gpt.api;

public interface DevAssistantService {
    Object process(String assistantNumber, String userInput);
}
