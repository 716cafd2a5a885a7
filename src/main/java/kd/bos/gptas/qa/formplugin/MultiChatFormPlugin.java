/*
 * A form plugin for a question-answering page over knowledge repositories, where the user chooses
 * repositories, searches for text chunks similar to a question, asks for an answer and reviews the
 * chat history. A search fills the "entrychunk" grid through the default chunk provider. An answer
 * configures the shared QAService with this plugin as its chunk provider, so chunk lookups made
 * through that provider read the grid's selected rows, and chunks reported back refill the grid.
 * Answer text is either pushed to the client piece by piece or set once at the end. Matching grid
 * rows are then highlighted and the history grids are reloaded. The questionChanged flag is set
 * when the question is edited and cleared only by a completed search, which decides whether
 * answering searches again first.
 */
package kd.bos.gptas.qa.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.qa.model.QAAnswer;
import kd.bos.gptas.qa.model.QAChatHistory;
import kd.bos.gptas.qa.model.QAChatMessage;
import kd.bos.gptas.qa.model.QAChunk;
import kd.bos.gptas.qa.model.QARefFile;
import kd.bos.gptas.qa.service.ChunkProvider;
import kd.bos.gptas.qa.service.QAService;
import kd.bos.gptas.qa.service.QAServiceLog;
import kd.bos.gptas.servicehelper.AIServiceProxy;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Acts both as the page's event handler and as the chunk source handed to QAService, so the grid
 * contents are what an answer gets to work with.
 */
public class MultiChatFormPlugin extends AbstractFormPlugin implements ChunkProvider, HyperLinkClickListener {

