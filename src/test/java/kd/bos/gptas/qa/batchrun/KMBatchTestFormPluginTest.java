/*
 * Drives the batch-test form. Each test picks a process through f7, chooses a language model,
 * uploads an xlsx set and runs, which is expected to save one aikm_evaluationbill and schedule a
 * task. It then waits on Scheduler and reads the bill back from Store. Rows are checked for
 * answers in a_tag, for scores taken from "score:N" text in a question or in the scoring template,
 * and for session ids, follow and timeout flags and the rate. Every expected rate here equals the
 * rows without follow divided by all rows.
 */
package kd.bos.gptas.qa.batchrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.gptas.qa.TestData;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Scheduler;
import kd.bos.standin.Store;

class KMBatchTestFormPluginTest {

    @BeforeEach
    void setUp() {
        TestData.load("eval.json");
    }

    @AfterEach
    void tearDown() {
        // Two tests set this delay to slow the streamed answers so they can act mid-run; clearing
        // it here keeps a failing test from slowing the next.
        System.clearProperty("standin.llm.pieceDelayMs");
    }

    /**
     * The first row passed is the header, and a new workbook is made on every call because
     * TestData.workbook closes it.
     */
    static byte[] xlsx(String[]... rows) throws IOException {
        return TestData.workbook(new XSSFWorkbook(), rows);
    }

    /**
     * Supplies, in order, the three inputs run needs: a process chosen through f7, the llm-pro
     * model and the uploaded set. runTipsStopAnUnusableSet shows the tips raised when the first
     * two are missing.
     */
    private static FormView ready(byte[] set) {
        FormView view = FormView.open("aikm_batchtest");
        view.f7("process", Store.resolve(4000000000000000001L));
        view.getModel().setValue("languagemodel", "llm-pro");
        view.upload("attachmentpanelap", "set.xlsx", set);
        return view;
    }

    /**
     * Fails unless exactly one bill is stored, which holds after a single run because the loaded
     * data has none.
     */
    private static DynamicObject onlyBill() {
        List<DynamicObject> bills = Store.select("aikm_evaluationbill", null);
        assertEquals(1, bills.size());
        return bills.get(0);
    }

    /**
     * Waits for the task most recently scheduled from this view, so it only makes sense after an
     * operation that schedules one.
     */
    private static void await(FormView view) throws InterruptedException {
        Scheduler.await(Scheduler.lastTaskOf(view));
    }

    @Test
    void listShowsModelNamesAndTheLanguageModelCombo() {
        // A finished bill (runstatus B, llm-pro, one scored row) and a stopped bill (runstatus D,
        // backdated a minute, one unanswered row) are saved before the form opens, so its list
        // loads both.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("aikm_evaluationbill");
        bill.set("runstatus", "B");
        bill.set("languagemodel", "llm-pro");
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("a_tag", "答");
        row.set("reason", "score:90");
        Store.save(bill);
        DynamicObject stopped = BusinessDataServiceHelper.newDynamicObject("aikm_evaluationbill");
        stopped.set("runstatus", "D");
        stopped.set("createtime", new java.util.Date(System.currentTimeMillis() - 60000));
        stopped.getDynamicObjectCollection("entryentity").addNew().set("q", "未答");
        Store.save(stopped);

        FormView view = FormView.open("aikm_batchtest");

        // Each combo item is number:name; the logged text starts with the control key and a space,
        // which is cut off before comparing.
        assertEquals("[\"llm-base:基础模型\",\"llm-pro:增强模型\"]", view.logOf("setComboItems").get(0).substring("languagemodel ".length()));
        BillList list = view.getControl("billlistap");
        // The list shows the model's name, not its stored number, and the finished bill is the
        // first row.
        assertEquals("增强模型", list.rows.get(0).getString("languagemodel"));
        // The second operation item is hidden on the finished bill and shown on the stopped one.
        assertFalse(list.operationItems.get(0).get(1).isVisible());
        assertTrue(list.operationItems.get(1).get(1).isVisible());

        // Opening and closing a second batch-test form must not stop this list from naming the
        // model after a refresh.
        FormView.open("aikm_batchtest").close();
        list.refresh();
        assertEquals("增强模型", list.rows.get(0).getString("languagemodel"));
    }

