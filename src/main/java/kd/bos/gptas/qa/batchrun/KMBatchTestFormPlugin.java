/*
 * Drives a list page for batch question-and-answer evaluation runs. The user picks a task flow, a
 * model and a prompt template, uploads a spreadsheet, and starts a run. The upload listener keeps
 * the file's URL in the page cache under "dataurl". The "run" operation reads it back, parses the
 * first visible sheet into grouped RunnerData lists, saves a new evaluation bill with one entry
 * row per question, and hands the groups to RunnerTask. The bill list swaps in PropertyProvider,
 * which shows model captions from the static combo list and rechecks rows in status "A" against
 * the schedule task table.
 */
package kd.bos.gptas.qa.batchrun;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.qa.batchrun.runner.RunnerData;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Registers itself on the attachment panel for upload and remove events, and on the bill list for
 * the before-bind event. Confirm dialogs for delete and continue come back through
 * confirmCallBack, and dialogs it opens come back through closedCallBack.
 */
public class KMBatchTestFormPlugin extends AbstractFormPlugin implements UploadListener, BeforeAttachmentUploadListener, BeforeBindDataListener {

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String  BOS_GPTAS_QA                    = "bos-gptas-qa";
    /**
     * Action id passed to RunnerTask.startTask and matched in closedCallBack to recognise that a
     * run's form has closed.
     */
    public static final String TASKCLOSED = "taskclosed";
    /**
     * Key in the run form's returned map that holds a JSON-serialised TaskInfo.
     */
    public static final String TASKINFO = "taskinfo";
    /**
     * Key of the model combo on this form and of the model id column on the bill; PropertyProvider
     * overwrites that column with a caption for display.
     */
    private static final String LANGUAGE_MODEL = "languagemodel";

    private static final String RUN_STATUS = "runstatus";//运行状态
    private static final String PROMPT_TEMPLATE = "prompttemplate";//提示词模板
    private static final String PROCESS = "process";//意图选择
    /**
     * Holds the schedule task number; updateStatus matches it against the number column of
     * sch_task.
     */
    private static final String JOBID = "jobid";//异步任务ID

    private static final String AIKM_EVALUATIONBILL = "aikm_evaluationbill";

    /**
     * Form id of the detail page opened when a bill number is clicked.
     */
    private static final String AIKM_EVALUATIONBILL_DETAIL = "aikm_evalbilldetaillayout";

    /**
     * Entry collection holding one row per question on the evaluation bill.
     */
    private static final String AIKM_EVALUATIONBILL_ENTRYENTITY = "entryentity";

    private static final String BILLLIST_COLUMN_LLM_NAME = "llmname";

    /**
     * This list is static, so every page of this plugin and the static PropertyProvider share it.
     * Page release puts a freshly loaded list in its place and never empties the one in use.
     */
    private static  List<ComboItem> comboItems;


    /**
     * Runs before data binding. It fills the shared combo list when needed and registers this
     * plugin for before-bind, which is how beforeBindData gets to attach its list listeners.
     */
    @Override
    public void initialize() {
        super.initialize();

        // An empty list counts as unset, so a list loaded while no model was active is loaded
        // again.
        if(comboItems == null || comboItems.size() == 0){
            comboItems = BatchRunnerUtil.createLlmComboItem();
        }

        BillList billList = this.getControl("billlistap");
        billList.addBeforeBindDataListener(this);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // A new list replaces the shared one, so other open pages keep their model names while
        // the next page gets the current models.
        comboItems = BatchRunnerUtil.createLlmComboItem();
    }

    /**
     * Because the stored URL is cleared first, runTask only ever sees a URL written by the latest
     * upload call.
     */
    @Override
    public void beforeAttachmentUpload(BeforeAttachmentUploadEvent beforeAttachmentUploadEvent) {
        // 每次上传都先去删除之前缓存的附件
        this.getView().getPageCache().remove("dataurl");
    }

