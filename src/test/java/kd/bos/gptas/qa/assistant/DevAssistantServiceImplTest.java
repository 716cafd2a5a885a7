/*
 * Checks the developer-assistant service over the data in kb.json. Code assistants must stream
 * text that starts with their template and contains the given code. The knowledge assistant must
 * include a matching chunk id and the developer's question. An unknown assistant number must
 * throw.
 */
package kd.bos.gptas.qa.assistant;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.gpt.api.DevAssistantService;
import kd.bos.gptas.common.llm.stream.IterMessageStream;
import kd.bos.gptas.qa.TestData;
import kd.bos.service.ServiceFactory;

class DevAssistantServiceImplTest {

    @BeforeEach
    void setUp() {
        TestData.load("kb.json");
    }

    /**
     * Casts the result to a stream and appends every piece until hasNext is false, so assertions
     * see the whole text.
     */
    private static String drain(Object result) {
        IterMessageStream stream = (IterMessageStream) result;
        StringBuilder sb = new StringBuilder();
        while (stream.hasNext()) {
            sb.append(stream.next());
        }
        return sb.toString();
    }

    @Test
    void codeAssistantsStreamTheirTemplateWithTheCode() {
        // This test gets the service through ServiceFactory; the others construct the
        // implementation directly.
        DevAssistantService service = ServiceFactory.getService(DevAssistantService.class);
        String text = drain(service.process("Code Explain", "var a = model.getValue(\"billno\");"));

        assertTrue(text.startsWith("你是 KingScript 开发助手，请解释下面这段 KingScript 代码。"));
        assertTrue(text.contains("var a = model.getValue(\"billno\");"));

        String tests = drain(service.process("TestCode Gen For Java", "int add(int a, int b) { return a + b; }"));
        assertTrue(tests.startsWith("你是 Java 开发助手，请为下面这段 Java 代码编写单元测试。"), tests);
        assertTrue(tests.contains("int add(int a, int b) { return a + b; }"));
    }

    @Test
    void knowledgeAssistantsGetTheBestChunks() {
        String text = drain(new DevAssistantServiceImpl().process("Dev QA", "病假需要什么证明"));

        assertTrue(text.contains("cosmicintelliqa_3300000000000000202"));
        assertTrue(text.contains("开发者的问题：病假需要什么证明"));
    }

    @Test
    void unknownAssistantNumberIsRejected() {
        // "code explain" differs from "Code Explain" only in case, so number matching is expected
        // to be case-sensitive.
        assertThrows(IllegalArgumentException.class, () -> new DevAssistantServiceImpl().process("code explain", "x"));
    }
}