    @Test
    void runSavesTheBillAndTheTaskAnswersAndScoresEveryRow() throws Exception {
        // Eleven rows: a header and ten questions. Only the first carries score:90, so one of ten
        // rows passes and the rate is 0.1.
        String[][] set = new String[11][];
        set[0] = new String[]{"问题", "答案"};
        set[1] = new String[]{"住宿标准 score:90", "500元"};
        for (int i = 2; i <= 10; i++) {
            set[i] = new String[]{"报销时限" + i, i + "天"};
        }
        FormView view = ready(xlsx(set));

        view.doOperation("run");
        await(view);

        DynamicObject bill = onlyBill();
        // The header is not counted, so count is 10; the bill also keeps the chosen model and gets
        // a job id.
        assertEquals("B", bill.getString("runstatus"));
        assertEquals("D", bill.getString("type"));
        assertEquals(10, bill.getInt("count"));
        assertEquals("llm-pro", bill.getString("languagemodel"));
        assertFalse(bill.getString("jobid").isEmpty());
        // compareTo ignores scale, so 0.1 matches whatever scale the stored decimal has.
        assertEquals(0, new BigDecimal("0.1").compareTo(Store.toDecimal(bill.get("rate"))));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            assertTrue(row.getString("a_tag").contains(row.getString("q")), row.getString("q"));
            assertFalse(row.getString("chatsessionid").isEmpty(), row.getString("q"));
        }
        assertEquals(1, rows.get(0).getInt("seq"));
        assertTrue(rows.get(0).getString("a_tag").contains("住宿标准 score:90"));
        assertEquals(90, rows.get(0).getInt("score"));
        // The scored row gets no follow flag and bug type A; rows scoring 0 are flagged for
        // follow.
        assertFalse(rows.get(0).getBoolean("follow"));
        assertEquals("A", rows.get(0).getString("bugtype"));
        assertEquals(0, rows.get(1).getInt("score"));
        assertTrue(rows.get(1).getBoolean("follow"));
        // Without a session column, each row gets its own session.
        assertNotEquals(rows.get(0).getString("chatsessionid"), rows.get(1).getString("chatsessionid"));
        assertFalse(rows.get(1).getString("chattraceid").isEmpty());
        // The run asked with llm-pro, yet afterwards the stored prompt reads llm-base, so the run
        // is expected to restore the prompt's model.
        assertEquals("llm-base", Store.select("gai_prompt", null).get(0).getString("language_model"));
        assertEquals("COMPLETED", Store.select("sch_task", null).get(0).getString("status"));
        // Finishing opens the result page as the newest child.
        assertEquals("aikm_evaluationlayout", view.children.get(view.children.size() - 1).getFormShowParameter().getFormId());
    }

    @Test
    void batchRowsShareOneSessionInOrder() throws Exception {
        // With a session column, the b1 rows must share one session with consecutive seq values,
        // while b2 gets another session, and the column value is kept as batchid.
        FormView view = ready(xlsx(new String[]{"会话ID", "问题", "标准答案"},
                new String[]{"b1", "第一问", "甲"}, new String[]{"b1", "第二问", "乙"}, new String[]{"b2", "另一问", "丙"}));

        view.doOperation("run");
        await(view);

        DynamicObjectCollection rows = onlyBill().getDynamicObjectCollection("entryentity");
        DynamicObject first = rows.stream().filter(r -> r.getString("q").equals("第一问")).findFirst().get();
        DynamicObject second = rows.stream().filter(r -> r.getString("q").equals("第二问")).findFirst().get();
        DynamicObject other = rows.stream().filter(r -> r.getString("q").equals("另一问")).findFirst().get();
        assertEquals(first.getString("chatsessionid"), second.getString("chatsessionid"));
        assertNotEquals(first.getString("chatsessionid"), other.getString("chatsessionid"));
        assertEquals(first.getInt("seq") + 1, second.getInt("seq"));
        assertEquals("b1", first.getString("batchid"));
    }

    @Test
    void runTipsStopAnUnusableSet() throws IOException {
        FormView noProcess = FormView.open("aikm_batchtest");
        noProcess.doOperation("run");
        assertEquals("请选择任务流。", noProcess.logOf("showTip").get(0));

        FormView noFile = FormView.open("aikm_batchtest");
        noFile.f7("process", Store.resolve(4000000000000000001L));
        noFile.doOperation("run");
        assertEquals("请选择评测集。", noFile.logOf("showTip").get(0));

        // A row with a question but no answer is run as well; the empty-store check at the end
        // shows no bill was saved for it.
        ready(xlsx(new String[]{"问题", "答案"}, new String[]{"只有问题"})).doOperation("run");
        StringBuilder longQuestion = new StringBuilder();
        // Five characters are added per pass while the length is at most 500, so the loop stops at
        // 505, just over the limit.
        while (longQuestion.length() <= 500) {
            longQuestion.append("很长的问题");
        }
        FormView tooLong = ready(xlsx(new String[]{"问题", "答案"}, new String[]{longQuestion.toString(), "答"}, new String[]{"短", "答"}));
        tooLong.doOperation("run");
        assertEquals("问题的长度不能超过500，请检查评测集。", tooLong.logOf("showTip").get(0));
        assertTrue(Store.select("aikm_evaluationbill", null).isEmpty());
    }

    @Test
    void stoppedTaskLeavesTheBillStoppedAndContinueFinishesTheRest() throws Exception {
        // A 30 ms delay per streamed piece keeps the task running long enough to stop it after the
        // first row.
        System.setProperty("standin.llm.pieceDelayMs", "30");
        FormView view = ready(xlsx(new String[]{"会话ID", "问题", "标准答案"},
                new String[]{"b1", "第一问 score:95", "甲"}, new String[]{"b1", "第二问", "乙"}, new String[]{"b1", "第三问", "丙"}));
        view.doOperation("run");
        String taskId = Scheduler.lastTaskOf(view);
        long deadline = System.currentTimeMillis() + 20000;
        // Polls until the first row has a scoring reason, failing after 20 seconds, so the stop
        // lands once at least one row is done.
        while (onlyBill().getDynamicObjectCollection("entryentity").get(0).getString("reason").isEmpty()) {
            assertTrue(System.currentTimeMillis() < deadline, "the first row was never answered");
            Thread.sleep(10);
        }
        Scheduler.requestStop(taskId);
        Scheduler.await(taskId);

        DynamicObject stopped = onlyBill();
        assertEquals("D", stopped.getString("runstatus"));
        DynamicObjectCollection rows = stopped.getDynamicObjectCollection("entryentity");
        String firstAnswer = rows.get(0).getString("a_tag");
        String session = rows.get(0).getString("chatsessionid");
        assertTrue(rows.get(2).getString("reason").isEmpty());
        // A new template is stored on the bill before continuing. Its score:77 must reach the
        // third row, so continue is expected to score with the bill's saved template.
        stopped.set("prompttemplate_tag", "自定义评分 {{q}} score:77");
        Store.save(stopped);
        System.clearProperty("standin.llm.pieceDelayMs");

        BillList list = view.getControl("billlistap");
        // The refresh makes row 0 the stored bill; continue then needs the Yes answer before it
        // schedules.
        list.refresh();
        view.selectRows("billlistap", 0);
        view.doOperation("continue");
        view.answerConfirm(MessageBoxResult.Yes);
        await(view);

        DynamicObjectCollection done = onlyBill().getDynamicObjectCollection("entryentity");
        // The first answer must stay unchanged, and every row must end with a reason and keep the
        // b1 session.
        assertEquals(firstAnswer, done.get(0).getString("a_tag"));
        for (DynamicObject row : done) {
            assertFalse(row.getString("reason").isEmpty());
            assertEquals(session, row.getString("chatsessionid"));
        }
        assertEquals(77, done.get(2).getInt("score"));
        assertEquals("B", onlyBill().getString("runstatus"));
    }

    @Test
    void taskClickShowsProgressOnceThenTheResultAndFailedTasksAreCleared() throws Exception {
        System.setProperty("standin.llm.pieceDelayMs", "30");
        FormView view = ready(xlsx(new String[]{"问题", "答案"}, new String[]{"住宿标准", "500元"}));
        view.doOperation("run");
        String taskId = Scheduler.lastTaskOf(view);

        // Clicks on a running task return false and open the progress form only once, even when
        // repeated.
        assertFalse(Scheduler.click(taskId, view));
        assertFalse(Scheduler.click(taskId, view));
        long progress = view.children.stream().filter(c -> c.getFormShowParameter().getFormId().equals("sch_taskprogress")).count();
        assertEquals(1, progress);
        Scheduler.await(taskId);
        int opened = view.children.size();
        // Once the task is done, a click returns true and opens the result page as the next child,
        // at index opened.
        assertTrue(Scheduler.click(taskId, view));
        assertEquals("aikm_evaluationlayout", view.children.get(opened).getFormShowParameter().getFormId());

        System.clearProperty("standin.llm.pieceDelayMs");
        // With every gai_prompt record deleted, the next run fails.
        Store.delete("gai_prompt", null);
        FormView failing = ready(xlsx(new String[]{"问题", "答案"}, new String[]{"住宿标准", "500元"}));
        failing.doOperation("run");
        String failedTask = Scheduler.lastTaskOf(failing);
        Scheduler.await(failedTask);
        assertTrue(Scheduler.click(failedTask, failing));
        // The failed run's bill is found through its task's job id and must read runstatus C.
        DynamicObject waiting = Store.select("aikm_evaluationbill", new QFilter[]{new QFilter("jobid", "=",
                Scheduler.task(failedTask).getJobId())}).get(0);
        assertEquals("C", waiting.getString("runstatus"));
    }

    @Test
    void aRunThatCannotReadItsSetRestoresTheModelAndEndsTheBill() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("aikm_evaluationbill");
        bill.set("runstatus", "A");
        bill.getDynamicObjectCollection("entryentity").addNew().set("q", "住宿标准");
        Store.save(bill);
        // Parameters built by hand: the skill id used elsewhere here, the model, the bill's
        // primary key as a string under CACHEID, and no template or run data.
        Map<String, Object> params = new HashMap<>();
        params.put(RunnerTask.SKILLID, 4000000000000000001L);
        params.put(RunnerTask.LLMMODEL_ID, "llm-pro");
        params.put(RunnerTask.CACHEID, String.valueOf(bill.getPkValue()));
        params.put(RunnerTask.PROMPT_TEMPLATE, "");
        params.put(RunnerTask.RUNDATA, "");

        RunnerTask task = new RunnerTask();
        task.setTaskId("not-scheduled");

        // execute must throw, yet it must still restore the prompt's model to llm-base and end the
        // bill at runstatus C.
        assertThrows(RuntimeException.class, () -> task.execute(RequestContext.get(), params));

        assertEquals("llm-base", Store.select("gai_prompt", null).get(0).getString("language_model"));
        assertEquals("C", onlyBill().getString("runstatus"));
    }

    @Test
    void deleteTemplatePromptAndBillLink() throws Exception {
        FormView view = ready(xlsx(new String[]{"问题", "答案"}, new String[]{"住宿标准", "500元"}));
        view.doOperation("run");
        await(view);
        BillList list = view.getControl("billlistap");

        view.doOperation("downloadtemplate");
        String url = view.logOf("openUrl").get(0);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             Workbook wb = new XSSFWorkbook(in)) {
            Row header = wb.getSheetAt(0).getRow(0);
            assertEquals("会话ID|问题|标准答案", header.getCell(0) + "|" + header.getCell(1) + "|" + header.getCell(2));
        }

        // The prompt editor opens as the newest child, and btnok copies its text into this form's
        // prompttemplate.
        view.doOperation("editprompt");
        FormView editor = view.children.get(view.children.size() - 1);
        assertEquals("aikm_evaluationeditprompt", editor.getFormShowParameter().getFormId());
        editor.getModel().setValue("prompttemplate", "新的评分模板");
        editor.click("btnok");
        assertEquals("新的评分模板", view.getModel().getValue("prompttemplate"));

        list.refresh();
        view.hyperLinkClick("billlistap", "billno", 0);
        view.hyperLinkClick("billlistap", "billno", 0);
        List<String> tabs = new ArrayList<>();
        view.children.forEach(c -> tabs.add(c.getFormShowParameter().getFormId()));
        assertEquals(1, tabs.stream().filter("aikm_evalbilldetaillayout"::equals).count());

        list.clearSelection();
        // With nothing selected, delete gives a tip; with a row selected and Yes answered, it
        // removes the bill and clears the list selection.
        view.doOperation("deletelist");
        assertEquals("请选择行。", view.logOf("showTip").get(0));
        view.selectRows("billlistap", 0);
        view.doOperation("deletelist");
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(Store.select("aikm_evaluationbill", null).isEmpty());
        assertNull(list.getCurrentSelectedRowInfo());
    }

    @Test
    void outlierDurationsAreMarkedAsTimeouts() throws Exception {
        // Twelve rows: eleven answered with score 90 and duration 1, except row 11 at 100, plus a
        // last unanswered row whose question carries score:99.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("aikm_evaluationbill");
        bill.set("process_id", 4000000000000000001L);
        bill.set("runstatus", "D");
        bill.set("languagemodel", "llm-base");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        for (int i = 1; i <= 12; i++) {
            DynamicObject row = rows.addNew();
            row.set("seq", i);
            row.set("q", i == 12 ? "最后一问 score:99" : "问题" + i);
            row.set("basea_tag", "答案");
            if (i < 12) {
                row.set("a_tag", "回答" + i);
                row.set("reason", "score:90");
                row.set("chatsessionid", "S" + i);
                row.set("duration", i == 11 ? 100 : 1);
            }
        }
        Store.save(bill);
        FormView view = FormView.open("aikm_batchtest");
        view.selectRows("billlistap", 0);

        view.doOperation("continue");
        view.answerConfirm(MessageBoxResult.Yes);
        await(view);

        DynamicObject done = onlyBill();
        DynamicObjectCollection result = done.getDynamicObjectCollection("entryentity");
        // Row 11's duration of 100, against ten others at 1, must be marked as a timeout and
        // flagged for follow; a row at 1 is not.
        assertTrue(result.get(10).getBoolean("timeout"));
        assertTrue(result.get(10).getBoolean("follow"));
        assertFalse(result.get(0).getBoolean("timeout"));
        assertFalse(result.get(11).getBoolean("follow"));
        // Eleven of twelve rows lack follow, so the rate must be 11/12, compared at ten decimal
        // places.
        assertEquals(0, new BigDecimal(11).divide(new BigDecimal(12), 10, java.math.RoundingMode.HALF_UP)
                .compareTo(Store.toDecimal(done.get("rate")).setScale(10, java.math.RoundingMode.HALF_UP)));
    }
}
