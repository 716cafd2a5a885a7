/*
 * Drives the gptas_multichat form, which searches chunks from the chosen knowledge repositories
 * into the entrychunk grid, then answers from the selected rows. Searching uses btnok, and
 * answering uses btnanswer, so each answer test searches before it answers. Answers go into the
 * text log or, with streaming on, to the page's push queue, and each answer adds a row to the
 * entryhis history grid. Validation failures show up as tips read through lastTip. The stored kb
 * and multichat data are reloaded before every test, and tearDown clears the aicc.down property.
 */
package kd.bos.gptas.qa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.gptas.qa.TestData;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.standin.FormModel;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;

class MultiChatFormPluginTest {

    @BeforeEach
    void setUp() {
        TestData.load("kb.json", "multichat.json");
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("standin.aicc.down");
    }

    /**
     * Selects the repositories through the F7 field before the question is set, the same order a
     * user fills the form in.
     */
    private static FormView openWith(String question, String... repos) {
        FormView view = FormView.open("gptas_multichat");
        view.f7("repos", Arrays.asList((Object[]) repos));
        view.getModel().setValue("question", question);
        return view;
    }

    private static String lastTip(FormView view) {
        List<String> tips = view.logOf("showTip");
        // Returns null when the form showed no tip at all, so an assertion against a message fails
        // with a plain mismatch.
        return tips.isEmpty() ? null : tips.get(tips.size() - 1);
    }

    @Test
    void openingGivesASessionAndTheRerankList() {
        FormView view = FormView.open("gptas_multichat");
        // Opening the form must give a non-empty session id and fill the rerank combo with the
        // available models.
        assertFalse(((String) view.getModel().getValue("sessionid")).isEmpty());
        assertTrue(view.logOf("setComboItems").get(0).contains("rerank-base:重排序模型"));
        assertTrue(view.isEnabled("reranklist"));

        // With the aicc.down property set, the enablererank switch must come up disabled.
        System.setProperty("standin.aicc.down", "true");
        assertFalse(FormView.open("gptas_multichat").isEnabled("enablererank"));
    }

    @Test
    void searchFillsTheChunkGrid() {
        FormView view = openWith("一线城市住宿标准", "cosmicintelliqa");

        view.click("btnok");

        FormModel m = view.getModel();
        // The search must fill four chunk rows, with the knowledge form, chunk id, text, file
        // name, sequence and file id of row 0 taken from the matching chunk.
        assertEquals(4, m.getEntryRowCount("entrychunk"));
        assertEquals("cosmicintelliqa", ((DynamicObject) m.getValue("kmformid", 0)).getString("number"));
        assertEquals(3300000000000000102L, m.getValue("chunkid1", 0));
        assertEquals("住宿标准：一线城市每晚不超过500元。", m.getValue("chunk", 0));
        assertEquals("差旅报销制度", m.getValue("filename", 0));
        assertEquals(2, m.getValue("chunkseq", 0));
        assertEquals(3300000000000000001L, m.getValue("fileid", 0));
        // Row 0 must score lower than row 1, so the grid is ordered by ascending score.
        assertTrue(((java.math.BigDecimal) m.getValue("score", 0)).compareTo((java.math.BigDecimal) m.getValue("score", 1)) < 0);
    }

    @Test
    void searchTipsStopTheSearch() {
        // Each case must stop at its own tip. An empty question, a repository with no embedding
        // model, two repositories with different embedding models, and rerank enabled with no
        // rerank number each give a different tip.
        FormView noQuestion = openWith("", "cosmicintelliqa");
        noQuestion.click("btnok");
        assertEquals("question can't be empty。", lastTip(noQuestion));

        FormView noModel = openWith("安装", "kb_none");
        noModel.click("btnok");
        assertEquals("kb_none's embedding model not found.", lastTip(noModel));

        FormView mixed = openWith("安装", "cosmicintelliqa", "kb_doc");
        mixed.click("btnok");
        assertEquals("can't select multi embedding model.", lastTip(mixed));
        // The failed search must leave the grid empty.
        assertEquals(0, mixed.getModel().getEntryRowCount("entrychunk"));

        FormView noRerank = openWith("安装", "kb_doc");
        noRerank.getModel().setValue("enablererank", true);
        noRerank.click("btnok");
        assertEquals("reranknumber must be selected。", lastTip(noRerank));
    }

