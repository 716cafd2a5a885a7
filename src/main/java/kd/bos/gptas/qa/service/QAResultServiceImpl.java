/*
 * Saves question-and-answer feedback as a bos_qaresult record. saveQAResult works out the source
 * page and picks a new bill number or reuses the given one. It normalizes the feedback type,
 * client type and assistant, links the assistant group from the action code, adds one entry row
 * per related file id and writes the record. getSourceByFormView formats the page label, and
 * ClientType maps client codes to stored values.
 */
package kd.bos.gptas.qa.service;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.gptas.api.qa.QAResultService;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class QAResultServiceImpl implements QAResultService {

    /**
     * Used when the caller passes no assistant id or passes 0.
     */
    private final static Long DEFAULT_ASSISTANT_ID = 100000L;
    private static final String BOS_GPTAS_QA = "bos-gptas-qa";

    @Override
    public void saveQAResult(Map<String, String> params, Long assistantId, String resultType,Integer clientType, List<Object> knlId, List<String> fdbkType, String fdbkDesc, String chatSessionId) {
        String question = params.get("question");

        String currentPageId = params.get("PAGE_ID");
        String formId = "";

        // API callers have no form view, so the source is the fixed label "API". Otherwise the
        // view comes from PAGE_ID, falling back to ROOT_PAGE_ID when no page id is given or no
        // view is found for it.
        if (params.containsKey("api")) {
            formId = "API";
        } else {
            IFormView viewNoPlugin;
            if (StringUtils.isNotEmpty(currentPageId)) {
                viewNoPlugin = SessionManager.getCurrent().getViewNoPlugin(currentPageId);
                if (viewNoPlugin == null) {
                    viewNoPlugin = SessionManager.getCurrent().getViewNoPlugin(params.get("ROOT_PAGE_ID"));
                }
            } else {
                viewNoPlugin = SessionManager.getCurrent().getViewNoPlugin(params.get("ROOT_PAGE_ID"));
            }

            formId = this.getSourceByFormView(viewNoPlugin);
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("bos_qaresult");
        DynamicObject data = new DynamicObject(type);
        // A new bill number is "QAR_" followed by a generated long id.
        long id = ID.genLongId();
        String billNo = "QAR_" + id;
        // A supplied bill number first deletes any record already saved under it, so saving again
        // replaces the record rather than duplicating it.
        if (params.containsKey("billno")) {
            BusinessDataWriter.delete("bos_qaresult", new QFilter[]{new QFilter("billno", "=",
                    params.get("billno"))});
            billNo = params.get("billno");
        }

        data.set("billno", billNo);
        data.set("billstatus", "A");
        data.set("creator_id", RequestContext.get().getCurrUserId());
        // The plain fields keep at most 2000 characters while the _tag fields keep the full text;
        // a 2500-character question stores only its first 2000 characters in userinput.
        data.set("userinput", safeSubString(question, 2000));
        data.set("userinput_tag", question);
        data.set("answer", safeSubString(params.get("answer"), 2000)); // 长度超过2000截断
        data.set("answer_tag", params.get("answer"));
        data.set("currentpage", formId);
        // Only a single letter from A to F, in either case, is accepted and stored in upper case:
        // "c" becomes "C", while "G" or "ab" store "A". resultType itself is upper-cased only in
        // the accepted branch, and the "C" check below relies on that.
        if (resultType.length() == 1 && resultType.toUpperCase().matches("[A-F]")) {
            resultType = resultType.toUpperCase();
            data.set("type", resultType);
        } else {
            data.set("type", "A");
        }
        data.set("clienttype", safeClientType(clientType).getType());
        // Feedback categories, comma-joined, and the description are stored only for type C. Each
        // is cut to 200 characters, and a null value is stored as empty.
        if ("C".equals(resultType)) {
            data.set("fdbktype", null == fdbkType ? "" : safeSubString(String.join(",", fdbkType), 200));
            data.set("fdbkdesc", null == fdbkDesc ? "" : safeSubString(fdbkDesc, 200));
        }
        if (null == assistantId || 0L == assistantId) {
            assistantId = DEFAULT_ASSISTANT_ID;
        }
        data.set("assistant", assistantId);
        data.set("chatsessionid", chatSessionId);

        String action = params.get("action");
        if (StringUtils.isNotEmpty(action) && action.startsWith("QA_DISP_")) {
            // 去掉 "QA_DISP_" 前缀得到助手编码
            String number = action.substring(8);
            Map<Object, DynamicObject> map = BusinessDataReader.loadFromCache("corpus_libs",
                    new QFilter[]{new QFilter("number", "=", number)});
            if (!map.isEmpty()) {
                DynamicObject row = map.values().iterator().next();
                data.set("grouptype_id", row.get("id"));
            }
        }

        DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
        // Each id adds one entry row holding it as file_id; an empty list adds no rows.
        for (Object o : knlId) {
            DynamicObject row = entryentity.addNew();
            row.set("file_id", o);
        }
        BusinessDataWriter.save(type, new Object[]{data});
    }

    /**
     * Null and empty text both become "", and longer text is cut to its first maxLen characters.
     */
    private static String safeSubString(String text, int maxLen) {
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        if (text.length() > maxLen) {
            return text.substring(0, maxLen);
        }
        return text;
    }


    /**
     * Returns "caption(formId)", or "" for a null view. For a list view the bill form id is used,
     * and a localized list suffix is appended to a non-empty caption. An empty caption is filled
     * from the form's cached config.
     */
    public String getSourceByFormView(IFormView viewNoPlugin) {
        if (viewNoPlugin == null) {
            return "";
        }
        String caption = viewNoPlugin.getFormShowParameter().getCaption();
        String formId;
        if (viewNoPlugin.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter parameter = (ListShowParameter) viewNoPlugin.getFormShowParameter();
            formId = parameter.getBillFormId();
            if (StringUtils.isNotEmpty(caption)) {
                caption = caption + ResManager.loadKDString("列表", "QAUtil_1", BOS_GPTAS_QA);
            }
        } else {
            formId = viewNoPlugin.getFormShowParameter().getFormId();
        }
        if (StringUtils.isEmpty(caption) && StringUtils.isNotEmpty(formId)) {
            FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
            caption = formConfig.getCaption().toString();
        }
        formId = caption + "(" + formId + ")";
        return formId;
    }

    private ClientType safeClientType(Integer clientType) {
        return ClientType.getClientType(clientType);
    }

    enum ClientType {
        WEB(1), IDEA(2), VSCODE(3), SIDEBAR(4), OTHER(99);
        private final Integer type;

        ClientType(Integer type) {
            this.type = type;
        }

        public Integer getType() {
            return type;
        }

        /**
         * Null, or any code other than 1 to 4, maps to OTHER, so a client type of 7 is stored as
         * 99.
         */
        public static ClientType getClientType(Integer type) {
            if (type == null) {
                return OTHER;
            }
            switch (type) {
                case 1:
                    return WEB;
                case 2:
                    return IDEA;
                case 3:
                    return VSCODE;
                case 4:
                    return SIDEBAR;
                default:
                    return OTHER;
            }
        }
    }
}
