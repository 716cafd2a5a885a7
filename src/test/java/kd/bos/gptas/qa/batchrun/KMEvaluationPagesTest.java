/*
 * Tests the pages around one evaluation bill loaded from evalpages.json: the result page, the
 * detail grid, the per-row trace page, the bug-type dialog and the prompt-template editor. Pages
 * open as children of host forms, so the closing and child-tab behaviour can be checked.
 * Assertions read the calls each view logged through logOf, the view models, exported workbooks
 * fetched from the temp file cache, and records read back from Store to prove that edits were
 * saved.
 */
package kd.bos.gptas.qa.batchrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.gptas.qa.TestData;
import kd.bos.standin.FormModel;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;

class KMEvaluationPagesTest {
    /**
     * Primary key of the loaded bill that every bill page here opens.
     */
    private static final long BILL = 4300000000000000001L;

    @BeforeEach
    void setUp() {
        TestData.load("evalpages.json");
    }

    /**
     * Opens formId on the bill under a new aikm_batchtest_host view, so a child's close can be
     * seen to reach its parent.
     */
    private static FormView openBill(String formId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(BILL);
        return FormView.open(p, FormView.open("aikm_batchtest_host"));
    }

    /**
     * Reads row i from Store rather than from a view, so assertions on it prove a save happened.
     */
    private static DynamicObject storedRow(int i) {
        return Store.byIds("aikm_evaluationbill", new Object[]{BILL}).get(0).getDynamicObjectCollection("entryentity").get(i);
    }

    /**
     * Overwrites the stored rate so that the page opened next sees it.
     */
    private static void rate(double rate) {
        DynamicObject bill = Store.byIds("aikm_evaluationbill", new Object[]{BILL}).get(0);
        bill.set("rate", rate);
        Store.save(bill);
    }

    @Test
    void resultPageColoursTheRateAndOpensTheDetails() {
        FormView orange = openBill("aikm_evaluationlayout");
        // The loaded rate, 0.6 and 1 each give the rate field its own font colour; only the page
        // opened at 1 also relabels btnok.
        assertTrue(orange.logOf("updateControlMetadata").contains("rate {\"fc\":\"#FF991C\"}"));
        rate(0.6);
        assertTrue(openBill("aikm_evaluationlayout").logOf("updateControlMetadata").contains("rate {\"fc\":\"#FF5F1F\"}"));
        rate(1);
        List<String> green = openBill("aikm_evaluationlayout").logOf("updateControlMetadata");
        assertTrue(green.contains("rate {\"fc\":\"#1BA854\"}"));
        assertTrue(green.contains("btnok {\"text\":{\"zh_CN\":\"查看详情\"}}"));
        assertFalse(orange.logOf("updateControlMetadata").toString().contains("查看详情"));

        // btnok opens the detail page, and closing that detail also closes the result page.
        orange.click("btnok");
        FormView detail = orange.children.get(0);
        assertEquals("aikm_evalbilldetaillayout", detail.getFormShowParameter().getFormId());
        detail.close();
        assertTrue(orange.isClosed());
    }

    @Test
    void detailHyperlinksOpenTraceAndLogTabs() {
        FormView detail = openBill("aikm_evalbilldetaillayout");
        assertEquals("评测明细", detail.logOf("setFormTitle").get(0));
        // The grid's first filtered load names the follow field.
        assertTrue(detail.logOf("getGridDataByFilter").get(0).contains("\"FieldName\":[\"follow\"]"));

        detail.hyperLinkClick("entryentity", "chattraceid", 0);
        // Clicking the same trace link twice opens one log view, with the trace record's id and
        // origin trace as parameters.
        detail.hyperLinkClick("entryentity", "chattraceid", 0);
        FormShowParameter trace = detail.children.get(0).getFormShowParameter();
        assertEquals("gai_log_view", trace.getFormId());
        assertEquals(5000000000000000001L, trace.getCustomParam("id"));
        assertEquals("trace", trace.getCustomParam("origin"));
        assertEquals(1, detail.children.size());

        // A session link opens a log view by chatSessionId with origin session; for row 2 the
        // error 会话详情未找到 shows instead and no child is added.
        detail.hyperLinkClick("entryentity", "chatsessionid", 1);
        assertEquals("S2", detail.children.get(1).getFormShowParameter().getCustomParam("chatSessionId"));
        assertEquals("session", detail.children.get(1).getFormShowParameter().getCustomParam("origin"));
        detail.hyperLinkClick("entryentity", "chatsessionid", 2);
        assertEquals("会话详情未找到", detail.logOf("showError").get(0));
        assertEquals(2, detail.children.size());
    }

