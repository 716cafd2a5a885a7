/*
 * Fills a prompt-template field on a new form and, when OK is clicked, hands that value back to
 * the calling view as JSON before closing. The template comes from the caller's "promptTemplate"
 * parameter. If that is blank, it comes from the newest evaluation bill of the given process. If
 * neither gives one, it is read from a bundled default file.
 */
package kd.bos.gptas.qa.batchrun;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.qa.model.QAPrompt;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class KMEvaluationPromptTemplateFormPlugin extends AbstractFormPlugin {
    private static final String PROMPT_TEMPLATE = "prompttemplate";
    private static final String DEFAULT_PROMPT_TEMPLATE_FILE = "prompt/AnswerScore.md";

    @Override
    public void registerListener(EventObject event) {
        // Without this registration the click handler never sees the OK button.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        // An Integer processId is treated as no process and keeps the default 0
        Long processId = 0L;
        if (!getView().getFormShowParameter().getCustomParam("processId").getClass().equals(Integer.class)) {
            processId = (Long) getView().getFormShowParameter().getCustomParam("processId");
        }

        String promptTemplateTag = (String) getView().getFormShowParameter().getCustomParam("promptTemplate");
        // A non-blank caller-supplied template wins outright, so no query or file read happens.
        if (StringUtils.isBlank(promptTemplateTag)) {
            if (processId == 0L) {
                promptTemplateTag = QAPrompt.getPromptContentFromFile(DEFAULT_PROMPT_TEMPLATE_FILE);
            } else {
                QFilter[] qFilters = {new QFilter("process.id", "=", processId)};
                // Sorting by start time descending makes the single row read below the most recent
                // bill for this process.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("KMEvaluationPromptTemplateFormPlugin", "aikm_evaluationbill", "process.name,process.id,prompttemplate_tag", qFilters, "starttime desc")) {
                    if (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        promptTemplateTag = row.getString("prompttemplate_tag");
                    }
                }
                // Covers both no matching bill and a bill whose tag is blank.
                if (StringUtils.isBlank(promptTemplateTag)) {
                    promptTemplateTag = QAPrompt.getPromptContentFromFile(DEFAULT_PROMPT_TEMPLATE_FILE);
                }
            }
        }
        this.getModel().setValue(PROMPT_TEMPLATE, promptTemplateTag);
    }

    public void click(EventObject event) {
        Button button = (Button) event.getSource();
        if (button.getKey().equals("btnok")) {
            Map<String, Object> map = new HashMap<>(16);
            map.put(PROMPT_TEMPLATE, this.getModel().getValue(PROMPT_TEMPLATE));
            // The parent receives a JSON object with the single key "prompttemplate".
            getView().returnDataToParent(SerializationUtils.toJsonString(map));
            getView().close();
        }
    }
}