    // the rag question answer service
    private QAService qaService = new QAService();
    // identify whether doSearch should be invoked, when user modify question
    private boolean questionChanged = false;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit repo = this.getControl("repos");
        // The repository selection dialog receives the model type as a custom parameter and a
        // filter on the repository's application number.
        repo.addBeforeF7SelectListener(f7evt -> {
            f7evt.getFormShowParameter().setCustomParam("modeltype", "KMModel");

            // exclude the kmform which appid = tpl
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("bizappid.number", "!=", "tpl"));
            f7evt.setCustomQFilters(qFilters);
        });

        // These keys must match the cases in click; a button registered here without a case there
        // does nothing.
        addClickListeners(new String[]{"btnanswer", "btnok", "btnefresh", "btnnewchat"});

        // add hyperlistener
        EntryGrid entrychunk = getControl("entrychunk");
        EntryGrid entryrefchunk = getControl("entryrefchunk");
        // Hyperlink clicks from both the search grid and the history reference grid go to
        // hyperLinkClick, which tells them apart by field name.
        entrychunk.addHyperClickListener(this);
        entryrefchunk.addHyperClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only an edit to the question marks the grid as stale; changes to repositories, top or
        // rerank options do not force a new search before answering.
        if (e.getProperty().getName().equals("question")) {
            // question changed
            this.questionChanged = true;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // generate chat session id
        newChatSessionID();

        // Null means the service call failed, not that there are no rerank models; an empty list
        // still enables the controls, but with no items.
        List<Map<String, Object>> rerankList = getRerankListFromAI();
        if (rerankList == null) {
            // rerank list unavailable
            this.getView().setEnable(Boolean.FALSE, new String[]{"enablererank", "reranklist"});
        } else {
            // set rerank list
            ComboEdit reranklist = this.getControl("reranklist");
            List<ComboItem> comboItems = new ArrayList<>(rerankList.size());
            for (Map<String, Object> re : rerankList) {
                ComboItem comboItem = new ComboItem();
                // The number serves as both value and id, so the value stored in "reranklist" is
                // the rerank number later passed to QAService.
                comboItem.setValue((String) re.get("number"));
                comboItem.setId((String) re.get("number"));
                comboItem.setCaption(new LocaleString((String)re.get("name")));
                comboItems.add(comboItem);
            }

            reranklist.setComboItems(comboItems);
            this.getView().setEnable(Boolean.TRUE, new String[]{"enablererank", "reranklist"});
        }
    }

    private List<Map<String, Object>> getRerankListFromAI() {
        // Any exception from the service proxy is swallowed and reported as null, which disables
        // the rerank controls.
        try {
            return (List<Map<String, Object>>)
                    AIServiceProxy.invokeAICCServiceMethod("AiccService", "getRerankList", new Object[0]);
        } catch (Exception e) {
            return null;
        }
    }
    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        // The cast assumes only buttons are registered as click sources, and keys with no case are
        // ignored.
        switch (btn.getKey()) {
            case "btnanswer":
                doAnswer();
                break;
            case "btnok":
                doSearch();
                break;
            case "btnefresh":
                doShowHistory();
                break;
            case "btnnewchat":
                newChatSessionID();
                break;
        }
    }

    /**
     * generate unique chat session id and clear the question
     */
    private void newChatSessionID() {
        // A fresh id starts a new, empty history, because doShowHistory loads messages by this id.
        String sessionId = ID.genStringId();
        getModel().setValue("sessionid", sessionId);
        getModel().setValue("question", "");
    }

    /**
     * do answer
     */
    private void doAnswer() {
        // getValue has already shown the tip when it returns null, so each guard only needs to
        // stop.
        String chatSessionId = this.getValue("sessionid", "chatSessionId can't be empty.");
        if (chatSessionId == null) {
            return;
        }

        String question = this.getValue("question", "question can't be empty.");
        if (question == null) {
            return;
        }

        boolean enableRerank = (Boolean) this.getModel().getValue("enablererank");
        if (enableRerank) {
            // This only checks that a rerank model is chosen; the value is read again when
            // QAService is configured.
            String reranknumber = this.getValue("reranklist", "rerank can't be empty.");
            if (reranknumber == null) {
                return;
            }
        }

        // show debug log.
        qaService.setDebugLog(new QAServiceLog() {
            @Override
            public void info(String msg) {
                // Each debug message is appended on its own line, so the field grows over the
                // course of one answer.
                String n = (String) getModel().getValue("log");
                getModel().setValue("log", n + msg + "\n");
            }
        });
        // From here on, chunk lookups through QAService's provider read the rows of this form's
        // grid.
        qaService.setChunkProvider(this);

        // get formIds
        List<String> formIds = getFormIds();
        // Null means a repository has no embedding model or the repositories use different ones;
        // the tip is already shown.
        if (formIds == null) {
            // get formids error
            return;
        }

        // The casts assume these fields always hold values, since unboxing a null would throw.
        qaService.setTopK((Integer) this.getModel().getValue("top"));
        qaService.setEnableRerank((Boolean) this.getModel().getValue("enablererank"));
        qaService.setRerankNumber((String) this.getModel().getValue("reranklist"));
        qaService.setEnableReSeq((Boolean) this.getModel().getValue("enablechunkseqrank"));

        // search chunk
        if (questionChanged) {
            doSearch();
        }

        // The log is cleared after any search and just before the qa call, so it only shows
        // messages from this answer.
        this.getModel().setValue("log", "");
        Iterator<QAAnswer> answers = qaService.qa(chatSessionId, question, formIds);

        boolean isStream = (Boolean) this.getView().getModel().getValue("enablestream");
        StringBuilder answerText = new StringBuilder();
        QAAnswer answer = null;
        // Each piece is appended, and in stream mode the whole text so far is pushed each time:
        // pieces "Hel" and "lo" push "Hel", then "Hello". answer keeps the last piece, whose
        // reference file list drives the highlighting.
        while (answers.hasNext()) {
            answer = answers.next();
            answerText.append(answer.getAnswer());
            if (isStream) {
                // stream mode
                pushAnswer(answerText.toString());
            }
        }
        if (!isStream) {
            // not stream mode
            Markdown markdownap = this.getView().getControl("markdownap");
            markdownap.setText(answerText.toString());
        }
        // get answer chunk list

        if (answer != null) {

            // reset knowledge chunk grid row color, #{lightgreen} match, #{""} don't match
            // clear All of new data row from model.
            this.getModel().clearNoDataRow();
            // Rows come from the data entity, so the index i used below lines up with the grid row
            // index.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entrychunk");
            EntryGrid entryGrid = getControl("entrychunk");
            List<QARefFile> refFileList = answer.getRefFileList();
            // With no referenced files, every row gets an empty colour, which clears highlighting
            // left by an earlier answer.
            if (refFileList.isEmpty()) {
                if (rows != null) {
                    // build no highlight row color
                    int[] index = new int[rows.size()];
                    for (int i = 0; i < rows.size(); i++) {
                        index[i] = i;
                    }
                    entryGrid.setRowBackcolor("", index);
                }
            } else {
                if (rows != null) {

                    // Maps each referenced file id to its entity id; if a file id repeats, the
                    // last entry wins.
                    Map<String, String> idMap = new HashMap<String, String>(5);
                    for (QARefFile refFile : refFileList) {
                        idMap.put(refFile.getId(), refFile.getEntityId());
                    }

                    int i = 0;
                    for (DynamicObject row : rows) {
                        String knowledgeId = row.getString("fileid");

                        String entityId = row.getString("kmform");

                        // A row turns green only when both its file id and its form match a
                        // referenced file, so the same file id under another form stays plain.
                        boolean found = entityId.equals(idMap.get(knowledgeId));
                        entryGrid.setRowBackcolor(found ? "lightgreen" : "", new int[]{i++});
                    }
                }
            }
        }
        this.doShowHistory();
    }

    private void pushAnswer(String msg) {
        // The view is fetched again from the session by page id, and the change is then sent out
        // through the root page's push channel so the client updates while the answer is still
        // running.
        String pageId = getView().getPageId();

        SessionManager sessionManager = new SessionManager();
        IFormView formView = sessionManager.getView(pageId);
        //send answer to web client
        Markdown markdownap = formView.getControl("markdownap");
        markdownap.setText(msg);

        IFormView rootView = sessionManager.getView(getView().getFormShowParameter().getRootPageId());
        sendFormActionByWS(rootView, formView);
    }

    private static void sendFormActionByWS(IFormView rootView, IFormView formView) {
        // The form view's pending actions are handed to the root view, whose action result is then
        // serialized to JSON and pushed to the root page.
        rootView.sendFormAction(formView);
        PushMessage message = new PushMessage(PushMessageRange.RootPage, rootView.getPageId(), JSON.toJSONString(rootView.getActionResult()));
        PushServiceHelper.push(message);
    }

    /**
     * get control value, showing msg when it is blank
     */
    @Nullable
    private String getValue(String key, String msg) {
        // Blank covers null, empty and whitespace-only text, so all three show the tip and return
        // null.
        String value = (String) this.getModel().getValue(key);
        if (StringUtils.isBlank(value)) {
            this.getView().showTipNotification(msg);
            return null;
        }
        return value;
    }

    /**
     * get KMFormIds
     */
    private List<String> getFormIds() {
        DynamicObjectCollection repos = (DynamicObjectCollection) this.getModel().getValue("repos");

        List<String> formIds = new ArrayList<>(16);
        // check that all repos share one embedding model.
        EmbeddingModel firstModel = null;

        // With no repositories selected, the loop does not run and an empty list is returned
        // rather than null.
        for (DynamicObject repo : repos) {
            // The selected item's id is used as the form number in the embedding model lookup
            // below.
            String formId = repo.getString("fbasedataid_id");
            formIds.add(formId);

            EmbeddingModel embeddingModel = this.getEmbeddingModel(formId);
            if (embeddingModel == null) {
                this.getView().showTipNotification(formId + "'s embedding model not found.");
                return null;
            }

            // The first repository sets the model that every later one must match; an enum
            // constant can be compared with !=.
            if (firstModel == null) {
                firstModel = embeddingModel;
                continue;
            }

            if (firstModel != embeddingModel) {

                this.getView().showTipNotification("can't select multi embedding model.");
                return null;
            }

        }

        return formIds;
    }

    /**
     * get embedding model from corpus lib
     */
    private EmbeddingModel getEmbeddingModel(String entityNumber) {
        QFilter qFilter = new QFilter("kmformid.number", "=", entityNumber);
        QFilter[] qFilterList = new QFilter[]{qFilter};
        // Only the first matching configuration row is used if several match.
        Map<Object, DynamicObject> corpusLibs = BusinessDataReader.loadFromCache("bos_knl_kmconfig", qFilterList);
        if (corpusLibs.isEmpty()) {
            return null;
        }
        DynamicObject row = corpusLibs.values().iterator().next();
        // The stored index method must be the exact name of an EmbeddingModel constant, or valueOf
        // throws IllegalArgumentException.
        return Enum.valueOf(EmbeddingModel.class, row.getString("indexmethod"));
    }

    /**
     * show chat history
     */
    private void doShowHistory() {
        String chatSessionId = this.getValue("sessionid", "chatSessionId can't be empty。");
        if (chatSessionId == null) {
            return;
        }

        // The history is loaded by session id, so a new session id shows empty grids.
        QAChatHistory qaChatHistory = new QAChatHistory(chatSessionId);
        List<QAChatMessage> chatMessageList = qaChatHistory.getChatMessageList();
        // 1. fill chat history
        this.getModel().deleteEntryData("entryhis");
        if (!chatMessageList.isEmpty()) {
            // Rows are created from index 0 after the delete, so the list index i is also the row
            // index.
            this.getModel().batchCreateNewEntryRow("entryhis", chatMessageList.size());

            for (int i = 0; i < chatMessageList.size(); i++) {
                QAChatMessage qaChatMessage = chatMessageList.get(i);
                this.setTagValue("question_n", qaChatMessage.getQuestion(), i);
                this.setTagValue("answer_n", qaChatMessage.getAnswer(), i);
                this.setTagValue("prompt_n", qaChatMessage.getPrompt(), i);
            }
        }

        // 2. fill reference chunk list
        List<QAChunk> qaChunkList = qaChatHistory.getQaChunkList();
        this.getModel().deleteEntryData("entryrefchunk");
        if (!qaChunkList.isEmpty()) {
            this.getModel().batchCreateNewEntryRow("entryrefchunk", qaChunkList.size());
            for (int i = 0; i < qaChunkList.size(); i++) {
                QAChunk qaChunk = qaChunkList.get(i);
                this.getModel().setValue("chunkid_ref", qaChunk.getId(), i);
                this.getModel().setValue("chunk_ref", qaChunk.getContent(), i);
                // The form id is stored twice: as a base data reference for the hyperlink cell,
                // and as plain text that hyperLinkClick reads to open the list.
                this.getModel().setItemValueByID("kmformid_ref", qaChunk.getFormId(), i);
                this.getModel().setValue("kmform_ref", qaChunk.getFormId(), i);
            }
        }
    }

    /**
     * search chunk similar with question
     */
    private void doSearch() {
        String question = this.getValue("question", "question can't be empty。");
        if (question == null) {
            return;
        }

        List<String> formIds = getFormIds();
        if (formIds == null) {
            return;
        }

        boolean isChunkSeqRank = (boolean) this.getModel().getValue("enablechunkseqrank");
        boolean isRerank = (boolean) this.getModel().getValue("enablererank");
        boolean enableCommonSearch = (boolean) this.getModel().getValue("enablecommonsearch");
        int top = (int) this.getModel().getValue("top");
        // Stays empty when rerank is off, and is only filled from the combo when it is on.
        String rerankNumber = "";
        if (isRerank) {
            rerankNumber = this.getValue("reranklist", "reranknumber must be selected。");
            if (rerankNumber == null) {
                return;
            }
        }

        // The default provider is used here, not this plugin, so a search retrieves fresh chunks
        // instead of reading back the grid.
        List<QAChunk> chunkList = ChunkProvider.createDefault().getChunkList(
                formIds, question, top,
                isChunkSeqRank, isRerank, rerankNumber, enableCommonSearch);

        fillChunkGrid(chunkList);
        // The grid now matches the question, so the next answer keeps it and its selection.
        this.questionChanged = false;
    }

    /**
     * set value to key and key_tag
     */
    private void setTagValue(String key, String value, int row) {
        // Writes the same text to the field and its "_tag" companion, so "chunk" also fills
        // "chunk_tag".
        this.getModel().setValue(key, value, row);
        this.getModel().setValue(key + "_tag", value, row);

    }

    /**
     * fill chunk grid
     */
    private void fillChunkGrid(List<QAChunk> chunkList) {

        // The grid is cleared even when the result is empty, so a search with no hits leaves no
        // stale rows.
        this.getModel().deleteEntryData("entrychunk");
        if (chunkList.isEmpty()) {
            return;
        }
        this.getModel().batchCreateNewEntryRow("entrychunk", chunkList.size());

        for (int i = 0; i < chunkList.size(); i++) {
            QAChunk qaChunk = chunkList.get(i);

            this.getModel().setItemValueByID("kmformid", qaChunk.getFormId(), i);

            this.getModel().setValue("score", Float.valueOf(qaChunk.getScores()), i);
            this.setTagValue("chunk", qaChunk.getContent(), i);
            this.getModel().setValue("chunkid1", qaChunk.getId(), i);

            // get chunk seq from corpuslib
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(qaChunk.getFormId());
            // The knowledge record is loaded by id using the metadata of the chunk's own form, to
            // read the file name and segment list.
            Map<Object, DynamicObject> map = BusinessDataReader.loadFromCache(new Object[]{Long.valueOf(qaChunk.getKnowledgeId())}, dataEntityType);
            if (map.containsKey(qaChunk.getKnowledgeId())) {
                this.getModel().setValue("filename", map.get(Long.valueOf(qaChunk.getKnowledgeId())).getString("name"), i);
                // find the chunk seq.
                DynamicObject data = map.get(qaChunk.getKnowledgeId());
                DynamicObjectCollection entryRows = data.getDynamicObjectCollection("segmententity");
                // The segment whose id equals the chunk id supplies the sequence; kmform and
                // fileid are set only on that match, so a row without one cannot be highlighted or
                // opened by file name.
                for (DynamicObject entryRow : entryRows) {
                    if (entryRow.get("id").equals(qaChunk.getId())) {
                        this.getModel().setValue("chunkseq", entryRow.get("seq"), i);
                        this.getModel().setValue("kmform", qaChunk.getFormId(), i);
                        this.getModel().setValue("fileid", Long.valueOf(qaChunk.getKnowledgeId()), i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * implement chunk selected, in chunk grid, you can use multi select
     */
    @Override
    public List<QAChunk> getChunkList(List<String> formIds, String question, int topK, boolean enableChunkSeqRank,
                                      boolean enableRerank, String rerankNumber, boolean enableCommonSearch) {
        // The parameters are not read; the result comes only from the grid's current rows and
        // selection.
        int count = this.getModel().getEntryRowCount("entrychunk");
        if (count == 0) {
            return Collections.emptyList();
        }

        EntryGrid entrychunkGrid = this.getView().getControl("entrychunk");
        int[] selectRows = entrychunkGrid.getSelectRows();
        Set<Integer> set = new HashSet<>(16);
        if (selectRows != null) {
            for (int selectRow : selectRows) {
                set.add(selectRow);
            }
        }

        // no selection means all rows
        List<QAChunk> list = new ArrayList<>(16);
        for (int i = 0; i < count; i++) {
            // With no selection every row is taken; otherwise only selected rows are. For example,
            // 5 rows with rows 1 and 3 selected give two chunks.
            if (!set.contains(i) && set.size() != 0) {
                // chunk not selected.
                // just jump
                continue;
            }
            QAChunk qaChunk = new QAChunk();
            qaChunk.setId(this.getModel().getValue("chunkid1", i));
            qaChunk.setContent((String) this.getModel().getValue("chunk", i));

            DynamicObject kmformid = (DynamicObject) this.getModel().getValue("kmformid", i);
            // The form id comes from the "kmformid" base data's id, not from the plain "kmform"
            // text.
            qaChunk.setFormId(kmformid.getString("id"));
            list.add(qaChunk);
        }
        return list;
    }

    @Override
    public void onGetChunk(List<QAChunk> chunkList) {
        // Chunks reported by the service replace the grid contents, so the grid shows what the
        // answer used.
        fillChunkGrid(chunkList);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int row = evt.getRowIndex();
        String fieldName = evt.getFieldName();

        // Form cells in either grid open the list of the form named in the same row's plain-text
        // form field.
        if ("kmformid".equals(fieldName) || "kmformid_ref".equals(fieldName)) {
            // open the related formlist
            String formIdField = "kmformid".equals(fieldName) ? "kmform" : "kmform_ref";
            String formId = (String) this.getModel().getValue(formIdField, row);

            ListShowParameter showListForm = ShowFormHelper.createShowListForm(
                    formId, false,
                    ShowType.NonModal.getValue(), false);

            this.getView().showForm(showListForm);
        } else if ("filename".equals(fieldName)) {
            // File name cells open the knowledge record in its form, keyed by the row's fileid.
            String formId = (String) this.getModel().getValue("kmform", row);
            Object knowledgeId = this.getModel().getValue("fileid", row);

            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.getOpenStyle().setShowType(ShowType.NonModal);
            billShowParameter.setFormId(formId);
            billShowParameter.setPkId(knowledgeId);

            this.getView().showForm(billShowParameter);
        }
    }
}