    @Test
    void changingFollowRecolorsRecomputesAndSaves() {
        FormView detail = openBill("aikm_evalbilldetaillayout");
        detail.selectRows("entryentity", 1);

        // Unflagging row 1 clears its row colour, recomputes the rate and saves both the row and
        // the rate.
        detail.getModel().setValue("follow", false, 1);

        String style = detail.logOf("setRowStyle").get(0);
        assertTrue(style.contains("\"fc\":\"\"") && style.contains("\"rows\":[1]"), style);
        // With two of three rows now without follow, the rate is 2/3, stored as 0.6666666667 at
        // ten decimals.
        assertEquals(0, new BigDecimal("2").divide(new BigDecimal("3"), 10, BigDecimal.ROUND_HALF_UP)
                .compareTo(Store.toDecimal(detail.getModel().getValue("rate")).setScale(10, BigDecimal.ROUND_HALF_UP)));
        assertTrue(detail.logOf("updateView").contains("rate"));
        assertFalse(storedRow(1).getBoolean("follow"));
        assertEquals(0, new BigDecimal("0.6666666667").compareTo(Store.toDecimal(
                Store.byIds("aikm_evaluationbill", new Object[]{BILL}).get(0).get("rate")).setScale(10, BigDecimal.ROUND_HALF_UP)));
    }

    @Test
    void exportWritesTheRowsWithBugTypeNamesAndStepColumns() throws Exception {
        FormView detail = openBill("aikm_evalbilldetaillayout");

        // With no rows selected, every row is exported.
        detail.itemClick("toolbarap", "btndownload");

        String url = detail.logOf("openUrl").get(0);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             Workbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            Row header = sheet.getRow(0);
            assertEquals("序号", header.getCell(0).getStringCellValue());
            // Fixed columns run up to ChatSessionId at 8. From 10 on, each trace step gets an
            // input and an output column, so 16 cells hold three step pairs.
            assertEquals("ChatSessionId", header.getCell(8).getStringCellValue());
            assertEquals("意图识别-输入", header.getCell(10).getStringCellValue());
            assertEquals("知识检索-输出", header.getCell(13).getStringCellValue());
            assertEquals("大模型评分-输入", header.getCell(14).getStringCellValue());
            assertEquals(16, header.getLastCellNum());
            // getLastRowNum is zero-based, so 3 means a header and three data rows; bug types are
            // written as names.
            assertEquals(3, sheet.getLastRowNum());
            assertEquals("无问题", sheet.getRow(1).getCell(6).getStringCellValue());
            assertEquals("知识库未命中", sheet.getRow(2).getCell(6).getStringCellValue());
            assertEquals("r-in", sheet.getRow(1).getCell(12).getStringCellValue());
            assertEquals("g-in", sheet.getRow(2).getCell(10).getStringCellValue());
            assertEquals("k-out", sheet.getRow(2).getCell(13).getStringCellValue());
        }

