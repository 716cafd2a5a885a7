/*
 * Drives an evaluation-detail form whose entry grid lists evaluated questions with their answers,
 * scores, follow flags and bug notes. Hyperlink clicks on a row open a trace dialog, or a trace or
 * session log view in a new tab, reusing page ids kept in the page cache. Toggling the follow flag
 * recolors the row, recomputes the pass rate and saves the form silently. The download toolbar
 * item joins the grid rows with their log steps from gai_log into a spreadsheet and opens it. Bug
 * type and description returned by the trace dialog are written back to the current row.
 */
package kd.bos.gptas.qa.batchrun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ClientActions;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class KMEvaluationDetailFormPlugin extends AbstractFormPlugin {

    private static final String BOS_GPTAS_QA = "bos-gptas-qa";
    private static final String GAI_LOG_VIEW_FORM_ID = "gai_log_view";
    private static final String AIKM_EVALUATIONTRACE = "aikm_evaluationtrace";

    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryentity = this.getControl("entryentity");
        // One hyperlink listener serves the whole grid and branches on the clicked field name;
        // clicks on any field other than q, chattraceid or chatsessionid do nothing.
        entryentity.addHyperClickListener(evt -> {
            if (evt.getFieldName().equals("q")) {
                // The current row's entry id is passed to the trace dialog as entryid, and the
                // traceclose callback lets closedCallBack copy the dialog's bug type and
                // description back into that row.
                Object id = this.getModel().getValue("entryentity.id");
                // 显示详情
                FormShowParameter billShowParameter = new FormShowParameter();
                billShowParameter.setCustomParam("entryid", id);
                billShowParameter.setFormId(AIKM_EVALUATIONTRACE);
                billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                billShowParameter.setCloseCallBack(new CloseCallBack(this, "traceclose"));
                this.getView().showForm(billShowParameter);
            } else if (evt.getFieldName().equals("chattraceid")) { // 点击TraceId打开Trace详情
                Object traceId = this.getModel().getValue("chattraceid");
                if (StringUtils.isNotBlank(traceId)) {
                    String chatSessionId = this.getModel().getValue("chatsessionid").toString();
                    FormShowParameter billShowParameter = new FormShowParameter();
                    billShowParameter.setCustomParam("chatSessionId", chatSessionId);
                    // The trace id is sent as a long, so the field must hold numeric text or
                    // parsing throws.
                    billShowParameter.setCustomParam("id", Long.parseLong(traceId.toString()));
                    billShowParameter.setCustomParam("origin", "trace");
                    billShowParameter.setFormId(GAI_LOG_VIEW_FORM_ID);
                    billShowParameter.setStatus(OperationStatus.VIEW);
                    // 定义 PageId 标识
                    String pageIdTag = chatSessionId + traceId.toString() + "trace";
                    // A page id cached on an earlier click is reused, so clicking the same trace
                    // again maps to the same page instead of a fresh one.
                    String pageId = getPageCache().get(pageIdTag);
                    if (StringUtils.isNotEmpty(pageId)) {
                        billShowParameter.setPageId(pageId);
                    }
                    // Whatever page id the parameter now carries is stored, so the next click on
                    // this pair finds it.
                    this.getPageCache().put(pageIdTag, billShowParameter.getPageId());
                    // gai_log_view
                    billShowParameter.setCaption(String.format("Trace详情-%s", traceId));
                    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(billShowParameter);
                }
            } else if (evt.getFieldName().equals("chatsessionid")) { // 点击Session跳转会话全貌
                Object chatSessionId = this.getModel().getValue("chatsessionid");
                Object traceId = this.getModel().getValue("chattraceid");
                // The trace id is required here too because it is part of the cache key; if either
                // value is blank, an error notification is shown instead.
                if (StringUtils.isNotBlank(chatSessionId) && StringUtils.isNotBlank(traceId)) {
                    FormShowParameter billShowParameter = new FormShowParameter();
                    billShowParameter.setCustomParam("chatSessionId", chatSessionId);
                    billShowParameter.setCustomParam("origin", "session");
                    billShowParameter.setFormId(GAI_LOG_VIEW_FORM_ID);
                    billShowParameter.setStatus(OperationStatus.VIEW);
                    // 定义 PageId 标识
                    String pageIdTag = chatSessionId + traceId.toString() + "session";
                    String pageId = getPageCache().get(pageIdTag);
                    if (StringUtils.isNotEmpty(pageId)) {
                        billShowParameter.setPageId(pageId);
                    }
                    this.getPageCache().put(pageIdTag, billShowParameter.getPageId());
                    // gai_log_view
                    billShowParameter.setCaption(String.format("会话详情-%s", chatSessionId));
                    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(billShowParameter);
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("会话详情未找到", "KMEvaluationDetailFormPlugin_14", BOS_GPTAS_QA));
                }
            }
        });
        // Registering the toolbar is what routes btndownload clicks into itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> imageMap = new HashMap<>();
        imageMap.put("imageKey", "/kingdee/gai/images/pc/agent/avatar/common_agent.png");
        this.getView().updateControlMetadata("imageap", imageMap);
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
        // The flag is put on the model during loadData, before afterBindData asks the grid for
        // filtered data.
        this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("评测明细", "KMEvaluationDetailFormPlugin_9", BOS_GPTAS_QA)));
        EntryGrid entryGrid = this.getControl("entryentity");
        // The grid filter is a list of maps in which FieldName, Value and Compare each map to a
        // one-element list; here it is one condition on follow with value 1 and compare code 17,
        // passed as-is.
        List filters = new ArrayList();
        HashMap<String, ArrayList> map = new HashMap<>();
        ArrayList listTemp = new ArrayList();
        listTemp.add("follow");
        map.put("FieldName", listTemp);
        listTemp = new ArrayList();
        listTemp.add("1");
        map.put("Value", listTemp);
        listTemp = new ArrayList();
        listTemp.add("17");
        map.put("Compare", listTemp);
        filters.add(map);
        entryGrid.getGridDataByFilter(filters);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only a change to follow recolors the row and recomputes the rate, but the silent save
        // below runs after every property change.
        if ("follow".equals(name)) {
            // The changed row is taken to be the grid's current row.
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            Boolean follow = (Boolean) this.getModel().getValue("follow", rowIndex);
            if (follow) {
                setGridForeColor("OrangeRed", "entryentity", rowIndex);
            } else {
                // An empty color name clears the OrangeRed set when the row was followed.
                setGridForeColor("", "entryentity", rowIndex);
            }
            // 计算通过率并回写
            int badCaseSum = 0;
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject row : entryentity) {
                boolean isFollow = row.getBoolean("follow");
                if (isFollow) {
                    badCaseSum++;
                }
            }
            double v = (double) (entryentity.size() - badCaseSum) / entryentity.size();
            this.getModel().setValue("rate", v);
            this.getView().updateView("rate");
        }

        // 保存并且无提示信息
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isshowmessage", "false");
        this.getView().invokeOperation("save", operateOption);
    }

    /**
     * 设置行的字体颜色。
     *
     * @param foreColor 颜色名称，比如 red, DarkOrchid
     * @param key       分录标识
     * @param rowIndex  行号，可一次性指定多个行
     */
    private void setGridForeColor(String foreColor, String key, int... rowIndex) {
        // Builds a row-style client action for the given rows and sends it to the control named by
        // key through the view's client proxy; the varargs let one call style several rows.
        ClientActions
                .createRowStyleBuilder()
                .setRows(rowIndex)// 设置需要修改的行号
                .setForeColor(foreColor)// 设置字体颜色
                .buildStyle() // 构建样式
                .build()// 构建指令
                .invokeControlMethod((IClientViewProxy) this.getView().getService(IClientViewProxy.class), key);// 下发并执行
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("btndownload".equals(evt.getItemKey())) {
            // 导出评测明细
            Map<String, List<GAILog>> gaiLogData = getGAILogData();
            // 统计数量，取每组最大值
            int maxStep = 0;
            for (Map.Entry<String, List<GAILog>> kv : gaiLogData.entrySet()) {
                if (maxStep < kv.getValue().size()) {
                    maxStep = kv.getValue().size();
                }
            }
            // Insertion order matters: the header values and the per-row loop both walk this map,
            // so columns line up.
            Map<String, String> fixHeader = new LinkedHashMap<>(16);
            fixHeader.put("seq", ResManager.loadKDString("序号", "KMEvaluationDetailFormPlugin_0", BOS_GPTAS_QA));
            fixHeader.put("score", ResManager.loadKDString("评分", "KMEvaluationDetailFormPlugin_15", BOS_GPTAS_QA));
            fixHeader.put("duration", ResManager.loadKDString("用时", "KMEvaluationDetailFormPlugin_1", BOS_GPTAS_QA));
            fixHeader.put("q", ResManager.loadKDString("问题", "KMEvaluationDetailFormPlugin_2", BOS_GPTAS_QA));
            fixHeader.put("basea", ResManager.loadKDString("标准答案", "KMEvaluationDetailFormPlugin_3", BOS_GPTAS_QA));
            fixHeader.put("a", ResManager.loadKDString("智能体回答", "KMEvaluationDetailFormPlugin_4", BOS_GPTAS_QA));
            fixHeader.put("bugtype", ResManager.loadKDString("问题类型", "KMEvaluationDetailFormPlugin_5", BOS_GPTAS_QA));
            fixHeader.put("bugdesc", ResManager.loadKDString("问题描述", "KMEvaluationDetailFormPlugin_6", BOS_GPTAS_QA));
            // 多加两个sessionId和traceId
            Object[] headers = Arrays.copyOf(fixHeader.values().toArray(new String[0]), fixHeader.size() + (maxStep * 2) + 2);
            headers[fixHeader.size()] = "ChatSessionId";
            headers[fixHeader.size() + 1] = "ChatTraceId";
            EntryGrid entryentity = getView().getControl("entryentity");
            int[] selectRows = entryentity.getSelectRows();
            // Selected rows are exported in selection order; with no selection, every row from 0
            // to count - 1 is exported.
            int rowCount = (selectRows != null && selectRows.length > 0) ? selectRows.length : getModel().getEntryRowCount("entryentity");
            if (selectRows == null || selectRows.length == 0) {
                selectRows = IntStream.range(0, rowCount).toArray();
            }
            Object[][] data = new Object[rowCount][];
            boolean headerSet = false;
            for (int i = 0; i < data.length; i++) {
                Object[] rows = new Object[headers.length];
                data[i] = rows;
                int row = selectRows[i];
                int column = 0;
                for (Map.Entry<String, String> kv : fixHeader.entrySet()) {
                    if (kv.getKey().equals("seq")) {
                        // The sequence number comes from the grid index, not the export position:
                        // exporting only rows 2 and 5 writes 3 and 6.
                        rows[column] = row + 1;
                    } else {
                        rows[column] = getModel().getValue(kv.getKey(), row);
                        // The stored bug type value is replaced by the display name of the
                        // matching combo item; a value that matches no item is exported as stored.
                        if (kv.getKey().equals("bugtype")) {
                            ComboProp bugtypeProp = (ComboProp) getModel().getProperty("bugtype");
                            List<ValueMapItem> comboItems = bugtypeProp.getComboItems();
                            for (ValueMapItem comboItem : comboItems) {
                                if (comboItem.getValue().equals(rows[column])) {
                                    rows[column] = comboItem.getName();
                                    break;
                                }
                            }
                        }
                    }
                    column++;
                }
                String chatSessionId = (String) getModel().getValue("chatsessionid", row);
                String chatTraceId = (String) getModel().getValue("chattraceid", row);
                rows[fixHeader.size()] = chatSessionId;
                rows[fixHeader.size() + 1] = chatTraceId;
                // The lookup uses the trace id as text, matching the keys getGAILogData builds
                // from the query's traceid column.
                List<GAILog> gaiLogList = gaiLogData.get(chatTraceId);
                if (gaiLogList != null && !gaiLogList.isEmpty()) {
                    column = fixHeader.size() + 2;
                    for (GAILog gaiLog : gaiLogList) {
                        // Step headers come from the first row that has log steps. A later row
                        // with more steps labels the columns past them.
                        if (!headerSet || headers[column] == null) {
                            String nodeName = BatchRunnerUtil.getNodeName(gaiLog.getMeta());
                            // The identity check marks only the final step of this trace; when it
                            // has no node name, its columns get the model-scoring labels.
                            if (StringUtils.isEmpty(nodeName) && gaiLog == gaiLogList.get(gaiLogList.size() - 1)) {
                                // 最后一个无节点名的步骤视为大模型评分
                                headers[column] = ResManager.loadKDString("大模型评分-输入", "KMEvaluationDetailFormPlugin_12", BOS_GPTAS_QA);
                                headers[column + 1] = ResManager.loadKDString("大模型评分-输出", "KMEvaluationDetailFormPlugin_13", BOS_GPTAS_QA);
                            } else {
                                headers[column] = String.format(ResManager.loadKDString("%s-输入", "KMEvaluationDetailFormPlugin_7", BOS_GPTAS_QA), nodeName);
                                headers[column + 1] = String.format(ResManager.loadKDString("%s-输出", "KMEvaluationDetailFormPlugin_8", BOS_GPTAS_QA), nodeName);
                            }
                        }
                        // Each step fills an input and an output cell in adjacent columns, in the
                        // order the query returned the steps.
                        rows[column] = gaiLog.getStepInput();
                        rows[column + 1] = gaiLog.getStepOutput();
                        column += 2;
                    }
                    // After the first row that has steps, only null header slots are labelled, so
                    // longer later traces extend the headers without renaming earlier columns.
                    if (!headerSet) {
                        headerSet = true;
                    }
                }
            }
            // 写出文件
            byte[] datas = BatchRunnerUtil.writeFile(headers, data);
            CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
            TempFileCache tempFileCache = commonCacheFactory.getTempFileCache();
            String url = tempFileCache.saveAsFullUrl("batchrunner.xlsx", datas, 60);
            // 下载
            this.getView().openUrl(url);

        }
    }

    /**
     * 查询下载数据
     *
     * @return 下载数据
     */
    private Map<String, List<GAILog>> getGAILogData() {
        // Every entry row contributes its trace id as a long, so the array length equals the row
        // count and the query covers all rows.
        Object[] chatTraceId = new Object[getModel().getEntryRowCount("entryentity")];
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection("entryentity");
        int i = 0;
        for (DynamicObject row : entryRows) {
            chatTraceId[i++] = row.getLong("chattraceid");
        }
        // Steps of these three types are excluded from the query and never appear as export
        // columns.
        Set<String> setStepType = new HashSet<>();
        setStepType.add("vector-retriever");
        setStepType.add("trust-layer");
        setStepType.add("prompt");
        // The query filters gai_log by the row trace ids and excluded step types, and orders by
        // step entry id, so each trace's steps keep that order. try-with-resources closes the
        // DataSet even if reading fails.
        try (DataSet rows = QueryServiceHelper.queryDataSet("KMEvaluationDetailFormPlugin", "gai_log", "chatsessionid,traceid, entryentity.metadata_tag ,entryentity.steptype,entryentity.stepinput_tag,entryentity.stepoutput_tag",
                new QFilter[]{new QFilter("traceid", "in", chatTraceId), new QFilter("entryentity.steptype", "not in", setStepType)}, "entryentity.id")) {
            Map<String, List<GAILog>> gaiLogMap = new HashMap<>(16);
            for (Row row : rows) {
                GAILog gaiLog = new GAILog();
                gaiLog.setChatSessionId(row.getString("chatsessionid"));
                gaiLog.setMeta(row.getString("entryentity.metadata_tag"));
                gaiLog.setSteptype(row.getString("entryentity.steptype"));
                gaiLog.setStepInput(row.getString("entryentity.stepinput_tag"));
                gaiLog.setStepOutput(row.getString("entryentity.stepoutput_tag"));
                gaiLog.setTraceId(row.getString("traceid"));
                // Rows are grouped into one list per trace id, and appending keeps the query order
                // within each list.
                List<GAILog> gaiLogList = gaiLogMap.computeIfAbsent(gaiLog.getTraceId(), k -> new ArrayList<>(16));
                gaiLogList.add(gaiLog);
            }
            return gaiLogMap;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // traceclose comes from the q hyperlink; the dialog returns a JSON map, and its bugtype
        // and bugdesc entries are written to the current row.
        if (evt.getActionId().equals("traceclose")) {
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                Map<String, String> map = SerializationUtils.fromJsonString((String) returnData, Map.class);
                String bugtype = map.get("bugtype");
                String bugdesc = map.get("bugdesc");
                int currentRow = getModel().getEntryCurrentRowIndex("entryentity");
                getModel().setValue("bugtype", bugtype, currentRow);
                getModel().setValue("bugdesc", bugdesc, currentRow);
            }
        }
    }

    /**
     * Holds one step read from gai_log. getGAILogData fills every field except id.
     */
    static class GAILog {

        private String chatSessionId;
        private String traceId;
        private Long id;
        private String meta;
        private String steptype;
        private String stepInput;
        private String stepOutput;


        public String getStepOutput() {
            return stepOutput;
        }

        public void setStepOutput(String stepOutput) {
            this.stepOutput = stepOutput;
        }

        public String getStepInput() {
            return stepInput;
        }

        public void setStepInput(String stepInput) {
            this.stepInput = stepInput;
        }

        public String getSteptype() {
            return steptype;
        }

        public void setSteptype(String steptype) {
            this.steptype = steptype;
        }

        public String getMeta() {
            return meta;
        }

        public void setMeta(String meta) {
            this.meta = meta;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getChatSessionId() {
            return chatSessionId;
        }

        public void setChatSessionId(String chatSessionId) {
            this.chatSessionId = chatSessionId;
        }

        public String getTraceId() {
            return traceId;
        }

        public void setTraceId(String traceId) {
            this.traceId = traceId;
        }
    }
}
