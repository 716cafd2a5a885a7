/*
 * Runs a batch of question/answer tests against a chosen knowledge model and shows the results
 * with the chunks used for each answer. An uploaded spreadsheet is parsed into question and
 * reference-answer pairs and cached in the page cache. Clicking btnok then runs one question per
 * request: runQA asks QAService, records the answer, has a prompt service grade it and lists the
 * retrieved chunks. It then stores the next index in "currentRow" and schedules a client callback
 * that calls runQA again. An upload must come first, because doQA needs "xlsinfo". A hyperlink on
 * a chunk row opens the source bill.
 */
package kd.bos.gptas.qa.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.qa.model.QAAnswer;
import kd.bos.gptas.qa.model.QAChatHistory;
import kd.bos.gptas.qa.model.QAChunk;
import kd.bos.gptas.qa.model.QAPrompt;
import kd.bos.gptas.qa.service.QAService;
import kd.bos.gptas.servicehelper.AIServiceProxy;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class QABatchTestFormPlugin extends AbstractFormPlugin implements UploadListener, HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

        BasedataEdit kmformid = this.getControl("kmformid");
        // Limits the kmformid picker to KMModel entries and hides those whose app number is "tpl".
        kmformid.addBeforeF7SelectListener(evt -> {
            evt.getFormShowParameter().setCustomParam("modeltype", "KMModel");
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("bizappid.number", "!=", "tpl"));
            evt.setCustomQFilters(qFilters);
        });

        addClickListeners("btnok", "btnexport");

        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);

        EntryGrid entryGrid = this.getControl("subentryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();

        switch (btn.getKey()){
            case "btnok":
                doQA();
                break;
        }
    }

    /**
     * Checks that a file was uploaded and a model chosen, clears earlier results and disables
     * btnok until the last question finishes, then starts at index 0.
     */
    private void doQA(){

        String s = this.getPageCache().get("xlsinfo");
        if (s == null){
            getView().showTipNotification("can't get xls info.");
            return;
        }
        DynamicObject kmformid = (DynamicObject) this.getModel().getValue("kmformid");
        if (kmformid == null){
            this.getView().showTipNotification(" km  can't empty.");
            return;
        }
        this.getView().getModel().deleteEntryData("entryentity");
        this.getView().setEnable(false, "btnok");
        runQA(0);
    }

    /**
     * Handles exactly one question per call; readQAList returns the cached "qalist" after the
     * first parse, so the file is not read again on each call.
     */
    private void runQA(int row){
        String s = this.getPageCache().get("xlsinfo");
        Map<String,String> map = SerializationUtils.fromJsonString(s,Map.class);

        List<QA> qaList = readQAList(map.get("url"), map.get("name"));
        if (qaList.size()<=row){
            this.getView().setEnable(true, "btnok");
            return;
        }
        QA qa = qaList.get(row);
        // The percentage counts the row being run, e.g. with 4 questions row 0 shows (0+1)*100/4 =
        // 25 and row 3 shows 100.
        getView().showProgressLoading(new LocaleString("test running.... total task:" + qaList.size() + " ,current task :" + row) ,
                (row+1)*100/qaList.size());

        QAService qaService = new QAService();
        int top = (int) this.getModel().getValue("top");
        qaService.setTopK(top);
        // A new session id is made for every question and the same id builds the QAChatHistory
        // below, so each row's prompt and chunks come from its own call.
        String sessionId = ID.genStringId();
        DynamicObject kmformid = (DynamicObject) this.getModel().getValue("kmformid");

        try {
            // The answer arrives as an iterator of parts, which are joined into one string.
            Iterator<QAAnswer> result = qaService.qa(sessionId, qa.q, Collections.singletonList(kmformid.getString("id")));
            StringBuilder answer = new StringBuilder();
            while (result.hasNext()) {
                QAAnswer qaAnswer = result.next();
                answer.append(qaAnswer.getAnswer());
            }
            QAChatHistory qaChatHistory = new QAChatHistory(sessionId);
            logResult(qa, answer.toString(), qaChatHistory);
        } catch (Exception ex) {
            // A failed call is still recorded as a row, and the null history makes logResult skip
            // scoring and chunk rows.
            logResult(qa, "test failed." + ex.getMessage(), null);
        }

        row++;

        // The next index must be kept in the page cache because the callback arrives as a separate
        // request and reads it back from there.
        this.getPageCache().put("currentRow", String.valueOf(row));
        getView().hideLoading();
        getModel().setValue("progress", "test running.... total task:" + qaList.size() + " ,finished task :" + row);
        if (row < qaList.size()) {
            getModel().setValue("progress", "test running.... total task:" + qaList.size() + " ,finished task :" + row);
            // Short client callback that comes back through clientCallBack into runQA, so each
            // question runs in its own request.
            this.getView().addClientCallBack("runqa", 100);
        }else {
            this.getView().showSuccessNotification("qaTest finished.");
            getModel().setValue("progress", "test finished task:" + qaList.size() );
            this.getView().setEnable(true, "btnok");
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);

        // Does not check the callback key; every callback resumes at the stored row.
        int n = Integer.parseInt(this.getPageCache().get("currentRow"));
        runQA(n);
    }

    /**
     * Adds one entryentity row with the question, the answer and the reference answer. When a
     * history is given, it also scores the answer, stores the first chat message's prompt and
     * fills subentryentity with the chunks.
     */
    private void logResult(QA qa, String answer, QAChatHistory qaChatHistory) {
        int row = this.getModel().createNewEntryRow("entryentity");
        this.getModel().setValue("q", qa.q, row);
        this.getModel().setValue("a",answer, row);
        this.getModel().setValue("base_a",qa.a, row);

        if (qaChatHistory == null) {
            return;
        }
        String score = getScore(qa.q, answer, qa.a);
        Double d = getScoreFromString(score);
        this.getModel().setValue("score", d, row);
        this.getModel().setValue("reason", score, row);
        this.getModel().setValue("prompt", qaChatHistory.getChatMessageList().get(0).getPrompt(), row);
        // Makes the new row current so the subentryentity rows created below belong to it.
        this.getModel().setEntryCurrentRowIndex("entryentity", row);

        if (!qaChatHistory.getQaChunkList().isEmpty()) {

            // Rows are created in bulk first and then filled by index. A chunk whose knowledge
            // record is not found in the cache leaves its row blank.
            this.getModel().batchCreateNewEntryRow("subentryentity", qaChatHistory.getQaChunkList().size());

            List<QAChunk> chunkList = qaChatHistory.getQaChunkList();
            for (int subRow = 0; subRow < chunkList.size(); subRow++) {
                QAChunk qaChunk = chunkList.get(subRow);
                Object knowledgeId = qaChunk.getKnowledgeId();
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(qaChunk.getFormId());
                Map<Object, DynamicObject> map = BusinessDataReader.loadFromCache(new Object[]{knowledgeId}, dataEntityType);
                if (map.containsKey(knowledgeId)) {

                    this.getModel().setValue("chunk", qaChunk.getContent(), subRow);
                    this.getModel().setValue("filename", map.get(knowledgeId).getString("name"), subRow);

                    DynamicObject data = map.get(knowledgeId);

                    DynamicObjectCollection entryRows = data.getDynamicObjectCollection("segmententity");
                    for (DynamicObject entryRow : entryRows) {
                        // The chunk id is matched against the record's segment rows to get its
                        // sequence. formid and knowledgeid are set only on a match, and
                        // hyperLinkClick relies on them.
                        if (entryRow.get("id").equals(qaChunk.getId())) {
                            this.getModel().setValue("chunkseq", entryRow.get("seq"), subRow);
                            this.getModel().setValue("formid", qaChunk.getFormId(), subRow);
                            this.getModel().setValue("knowledgeid", knowledgeId, subRow);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the {{q}}, {{a}} and {{base_a}} placeholders of the AnswerScore template and sends the
     * prompt to the "gptas-default" service. Its whole reply is stored as the reason.
     */
    private String getScore(String q, String a, String base_a) {

        String promptTemplate = QAPrompt.getPromptTemplateFromFile("prompt/AnswerScore.md");
        String prompt = promptTemplate.replace("{{q}}", q).replace("{{a}}", a)
                .replace("{{base_a}}", base_a);
        return AIServiceProxy.invokePromptService("gptas-default", prompt);
    }

    private Double getScoreFromString(String input) {
        // Takes the first "score:<number>" in the reply, e.g. "score:85.5" gives 85.5 and
        // "score:120" is capped at 100. A space after the colon or no match gives 0.0.
        Pattern pattern = Pattern.compile("score:(\\d+(\\.\\d+)?)");
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            double d = Double.parseDouble(matcher.group(1));
            if (d>100) {
                d = 100;
            }
            return d;
        } else {
            return 0.0;
        }
    }

    @Override
    public void upload(UploadEvent evt) {

        // Only the first uploaded file is used; its entry is a map carrying "url" and "name".
        Object[] urls = evt.getUrls();
        if (urls ==null || urls.length == 0)
            return;

        @SuppressWarnings("unchecked")
        Map<String, String> map = (Map<String, String>) urls[0];
        this.getPageCache().put("xlsinfo", SerializationUtils.toJsonString(map));
        // Drops the list parsed from an earlier file so readQAList parses the new one instead of
        // returning the cached list.
        getPageCache().remove("qalist");
        List<QA> qas = readQAList(map.get("url"), map.get("name"));

        getModel().setValue("progress", "total tasks:" + qas.size() + ", click run task.");
    }

    private List<QA> readQAList(String url, String name) {
        // A cached list is returned as is, without touching the file or the arguments.
        String s = this.getPageCache().get("qalist");
        if (s != null) {
            return SerializationUtils.fromJsonStringToList(s, QA.class);
        }

        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try(InputStream inputStream = tempFileCache.getInputStream(url)) {
            Workbook workbook;
            // Names ending in "xls" are read as the old binary format, all others as xlsx.
            if (name.endsWith("xls")) {
                workbook = new HSSFWorkbook(inputStream);
            } else {
                workbook = new XSSFWorkbook(inputStream);
            }
            Sheet sheet = workbook.getSheetAt(0);

            List<QA> qaRows = new ArrayList<>(16);
            DataFormatter dataFormatter = new DataFormatter();
            // Column 0 is the question and column 1 the reference answer of each row of the first
            // sheet. DataFormatter gives the text as displayed, so numbers and dates come through
            // as strings.
            for (Row row : sheet) {
            	QA qa = new QA();
            	qa.setQ(dataFormatter.formatCellValue(row.getCell(0)));
            	qa.setA(dataFormatter.formatCellValue(row.getCell(1)));
            	qaRows.add(qa); 
            }
            workbook.close();
            // An empty sheet is not cached, so the file is parsed again on the next call.
            if (qaRows.isEmpty()) {
                getView().showTipNotification("no data.");
                return Collections.emptyList();
            }
            // The first row is taken as a header and dropped before caching.
            qaRows.remove(0); //去表头
            this.getView().getPageCache().put("qalist", SerializationUtils.toJsonString(qaRows));
            return qaRows;
        } catch (IOException e) {
            // I/O errors surface as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		int subRow = hyperLinkClickEvent.getRowIndex();
		String formId = (String)getModel().getValue("formid", subRow);
		Object knowledgeId = getModel().getValue("knowledgeid", subRow);
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.getOpenStyle().setShowType(ShowType.NonModal);
		billShowParameter.setFormId(formId);
		billShowParameter.setPkId(knowledgeId);
		this.getView().showForm(billShowParameter);
	}

    /**
     * Plain question/answer pair with accessors so it can be turned into JSON for the page cache
     * and back.
     */
    static class QA {

        private String q, a;

		public String getA() {
			return a;
		}

		public void setA(String a) {
			this.a = a;
		}

		public String getQ() {
			return q;
		}

		public void setQ(String q) {
			this.q = q;
		}
        
    }

}
