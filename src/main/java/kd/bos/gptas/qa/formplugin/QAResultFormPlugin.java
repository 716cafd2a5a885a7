/*
 * Adds two extra displays to the form of a stored answer result: an assistant card and the recent
 * chat history of the same session. Both are rebuilt after data loads and again after a save or
 * submit. The assistant card is one assistantentry row, taken from the assistant base data, and is
 * hidden when no assistant is set. The history lists up to 10 bos_qaresult records up to this
 * result's time. Each rebuild clears the data-changed flag so the form does not count as edited.
 * afterBindData also stores the assistant number in the page cache under "type".
 */
package kd.bos.gptas.qa.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.gptas.utils.AssistantPreset;
import kd.bos.gptas.utils.IFrameUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 标准问答结果表单插件
 */
public class QAResultFormPlugin extends AbstractBillPlugIn {
    /**
     * Field keys of the historyentry rows.
     */
    private static final String USER_QUESTION = "userquestion";
    private static final String COS_ANSWER = "cosanswer";
    private static final String USER_NAME = "username";
    private static final String CHAT_TIME = "chattime";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject assistant = (DynamicObject) this.getModel().getValue("assistant");
        if (assistant != null){
            this.getView().getPageCache().put("type", assistant.getString("number"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            loadQAHistory();
            loadDemoAssistantCard();
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        loadDemoAssistantCard();
        loadQAHistory();
    }

    /**
     * 将助手名称和头像加载到assistantentry分录中，无助手时隐藏该分录
     */
    private void loadDemoAssistantCard(){
        Object assistant = this.getModel().getValue("assistant");
        if( null == assistant) {
            this.getView().setVisible(false, new String[]{"assistantentry"});
            return;
        }

        String assistantName = ((DynamicObject) assistant).getString("name");
        // The entry is cleared first so repeated loads keep a single card row.
        this.getModel().deleteEntryData("assistantentry");
        int index = this.getModel().createNewEntryRow("assistantentry");
        Long assistantId = (Long)((DynamicObject)assistant).getPkValue();
        String assistantImg = ((DynamicObject) assistant).getString("icon");

        // 如果是预设助手，且未设置头像，则使用预设头像，否则使用图片字段
        if(AssistantPreset.isPresetAssistant(assistantId) && StringUtils.isBlank(assistantImg)){
            String presetIconUrl = AssistantPreset.getIconUrl(assistantId);
            this.getModel().setValue("assistanticon", IFrameUtil.buildImageUrl(presetIconUrl, false), index);
        }else{
            this.getModel().setValue("assistanticon", assistantImg, index);
        }
        this.getModel().setValue("assistantname", assistantName, index);

        // The rows written above are display only, so the form is not marked as edited.
        this.getModel().setDataChanged(false);
    }

    private void loadQAHistory(){
        QFilter filter = new QFilter("chatsessionid", "=", this.getModel().getValue("chatsessionid"));
        // "<=" keeps this result and earlier ones but leaves out later turns of the session.
        filter.and(new QFilter("createtime", "<=" , this.getModel().getValue("createtime")));
        try {
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_qaresult",
                    "createtime, answer, userinput, creator",
                    filter.toArray(), "createtime desc", 10);
            this.getModel().deleteEntryData("historyentry");

            // The query returns newest first, so counting down from the last index writes rows
            // oldest first, e.g. 3 results are written in the order 2, 1, 0. An empty session id
            // writes only the newest result.
            for(int i = "".equals(this.getModel().getValue("chatsessionid")) ?0:( dynamicObjects.size() - 1); i >= 0; i--){
                DynamicObject dynamicObject = dynamicObjects.get(i);
                int index = this.getModel().createNewEntryRow("historyentry");
                this.getModel().setValue(USER_NAME, dynamicObject.getString("creator"), index);
                this.getModel().setValue(USER_QUESTION, dynamicObject.getString("userinput"), index);
                this.getModel().setValue(COS_ANSWER, dynamicObject.getString("answer"), index);
                this.getModel().setValue(CHAT_TIME,  dynamicObject.get("createtime"), index);
            }
            this.getModel().setDataChanged(false);
        }catch (Exception ex){ //查询历史失败时忽略

        }


    }
}
