/*
 * Checks that the QA result bill page fills its assistant card and session history when it opens.
 * Records are written to Store, either directly or through QAResultAPI.qaFeedback, and then the
 * bill is opened by primary key with openBill before its model is checked. The first test expects
 * one assistant row and the history of the record's own session in time order, and expects a save
 * to keep both entries unchanged. The second test covers an assistant with its own icon, and a
 * record with an empty session id whose assistant card is hidden.
 */
package kd.bos.gptas.qa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.gptas.qa.TestData;
import kd.bos.gptas.qa.openapi.QAResultAPI;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FormModel;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;

class QAResultFormPluginTest {

    @BeforeEach
    void setUp() {
        TestData.load("kb.json", "chat.json");
    }

    /**
     * Saves a bos_qaresult record directly, dated millisAgo before now; a negative value dates it
     * after now, and no assistant is set.
     */
    private static void earlier(String session, String question, long millisAgo) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_qaresult"));
        o.set("chatsessionid", session);
        o.set("userinput", question);
        o.set("answer", "答：" + question);
        o.set("creator_id", 1500000000000000001L);
        o.set("createtime", new Date(System.currentTimeMillis() - millisAgo));
        Store.save(o);
    }

    /**
     * Opens the bill form for the given primary key with no parent view, so the plug-in loads the
     * record itself.
     */
    private static FormView openBill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("bos_qaresult");
        p.setPkId(pk);
        return FormView.open(p, null);
    }

    @Test
    void billPageShowsTheAssistantCardAndTheSessionHistory() {
        earlier("s-9", "第一问", 3000);
        earlier("s-9", "第二问", 2000);
        earlier("other", "别的会话", 1000);
        // qaFeedback dates the turn at the call, so it is newer than both earlier s-9 turns and
        // older than the one saved next.
        new QAResultAPI().qaFeedback(null, "第三问", "答：第三问", "B", "none", null, 1, "1", null, null, 0L, "u1", "s-9");
        DynamicObject saved = Store.select("bos_qaresult", new QFilter[]{new QFilter("userinput", "=", "第三问")}).get(0);
        // Dated one minute after now, this s-9 turn is newer than the opened record; the history
        // count of 3 shows it is left out, and so is the "other" session record.
        earlier("s-9", "之后的问题", -60000);

        FormView view = openBill(saved.getPkValue());

        FormModel m = view.getModel();
        assertEquals("cosmic", view.getPageCache().get("type"));
        assertEquals(1, m.getEntryRowCount("assistantentry"));
        assertEquals("Cosmic助手", m.getValue("assistantname", 0));
        assertEquals("http://localhost:8080/ierp/images/cosmic.png", m.getValue("assistanticon", 0));
        // Expected rows, oldest first: 第一问 (3000 ms ago), 第二问 (2000 ms ago), then the opened
        // record 第三问 itself.
        assertEquals(3, m.getEntryRowCount("historyentry"));
        assertEquals("第一问", m.getValue("userquestion", 0));
        assertEquals("第三问", m.getValue("userquestion", 2));
        assertEquals("张三", ((DynamicObject) m.getValue("username", 2)).getString("name"));
        // Filling both entries during load must not mark the model as changed, or the page would
        // ask to save on close.
        assertFalse(m.isDataChanged());

        // A save must leave the filled entries as they were, with the same rows and still no
        // pending change.
        view.doOperation("save");
        assertEquals(3, m.getEntryRowCount("historyentry"));
        assertEquals("第三问", m.getValue("userquestion", 2));
        assertEquals(1, m.getEntryRowCount("assistantentry"));
        assertFalse(m.isDataChanged());
    }

    @Test
    void ownIconWinsAndABillWithoutAssistantHidesTheCard() {
        // A non-zero assistant id is passed here, and that assistant's own relative icon path is
        // expected in place of the default full image URL.
        new QAResultAPI().qaFeedback("QAR_hr", "问", "答", "B", "none", null, 1, "1", null, null, 3700000000000000001L, "u1", "s-hr");
        FormView hr = openBill(Store.select("bos_qaresult", null).get(0).getPkValue());
        assertEquals("images/hr.png", hr.getModel().getValue("assistanticon", 0));

        // An empty session id with no assistant: the card is hidden, and the history holds only
        // the record itself.
        earlier("", "无助手", 10);
        DynamicObject none = Store.select("bos_qaresult", new QFilter[]{new QFilter("userinput", "=", "无助手")}).get(0);
        FormView view = openBill(none.getPkValue());
        assertEquals(Boolean.FALSE, view.isVisible("assistantentry"));
        assertEquals(1, view.getModel().getEntryRowCount("historyentry"));
    }
}