    @Test
    void answerUsesTheSelectedRowsAndColoursTheCitedFile() {
        FormView view = openWith("一线城市住宿标准<########>cosmicintelliqa_3300000000000000102</########>", "cosmicintelliqa");
        view.click("btnok");
        FormModel m = view.getModel();
        Object second = m.getValue("chunk", 1);
        Object third = m.getValue("chunk", 2);
        // Only rows 0 and 1 are selected, so the answer may quote those chunks but not row 2's.
        view.selectRows("entrychunk", 0, 1);

        view.click("btnanswer");

        String answer = view.logOf("setText").get(0);
        assertTrue(answer.contains("住宿标准：一线城市每晚不超过500元。"));
        assertTrue(answer.contains((String) second));
        assertFalse(answer.contains((String) third));
        assertTrue(((String) m.getValue("log")).contains("第一轮会话"));
        List<String> colours = view.logOf("setRowBackcolor");
        // Every chunk row gets a background colour: lightgreen where its file id is the cited
        // file, empty otherwise. The log entry for row 0 of a cited file reads entrychunk
        // ["lightgreen","[0]"].
        for (int row = 0; row < m.getEntryRowCount("entrychunk"); row++) {
            boolean cited = Long.valueOf(3300000000000000001L).equals(m.getValue("fileid", row));
            assertTrue(colours.contains("entrychunk [\"" + (cited ? "lightgreen" : "") + "\",\"[" + row + "]\"]"), colours.toString());
        }
        assertEquals(1, m.getEntryRowCount("entryhis"));
        assertTrue(((String) m.getValue("prompt_n", 0)).contains("用户问题：一线城市住宿标准"));

        // A second answer with only row 2 selected must leave that selection on the grid.
        view.selectRows("entrychunk", 2);
        view.click("btnanswer");
        assertEquals("[2]", Arrays.toString(((EntryGrid) view.getControl("entrychunk")).getSelectRows()));
    }

    @Test
    void streamedAnswerIsPushedAndARetrieveRefillsTheGrid() {
        FormView view = openWith("请假制度", "cosmicintelliqa");
        view.getModel().setValue("enablestream", true);
        view.click("btnok");
        view.click("btnanswer");
        // With streaming on, the answer must arrive as more than three pushes to the page.
        int pushes = PushServiceHelper.pushed(view.getPageId()).size();
        assertTrue(pushes > 3);

        // A question wrapped in retrieve tags, sent with no rows selected, must search again and
        // refill the grid. It must also add a second history row and push more data.
        view.getModel().setValue("question", "<retrieve>一线城市住宿标准</retrieve>");
        view.selectRows("entrychunk");
        view.click("btnanswer");

        assertEquals(3300000000000000102L, view.getModel().getValue("chunkid1", 0));
        assertEquals(2, view.getModel().getEntryRowCount("entryhis"));
        assertTrue(PushServiceHelper.pushed(view.getPageId()).size() > pushes);
    }

    @Test
    void refreshShowsHistoryAndNewChatStartsASession() {
        FormView view = openWith("请假制度", "cosmicintelliqa");
        view.click("btnok");
        view.click("btnanswer");
        // Clearing the history grid shows that the refresh reloads the history from the stored
        // session and not from the grid.
        view.getModel().deleteEntryData("entryhis");

        view.click("btnefresh");
        assertEquals(1, view.getModel().getEntryRowCount("entryhis"));
        assertEquals("请假制度", view.getModel().getValue("question_n_tag", 0));
        // The refresh must also fill the referenced chunks of that history row, four of them from
        // cosmicintelliqa.
        assertEquals(4, view.getModel().getEntryRowCount("entryrefchunk"));
        assertEquals("cosmicintelliqa", view.getModel().getValue("kmform_ref", 0));

        Object session = view.getModel().getValue("sessionid");
        // A new chat must give a fresh session id and clear the question.
        view.click("btnnewchat");
        assertNotEquals(session, view.getModel().getValue("sessionid"));
        assertEquals("", view.getModel().getValue("question"));
    }

    @Test
    void hyperlinksOpenTheKnowledgeListOrRecordAndTheF7IsFiltered() {
        FormView view = openWith("一线城市住宿标准", "cosmicintelliqa");
        view.click("btnok");

        // Clicking the knowledge form link opens its list as the first child, and clicking the
        // file name opens the file's record as the second.
        view.hyperLinkClick("entrychunk", "kmformid", 0);
        view.hyperLinkClick("entrychunk", "filename", 0);

        ListShowParameter list = (ListShowParameter) view.children.get(0).getFormShowParameter();
        assertEquals("cosmicintelliqa", list.getBillFormId());
        FormView record = view.children.get(1);
        assertEquals("cosmicintelliqa", record.getFormShowParameter().getFormId());
        assertEquals("KB-001", record.getModel().getValue("number"));

        // Opening the repos F7 must ask for KMModel forms and add filters that select exactly
        // three bos_formmeta records.
        BeforeF7SelectEvent f7 = view.f7("repos", null);
        assertEquals("KMModel", f7.getFormShowParameter().getCustomParam("modeltype"));
        List<DynamicObject> allowed = Store.select("bos_formmeta", f7.getCustomQFilters().toArray(new kd.bos.orm.query.QFilter[0]));
        assertEquals(3, allowed.size());
    }
}