    /**
     * Wires the attachment panel to this plugin and opens the task flow selector with
     * setShowApproved(false). A hyperlink on the bill number opens that bill's detail form in a
     * new main tab.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentpanelap = this.getControl("attachmentpanelap");
        attachmentpanelap.addUploadListener(this);
        attachmentpanelap.addBeforeUploadListener(this);

        BasedataEdit basedataEdit = this.getControl(PROCESS);
        basedataEdit.addBeforeF7SelectListener(bdfs -> {
            ListShowParameter newParam = (ListShowParameter)bdfs.getFormShowParameter();
            newParam.setShowApproved(false);
        });

        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(efvt->{
            if(efvt.getFieldName().equals("billno")){
                ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
                Object id = currentSelectedRowInfo.getPrimaryKeyValue();
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setPkId(id);
                billShowParameter.setFormId(AIKM_EVALUATIONBILL_DETAIL);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                // The page id is cached per bill id. On the first click the id that getPageId
                // generates is stored; on later clicks the stored id is set again, so one bill
                // keeps one page id across clicks.
                String pageIdTag = AIKM_EVALUATIONBILL_DETAIL + id;
                String pageId = this.getPageCache().get(pageIdTag);
                if (StringUtils.isNotEmpty(pageId)) {
                    billShowParameter.setPageId(pageId);
                }

                this.getPageCache().put(pageIdTag, billShowParameter.getPageId());
                this.getView().showForm(billShowParameter);
            }
        });

    }

    /**
     * Adds two list listeners. One trims the operation column per row, and one replaces the data
     * provider with PropertyProvider.
     */
    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
        BillList billList = this.getControl("billlistap");
        billList.addPackageDataListener(e->{
            Object source = e.getSource();
            DynamicObject rowData = e.getRowData();
            // For a row in status "B", the bill is loaded once per row. The second operation item
            // stays visible only if some entry lacks a_tag or reason. For example, three entries
            // with both fields filled hide it, while one entry with an empty reason keeps it.
            if (source instanceof ListOperationColumnDesc && rowData.getString(RUN_STATUS).equals("B")) {
                Object id = rowData.getPkValue();

                DynamicObjectType type = EntityMetadataCache.getDataEntityType(AIKM_EVALUATIONBILL);
                DynamicObject dynamicObject = BusinessDataReader.loadSingle(id, type);
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection(AIKM_EVALUATIONBILL_ENTRYENTITY);
                boolean showContinue = false;
                for (DynamicObject entity : entryentity) {
                    String answer = entity.getString("a_tag");
                    String reason = entity.getString("reason");
                    if (StringUtils.isEmpty(answer) || StringUtils.isEmpty(reason)) {
                        showContinue = true;
                        break;
                    }
                }
                if (!showContinue) {
                    List<OperationColItem> operationColItems = (List<OperationColItem>)e.getFormatValue();
                    // The size check stops the index-1 access from failing on a column with fewer
                    // than two items.
                    if (operationColItems.size() >= 2) {
                        operationColItems.get(1).setVisible(false);
                    }
                    return;
                }
            }
        });