        // With row 2 selected, only that row is exported, its first cell holding seq 3.
        detail.selectRows("entryentity", 2);
        detail.itemClick("toolbarap", "btndownload");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(detail.logOf("openUrl").get(1));
             Workbook wb = new XSSFWorkbook(in)) {
            assertEquals(1, wb.getSheetAt(0).getLastRowNum());
            assertEquals(3, (int) wb.getSheetAt(0).getRow(1).getCell(0).getNumericCellValue());
        }
    }

    @Test
    void exportLabelsTheStepColumnsOfALongerLaterTrace() throws Exception {
        DynamicObject log = Store.byIds("gai_log", new Object[]{5100000000000000002L}).get(0);
        // Adds two repo steps to the second trace; id % 10 names them 复核3 and 复核4.
        for (long id = 5100000000000000023L; id <= 5100000000000000024L; id++) {
            DynamicObject step = log.getDynamicObjectCollection("entryentity").addNew();
            step.set("id", id);
            step.set("metadata_tag", "{\"nodeName\":\"复核" + id % 10 + "\"}");
            step.set("steptype", "repo");
        }
        Store.save(log);
        FormView detail = openBill("aikm_evalbilldetaillayout");

        detail.itemClick("toolbarap", "btndownload");

        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(detail.logOf("openUrl").get(0));
             Workbook wb = new XSSFWorkbook(in)) {
            Row header = wb.getSheetAt(0).getRow(0);
            // The scoring pair stays at 14, and the longer trace adds columns from 16 on, labelled
            // by the 复核4 step.
            assertEquals("大模型评分-输入", header.getCell(14).getStringCellValue());
            assertEquals("复核4-输入", header.getCell(16).getStringCellValue());
            assertEquals("复核4-输出", header.getCell(17).getStringCellValue());
        }
    }

    /**
     * Opens the trace page for one bill row, passed as entryid, under a detail-page host.
     */
    private static FormView trace(long entryId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("aikm_evaluationtrace");
        p.setCustomParam("entryid", entryId);
        return FormView.open(p, FormView.open("aikm_evalbilldetaillayout_host"));
    }

    @Test
    void tracePageShowsTheStepsAndGuides() {
        FormView view = trace(4300000000000000101L);
        FormModel m = view.getModel();
        // The header fields show the process name, the row's answer and standard answer, and the
        // bug-type name.
        assertEquals("知识问答流程", m.getValue("process"));
        assertEquals("答1完整", m.getValue("a"));
        assertEquals("500元", m.getValue("basea"));
        assertEquals("无问题", m.getValue("taskbugtype"));
        // Four steps fill entryentity and three guide rows follow; the last guide row hides its
        // flexline.
        assertEquals(4, m.getEntryRowCount("entryentity"));
        assertEquals("first", m.getValue("nodetype", 0));
        assertEquals("向量检索", m.getValue("nodename", 2));
        assertEquals(3, m.getEntryRowCount("entryguide"));
        assertEquals("问题改写", m.getValue("bugtype", 0));
        assertEquals("知识库命中", m.getValue("bugtype", 1));
        assertEquals("大模型总结", m.getValue("bugtype", 2));
        assertTrue(view.logOf("setChildVisible").contains("entryguide [false,2,\"[flexline]\"]"));

        // Clicking a step shows its input and output as fenced json and reveals flexinput;
        // clicking the first step shows flexguide instead.
        view.rowClick("entryentity", 1);
        assertTrue(view.logOf("setText").get(0).contains("住宿标准"));
        assertTrue(view.logOf("setText").get(1).startsWith("currentoutput \"```json\\n{\\n\\t\\\"rewrite\\\""));
        assertTrue(view.logOf("setText").get(0).startsWith("currentinput \"```json"));
        assertEquals(Boolean.TRUE, view.isVisible("flexinput"));
        view.rowClick("entryentity", 0);
        assertEquals(Boolean.TRUE, view.isVisible("flexguide"));

        // For the second row, the first guide reads 问题分类 and its neednotice marker stays hidden.
        FormView noPromptType = trace(4300000000000000102L);
        assertEquals("问题分类", noPromptType.getModel().getValue("bugtype", 0));
        assertEquals("答2", noPromptType.getModel().getValue("a"));
        assertTrue(noPromptType.logOf("setChildVisible").contains("entryguide [false,0,\"[neednotice]\"]"));

        // lookuptrace and gototrace each open the log view of their own row's trace.
        noPromptType.click("lookuptrace");
        assertEquals(5000000000000000002L, noPromptType.children.get(0).getFormShowParameter().getCustomParam("id"));
        view.click("gototrace");
        assertEquals(5000000000000000001L, view.children.get(0).getFormShowParameter().getCustomParam("id"));
    }

    @Test
    void bugTypeRoundTripEndsOnTheDetailRow() {
        FormView detail = openBill("aikm_evalbilldetaillayout");
        // A question link opens the trace page for that row.
        detail.hyperLinkClick("entryentity", "q", 1);
        FormView trace = detail.children.get(0);
        assertEquals("知识库未命中", trace.getModel().getValue("taskbugtype"));
        assertTrue(trace.logOf("setChildVisible").contains("entryguide [false,0,\"[neednotice]\"]"));

        trace.itemClick("toolbarap", "btnbug");
        FormView dialog = trace.children.get(0);
        // The dialog starts from the row's current bug type and description, and its combo lists G
        // among the choices.
        assertEquals("C", dialog.getModel().getValue("bugtype"));
        assertEquals("未命中", dialog.getModel().getValue("bugdesc"));
        assertTrue(dialog.logOf("setComboItems").get(0).contains("G:问题分类错误"));
        dialog.getModel().setValue("bugtype", "G");
        dialog.getModel().setValue("bugdesc", "分类错了");
        // Confirming closes the dialog and shows the new bug-type name; the last two logged calls
        // show neednotice on guide row 0 and hide it on row 1.
        dialog.click("btnok");

        assertTrue(dialog.isClosed());
        assertEquals("问题分类错误", trace.getModel().getValue("taskbugtype"));
        List<String> notices = trace.logOf("setChildVisible");
        assertEquals("entryguide [true,0,\"[neednotice]\"]", notices.get(notices.size() - 2));
        assertEquals("entryguide [false,1,\"[neednotice]\"]", notices.get(notices.size() - 1));
        // Closing the trace page carries the new bug type back to the detail row and to the stored
        // row.
        trace.close();

        assertEquals("G", detail.getModel().getValue("bugtype", 1));
        assertEquals("G", storedRow(1).getString("bugtype"));
        assertEquals("分类错了", storedRow(1).getString("bugdesc"));
    }

    @Test
    void promptTemplateEditorPicksPassedThenNewestBillThenFile() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("aikm_evaluationeditprompt");
        p.setCustomParam("processId", 4000000000000000001L);
        // With a blank template passed, the text comes from a bill for this process in the loaded
        // data.
        p.setCustomParam("promptTemplate", "");
        FormView fromBill = FormView.open(p, FormView.open("aikm_batchtest_host"));
        assertEquals("旧模板", fromBill.getModel().getValue("prompttemplate"));

        p = new FormShowParameter();
        p.setFormId("aikm_evaluationeditprompt");
        // With process 0, the default template beginning 问题：{{q}} is used.
        p.setCustomParam("processId", 0);
        p.setCustomParam("promptTemplate", "");
        assertTrue(((String) FormView.open(p, null).getModel().getValue("prompttemplate")).startsWith("问题：{{q}}"));

        p = new FormShowParameter();
        p.setFormId("aikm_evaluationeditprompt");
        p.setCustomParam("processId", 4000000000000000001L);
        // A passed template that is not blank wins, and btnok closes the editor.
        p.setCustomParam("promptTemplate", "传入模板");
        FormView passed = FormView.open(p, null);
        assertEquals("传入模板", passed.getModel().getValue("prompttemplate"));
        passed.click("btnok");
        assertTrue(passed.isClosed());
    }
}
