/*
 * Checks how feedback becomes bos_qaresult records through QAResultAPI.qaFeedback and
 * QAResultServiceImpl.saveQAResult. setUp adds a corpus_libs record numbered devqa so that a group
 * number resolves to an id. The tests cover answer truncation, file rows, the rules for type,
 * client type and assistant, replacement by billno, and how the calling page is recorded.
 */
package kd.bos.gptas.qa.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.gptas.qa.TestData;
import kd.bos.gptas.qa.service.QAResultServiceImpl;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;

class QAResultAPITest {

    @BeforeEach
    void setUp() {
        TestData.load("kb.json");
        // The "devqa" group argument is looked up by this number, and grouptype stores the
        // record's id.
        DynamicObject lib = new DynamicObject(new DynamicObjectType("corpus_libs"));
        lib.set("id", 3600000000000000001L);
        lib.set("number", "devqa");
        Store.save(lib);
    }

    private static List<DynamicObject> stored() {
        return Store.select("bos_qaresult", null);
    }

    /**
     * Repeats a five-character phrase until at least n characters; for n = 2100 it stops at
     * exactly 2100 after 420 repeats.
     */
    private static String longText(int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) {
            sb.append("很长的回答");
        }
        return sb.toString();
    }

    @Test
    void feedbackIsStoredWithItsFileRows() {
        String answer = longText(2100);
        String result = new QAResultAPI().qaFeedback(null, "怎么报销", answer, "C", "devqa",
                Arrays.asList(3300000000000000001L, 3300000000000000002L), 2, "1",
                Arrays.asList("不准确", "不完整"), "少了时限", null, "u1", "s-1").getData();

        assertEquals("OK", result);
        DynamicObject r = stored().get(0);
        assertTrue(r.getString("billno").startsWith("QAR_"));
        assertEquals("怎么报销", r.getString("userinput"));
        // The answer field keeps only the first 2000 of the 2100 characters; answer_tag keeps the
        // full text.
        assertEquals(2000, r.getString("answer").length());
        assertEquals(answer, r.getString("answer_tag"));
        // Called through the API with no page parameters, the caller is recorded as "API".
        assertEquals("API", r.getString("currentpage"));
        assertEquals("C", r.getString("type"));
        assertEquals(2, r.getInt("clienttype"));
        // Feedback types are joined with commas.
        assertEquals("不准确,不完整", r.getString("fdbktype"));
        assertEquals("少了时限", r.getString("fdbkdesc"));
        // A null assistant id is stored as 100000, the same value a 0 gives below.
        assertEquals(100000L, r.getLong("assistant"));
        assertEquals(3600000000000000001L, r.getLong("grouptype"));
        assertEquals("s-1", r.getString("chatsessionid"));
        // One entry row per file id, in the order given.
        assertEquals(2, r.getDynamicObjectCollection("entryentity").size());
        assertEquals(3300000000000000002L, r.getDynamicObjectCollection("entryentity").get(1).getLong("file"));
        // Each call also writes one user track row with action qaFeedback.
        assertEquals(1, Store.select("standin_usertrack", new QFilter[]{new QFilter("action", "=", "qaFeedback")}).size());
    }

    @Test
    void typeAndClientTypeRulesAndBillnoReplacement() {
        QAResultAPI api = new QAResultAPI();
        // Both calls use the same billno, so the second replaces the first rather than adding a
        // record.
        api.qaFeedback("QAR_fixed", "q1", "a1", "Z", "none", null, 7, "1", Arrays.asList("x"), "desc", 0L, "u1", "s-2");
        api.qaFeedback("QAR_fixed", "q2", "a2", "B", "none", null, null, "1", Arrays.asList("x"), "desc", 5L, "u1", "s-2");

        List<DynamicObject> all = stored();
        assertEquals(1, all.size());
        DynamicObject r = all.get(0);
        assertEquals("q2", r.getString("userinput"));
        assertEquals("B", r.getString("type"));
        // A null client type is stored as 99.
        assertEquals(99, r.getInt("clienttype"));
        // The feedback type list passed in is not kept for this type-B record, unlike the type-C
        // record of the first test.
        assertEquals("", r.getString("fdbktype"));
        assertEquals(5L, r.getLong("assistant"));

        // The unknown type Z is stored as A, client type 4 is kept, and assistant 0 becomes
        // 100000.
        api.qaFeedback(null, "q3", "a3", "Z", "none", null, 4, "1", null, null, 0L, "u1", "s-3");
        DynamicObject z = Store.select("bos_qaresult", new QFilter[]{new QFilter("userinput", "=", "q3")}).get(0);
        assertEquals("A", z.getString("type"));
        assertEquals(4, z.getInt("clienttype"));
        assertEquals(100000L, z.getLong("assistant"));
    }

    @Test
    void aPageCallerIsRecordedByCaptionAndFormId() {
        // Form metadata whose name supplies the caption recorded for the root page.
        DynamicObject form = new DynamicObject(new DynamicObjectType("bos_formmeta"));
        form.set("id", "gptas_multichat");
        form.set("number", "gptas_multichat");
        form.set("name", "多轮问答调试");
        Store.save(form);
        FormView page = FormView.open("gptas_multichat");
        ListShowParameter listParam = new ListShowParameter();
        listParam.setFormId("bos_list");
        listParam.setBillFormId("cosmicintelliqa");
        listParam.setCaption("知识库");
        FormView list = FormView.open(listParam, null);
        QAResultServiceImpl service = new QAResultServiceImpl();

        Map<String, String> params = new HashMap<>();
        params.put("question", "页面提问");
        // PAGE_ID names a page that is not open, so the caller is taken from ROOT_PAGE_ID as
        // name(number).
        params.put("PAGE_ID", "closed-page");
        params.put("ROOT_PAGE_ID", page.getPageId());
        service.saveQAResult(params, 0L, "B", 1, new ArrayList<>(), null, null, "s-p");
        params.put("question", "列表提问");
        // For an open list view the caption plus "列表" and the bill form id are recorded, giving
        // "知识库列表(cosmicintelliqa)".
        params.put("PAGE_ID", list.getPageId());
        service.saveQAResult(params, 0L, "B", 1, new ArrayList<>(), null, null, "s-p");

        assertEquals("多轮问答调试(gptas_multichat)", Store.select("bos_qaresult",
                new QFilter[]{new QFilter("userinput", "=", "页面提问")}).get(0).getString("currentpage"));
        assertEquals("知识库列表(cosmicintelliqa)", Store.select("bos_qaresult",
                new QFilter[]{new QFilter("userinput", "=", "列表提问")}).get(0).getString("currentpage"));
    }
}