        billList.addCreateListDataProviderListener(providerArgs->{
            providerArgs.setListDataProvider(new PropertyProvider());
        });
    }

    /**
     * Reads each page through the default provider, then rewrites rows for display and may update
     * stored bills. It is nested and static so it can reach the static comboItems without a plugin
     * instance.
     */
    public static class PropertyProvider extends ListDataProvider{

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            rows.forEach(dynamicObject->{
                // The raw model id is replaced by the caption of the first combo item whose value
                // equals it. For example, id "m1" with an item valued "m1" and captioned "Model
                // One" shows "Model One". A blank id, or one that matches no item, keeps the raw
                // value.
                String llmId = dynamicObject.getString(LANGUAGE_MODEL);
                String llmName = "";
                if (!StringUtils.isBlank(llmId)) {
                    for (ComboItem item : comboItems) {
                        if (item.getValue().equals(llmId)) {
                            llmName = item.getCaption().toString();
                            break;
                        }
                    }
                }
                if (StringUtils.isNotBlank(llmName)) {
                    dynamicObject.set(LANGUAGE_MODEL, llmName);
                }

                //当运行状态为等待中时，检查是否是超时/失败，若是修改状态
                if(dynamicObject.getString(RUN_STATUS).equals("A")){
                    String jobId = dynamicObject.getString(JOBID);
                    updateStatus(jobId, dynamicObject);
                }
            });

            return rows;
        }

        /**
         * Queries sch_task for the number equal to the bill's jobid and reads only the first
         * match. If that status is in arrStatus, the bill is reloaded by primary key and saved
         * with run status "C". The row being displayed is not changed, so the list shows "C" only
         * after the next read.
         */
        private void updateStatus(String jobId, DynamicObject dynamicObject){
            QFilter qFilter = new QFilter("number","=",jobId);
            DataSet rows = QueryServiceHelper.queryDataSet("KMBatchTestFormPlugin", "sch_task", "number,status", new QFilter[]{qFilter}, "");
            try {
                if (rows.hasNext()) {
                    kd.bos.algo.Row row = rows.next();
                    String status = row.getString("status");
                    if (Arrays.stream(arrStatus).anyMatch(s -> s.equals(status))) {
                        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject(AIKM_EVALUATIONBILL).getDynamicObjectType();
                        DynamicObject[] dynamicObjectArray = BusinessDataServiceHelper.load(new Object[]{dynamicObject.getPkValue()}, dynamicObjectType);
                        for (DynamicObject dynamicObjectForUpdate : dynamicObjectArray) {
                            dynamicObjectForUpdate.set(RUN_STATUS, "C");
                        }
                        SaveServiceHelper.save(dynamicObjectArray);
                    }
                }
            }finally {
                if(rows!=null) {
                    rows.close();
                }
            }
        }

    }

    /**
     * Schedule task statuses that make updateStatus move a waiting bill to run status "C"; any
     * other status leaves the bill untouched.
     */
    private static String arrStatus[] = new String[]{"ABORTED", "FAILED", "TIMEOUT"};

    /**
     * On every bind, the model combo gets its items from the shared static list rather than from
     * the field's own metadata.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ComboEdit languageModel = this.getView().getControl(LANGUAGE_MODEL);
        languageModel.setComboItems(comboItems);
    }


    /**
     * Only the first URL object is kept, serialised as JSON. runTask later parses it as a map with
     * "url" and "name", so with several files only the first is used.
     */
    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls != null && urls.length > 0) {
            this.getView().getPageCache().put("dataurl", SerializationUtils.toJsonString(urls[0]));
        }
    }

    /**
     * After the attachment is removed, runTask finds no "dataurl" and asks the user to choose an
     * evaluation set.
     */
    @Override
    public void remove(UploadEvent evt) {
        this.getView().getPageCache().remove("dataurl");
    }



    /**
     * Dispatches on the operation key. Keys not listed here pass through with only the superclass
     * handling.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if(operate.getOperateKey().equals("run")){
            runTask();
        }else if(operate.getOperateKey().equals("deletelist")){
            deleteList();
        }else if(operate.getOperateKey().equals("downloadtemplate")){
            downloadTemplate();
        }else if(operate.getOperateKey().equals("editprompt")){
            editPrompt();
        }else if(operate.getOperateKey().equals("continue")){
            continueTask();
        }
    }
    /**
     * Opens a modal editor with the current template and the chosen flow's id, or 0 when none is
     * chosen. Its close callback, under the PROMPT_TEMPLATE action id, lets closedCallBack write
     * the edited text back.
     */
    private void editPrompt() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("aikm_evaluationeditprompt");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        String promptTemplate = this.getModel().getValue(PROMPT_TEMPLATE).toString();
        long skillId = 0;
        DynamicObject skill = (DynamicObject) this.getModel().getValue(PROCESS);
        if (skill != null) {
            skillId = skill.getLong("id");
        }
        formShowParameter.setCustomParam("processId", skillId);
        formShowParameter.setCustomParam("promptTemplate", promptTemplate);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, PROMPT_TEMPLATE));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Only asks for confirmation; the reload and restart happen in confirmCallBack under the
     * "continueTask" id.
     */
    private void continueTask() {
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("continueTask", this);
        this.getView().showConfirm(ResManager.loadKDString("确认是否继续评测该任务？", "KMEvaluationDetailFormPlugin_11", BOS_GPTAS_QA), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);
    }

    /**
     * Builds a spreadsheet with the three headers in insertion order and no data rows. That
     * matches the three-column layout loadRunnerDataFromFile reads: batch id, question, expected
     * answer. Only the map values become headers; the keys are never written.
     */
    private void downloadTemplate() {
        Map<String, String> fixHeader = new LinkedHashMap<>(16);
        fixHeader.put("batchId", ResManager.loadKDString("会话ID","KMEvaluationDetailFormPlugin_10", BOS_GPTAS_QA));
        fixHeader.put("seq", ResManager.loadKDString( "问题","KMEvaluationDetailFormPlugin_2", BOS_GPTAS_QA));
        fixHeader.put("score",ResManager.loadKDString( "标准答案","KMEvaluationDetailFormPlugin_3", BOS_GPTAS_QA));

        // Copies the header captions into an Object array of the same length, the form writeFile
        // takes.
        Object[] headers = Arrays.copyOf(fixHeader.values().toArray(new String[0]), fixHeader.size());
        Object[][] data = new Object[][]{};

        byte[] datas = BatchRunnerUtil.writeFile(headers, data);

        CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
        TempFileCache tempFileCache = commonCacheFactory.getTempFileCache();
        // Saves the bytes to the temp file cache under "template.xlsx" with a lifetime argument of
        // 60, then opens the returned URL.
        String url = tempFileCache.saveAsFullUrl("template.xlsx", datas, 60);
        this.getView().openUrl(url);
    }

    /**
     * Requires a selected row before asking for confirmation. The delete itself happens in
     * confirmCallBack under "deletelist".
     */
    private void deleteList() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        if (currentSelectedRowInfo == null) {
            this.getView().showTipNotification("请选择行。");
            return;
        }

        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("deletelist", this);

        this.getView().showConfirm(ResManager.loadKDString("删除选中的测评任务后将无法恢复，是否确认删除？", "KMBatchTestFormPlugin_0", BOS_GPTAS_QA), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);
    }

    /**
     * Both branches act only when the result is Yes, and each reads the list's current selection
     * at callback time rather than when the dialog opened.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        BillList billList = this.getControl("billlistap");
        String callBackId = evt.getCallBackId();
        if (callBackId.equals("deletelist")) {

            MessageBoxResult result = evt.getResult();
            if (result == MessageBoxResult.Yes) {

                ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
                Object id = currentSelectedRowInfo.getPrimaryKeyValue();
                MainEntityType type = EntityMetadataCache.getDataEntityType(AIKM_EVALUATIONBILL);
                DeleteServiceHelper.delete(type, new Object[]{id});
                // Clearing the selection before refreshing keeps the deleted row's key out of the
                // list's selection.
                billList.clearSelection();
                billList.refresh();
            }
        } else if (callBackId.equals("continueTask")) {

            MessageBoxResult result = evt.getResult();
            if (result == MessageBoxResult.Yes) {

                ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
                Object id = currentSelectedRowInfo.getPrimaryKeyValue();
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(AIKM_EVALUATIONBILL);
                DynamicObject dynamicObject = BusinessDataReader.loadSingle(id, type);
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection(AIKM_EVALUATIONBILL_ENTRYENTITY);

                // Rebuilds the run groups from the stored entries, grouped by batchid. An entry
                // with both a_tag and reason filled is marked finished, which is the same test
                // beforeBindData uses to decide whether continuing is offered.
                List<List<RunnerData>> listRunnerDatas = new ArrayList<>();

                Map<String, List<RunnerData>> map = new HashMap<>();
                for (int i = 0; i < entryentity.size(); i++) {
                    DynamicObject entry = entryentity.get(i);
                    String question = entry.getString("q");
                    String answer = entry.getString("a_tag");
                    String reason = entry.getString("reason");
                    String batchId = entry.getString("batchid");
                    // Keeps the stored seq, whereas runTask renumbers its rows from 1.
                    int seq = entry.getInt("seq");
                    String baseaTag = entry.getString("basea_tag");
                    String chatSessionId = entry.getString("chatsessionid");
                    String chatTraceId = entry.getString("chattraceid");

                    RunnerData runnerData = new RunnerData();
                    runnerData.setQ(question);
                    runnerData.setExpectA(baseaTag);
                    runnerData.setSeq(seq);
                    runnerData.setBatchId(batchId);
                    runnerData.setChatTraceId(chatTraceId);
                    runnerData.setChatSessionId(chatSessionId);
                    if (StringUtils.isNotEmpty(answer) && StringUtils.isNotEmpty(reason)) {
                        runnerData.setFinish(true);
                    }
                    List<RunnerData> listBatch = map.get(batchId);
                    if (listBatch == null) {
                        listBatch = new ArrayList<>();
                        map.put(batchId, listBatch);
                    }
                    listBatch.add(runnerData);
                }
                // Group order follows HashMap iteration, not entry order; within each group,
                // entries keep their stored order.
                listRunnerDatas.addAll(map.values());

                String llmModelId = dynamicObject.getString(LANGUAGE_MODEL);
                // Reads the template from the "_tag" field, where runTask saved the full text.
                String prompttemplate = dynamicObject.getString(PROMPT_TEMPLATE + "_tag");
                long skillId = (long)((DynamicObject) dynamicObject.get(PROCESS)).getPkValue();
                // Passes the existing bill's id where runTask passes a newly saved one, so no new
                // bill is created.
                RunnerTask.startTask(this, KMBatchTestFormPlugin.TASKCLOSED, String.valueOf(id), skillId, listRunnerDatas, llmModelId, prompttemplate);
            }
        }
    }

    /**
     * Checks, in order, that a task flow is chosen, a file is uploaded, the file yields rows, and
     * no question is too long. Only then does it save the bill, refresh the list and start the
     * run.
     */
    private void runTask() {
        DynamicObject skill = (DynamicObject) this.getModel().getValue(PROCESS);
        if (skill == null) {
            // 请选择流程
                this.getView().showTipNotification(ResManager.loadKDString("请选择任务流。",  "KMBatchTestFormPlugin_1", BOS_GPTAS_QA));
            return;
        }

        String url = getPageCache().get("dataurl");
        if (url == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择评测集。",  "KMBatchTestFormPlugin_2", BOS_GPTAS_QA));
            return;
        }

        // Stays an empty string when no model is chosen, and is saved and passed on that way.
        String llmModelId = "";
        Object objLanguageModel = this.getModel().getValue(LANGUAGE_MODEL);
        if (objLanguageModel != null) {
            llmModelId = objLanguageModel.toString();
        }

        Map<String, Object> urlMap = (Map<String, Object>) SerializationUtils.fromJsonString(url, Map.class);
        String fileUrl = (String) urlMap.get("url");
        String name = (String) urlMap.get("name");

        StringBuilder sbError = new StringBuilder();
        // Rows whose question exceeds 500 characters go into sbError and are left out. Any such
        // row stops the whole run: a file with ten good rows and one 600-character question saves
        // no bill and shows the length tip.
        final int questionMaxLength = 500;
        List<List<RunnerData>> listRunnerDatas = loadRunnerDataFromFile(fileUrl, name, questionMaxLength, sbError);

        // The empty check comes first. If every question is too long, the list is empty and the
        // "no suitable data" tip shows instead of the length tip.
        if (listRunnerDatas.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有合适的数据，请检查。", "KMBatchTestFormPlugin_3", BOS_GPTAS_QA));
            return;
        }
        if (!StringUtils.isEmpty(sbError.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString(String.format("问题的长度不能超过%d，请检查评测集。",questionMaxLength),  "KMBatchTestFormPlugin_4", BOS_GPTAS_QA));
            return;
        }

        int count = 0;
        for (List<RunnerData> listRunnerData : listRunnerDatas) {
            count += listRunnerData.size();
        }

        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(AIKM_EVALUATIONBILL);
        data.set("desc", this.getModel().getValue("desc"));
        data.set("process_id", skill.getLong("id"));
        data.set("billstatus", "A");
        // The bill number is built from a generated long id, so it does not depend on the file
        // contents.
        data.set("billno", "task_" + ID.genLongId());
        data.set("type", "A");
        data.set("count", count);
        data.set("starttime", new Date());
        data.set(RUN_STATUS, "A");//设置运行状态为等待中
        data.set(LANGUAGE_MODEL, llmModelId);
        String prompttemplate = this.getModel().getValue(PROMPT_TEMPLATE).toString();
        data.set(PROMPT_TEMPLATE + "_tag", prompttemplate);
        DynamicObjectCollection entryentity = data.getDynamicObjectCollection(AIKM_EVALUATIONBILL_ENTRYENTITY);

        // Numbers rows from 1 across all groups in list order and writes the same number back into
        // each RunnerData, so entry rows and runner data share seq. For example, groups
        // [[r1,r2],[r3]] get 1, 2 and 3.
        int i = 1;
        for (List<RunnerData> runnerDatas : listRunnerDatas) {
            for (RunnerData runnerData : runnerDatas) {
                DynamicObject entryRow = entryentity.addNew();
                entryRow.set("seq", i);
                runnerData.setSeq(i);
                // The entry field gets the batch id through leftSubstr with 50, while the
                // RunnerData handed to RunnerTask keeps its own value.
                entryRow.set("batchid", BatchRunnerUtil.leftSubstr(runnerData.getBatchId(), 50));
                entryRow.set("q", runnerData.getQ());

                // basea gets the answer through leftSubstr with 2000, and basea_tag gets the full
                // text.
                entryRow.set("basea", BatchRunnerUtil.leftSubstr(runnerData.getExpectA(), 2000));
                entryRow.set("basea_tag", runnerData.getExpectA());
                entryRow.set("follow", Boolean.TRUE);
                i++;
            }
        }
        Object[] ids = SaveServiceHelper.save(new DynamicObject[]{data});
        // The new bill's id is read from the first saved object and becomes the run id passed to
        // RunnerTask.
        Long id = ((DynamicObject) ids[0]).getLong("id");
        BillList billList = this.getControl("billlistap");
        // Refreshing before the run starts lets the new bill appear in the list in status "A".
        billList.refresh();
        RunnerTask.startTask(this, KMBatchTestFormPlugin.TASKCLOSED, String.valueOf(id), skill.getLong("id"), listRunnerDatas, llmModelId, prompttemplate);
    }

    /**
     * Picks the HSSF reader when the name ends in "xls" and the XSSF reader otherwise; "a.xlsx"
     * goes to XSSF. It uses the first sheet that is neither hidden nor very hidden, skips row 0 as
     * the header, and stores the result as JSON under "qalist" before returning it. An IOException
     * is rethrown unchecked.
     */
    private List<List<RunnerData>> loadRunnerDataFromFile(String url, String name, int questionMaxLength, StringBuilder sbError) {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (InputStream inputStream = tempFileCache.getInputStream(url)) {
            Workbook workbook;
            if (name.endsWith("xls")) {
                workbook = new HSSFWorkbook(inputStream);
            } else {
                workbook = new XSSFWorkbook(inputStream);
            }

            Sheet sheet = null;

            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                if (!workbook.isSheetHidden(i) && !workbook.isSheetVeryHidden(i)) {
                    sheet = workbook.getSheetAt(i);
                    break;
                }
            }

            if (sheet == null) {
                return Collections.emptyList();
            }

            List<List<RunnerData>> list = new ArrayList<>();
            Map<String, List<RunnerData>> map = new HashMap<>();

            DataFormatter dataFormatter = new DataFormatter();
            // Iteration covers only rows that exist in the sheet, so gaps between rows are not
            // visited.
            for (Row row : sheet) {
                if (row.getRowNum() == 0) {
                    continue;
                }

                RunnerData qa = new RunnerData();

                // getLastCellNum is one past the last cell index, so the layout is chosen by the
                // last used column. Cells in A and B give 2, cells in A to C give 3, and any other
                // width is dropped. A missing cell formats as an empty string.
                if (row.getLastCellNum() == 2) {
                    String q = dataFormatter.formatCellValue(row.getCell(0));
                    String a = dataFormatter.formatCellValue(row.getCell(1));
                    if (StringUtils.isBlank(q) || StringUtils.isBlank(a)) {
                        continue;
                    }
                    if(q.length() > questionMaxLength){
                        sbError.append(q);
                        continue;
                    }

                    qa.setQ(q);
                    qa.setExpectA(a);
                    // All two-column rows share one group at index 0, which comes before the
                    // batch groups added after the loop. For example, a file with two such rows
                    // and batches x and y gives [[r1,r2], x-group, y-group], with x and y in
                    // HashMap order.
                    if(list.size() == 0){
                        List<RunnerData> qas = new ArrayList<>();
                        list.add(qas);
                    }
                    list.get(0).add(qa);
                } else if (row.getLastCellNum() == 3) {
                    String batchId = dataFormatter.formatCellValue(row.getCell(0));
                    // Rows with an empty batch id all share the group keyed "".
                    if(StringUtils.isEmpty(batchId))
                    {
                        batchId = "";
                    }
                    String q = dataFormatter.formatCellValue(row.getCell(1));
                    String a = dataFormatter.formatCellValue(row.getCell(2));
                    // A blank question or answer skips the row without recording an error.
                    if (StringUtils.isBlank(q) || StringUtils.isBlank(a)) {
                        continue;
                    }
                    if(q.length() > questionMaxLength){
                        sbError.append(q);
                        continue;
                    }

                    qa.setBatchId(batchId);
                    qa.setQ(q);
                    qa.setExpectA(a);

                    List<RunnerData> listBatch = map.get(batchId);
                    if (listBatch == null) {
                        listBatch = new ArrayList<>();
                        map.put(batchId, listBatch);
                    }
                    listBatch.add(qa);
                }
            }
            workbook.close();

            // Batch groups are appended after any two-column group, in HashMap order.
            list.addAll(map.values());

            // With no usable rows, an empty list is returned and nothing is written to the page
            // cache.
            if (list.isEmpty()) {
                return Collections.emptyList();
            }
            this.getView().getPageCache().put("qalist", SerializationUtils.toJsonString(list));
            return list;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For a finished run, the list is refreshed on every close. A result is shown only when the
     * return data is a map holding taskinfo whose TaskInfo reports the task ended. For the prompt
     * editor, the returned JSON string's prompttemplate value is written into the model field.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (evt.getActionId().equals(KMBatchTestFormPlugin.TASKCLOSED)) {

            BillList billList = this.getControl("billlistap");
            billList.refresh();

            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> returnDataMap = ((Map<String, Object>) returnData);
                if (!returnDataMap.containsKey(KMBatchTestFormPlugin.TASKINFO)) {
                    return;
                }
                String taskInfoStr = (String) returnDataMap.get(KMBatchTestFormPlugin.TASKINFO);
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                if (!taskInfo.isTaskEnd()) {
                    return;
                }
                BatchRunnerUtil.showEvaluationResult(this.getView(), taskInfo);
            }
        } else if (evt.getActionId().equals(PROMPT_TEMPLATE)) {
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString((String) returnData, Map.class);
                String promptTemplate = map.get(PROMPT_TEMPLATE).toString();
                this.getModel().setValue(PROMPT_TEMPLATE, promptTemplate);
            }
        }
    }
}
