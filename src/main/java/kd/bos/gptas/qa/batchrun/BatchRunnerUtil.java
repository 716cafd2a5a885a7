/*
 * Static helpers for a batch evaluation UI. They open the evaluation result recorded in a
 * scheduled task's data, write rows into an .xlsx byte array, and list active language models as
 * combo items. They also switch the model of the default GAI prompt and later restore it, pull
 * fields out of JSON text by regex, and truncate strings. updatePrompt keeps the previous model in
 * one static field shared by every caller, so a second switch made before a restore replaces the
 * saved value.
 */
package kd.bos.gptas.qa.batchrun;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BatchRunnerUtil {

    /**
     * Number of the gai_prompt record whose model updatePrompt changes.
     */
    public static final String DEFAULT_GAI_PROMPT_NUMBER = "gptas-default";
    /**
     * Model saved by the last switch; an empty string means nothing is saved.
     */
    private static String oldLLMModelId = "";
    /**
     * Matches only compact JSON such as "nodeName":"x", with no space after the colon. An escaped
     * quote inside the value ends the capture early.
     */
    private final static Pattern NodeName_Pattern = Pattern.compile("\"nodeName\":\"([^\"]*)\"");
    /**
     * The digits group is optional, so text like "promptType":null still matches, and
     * getPromptType then returns null rather than "".
     */
    private final static Pattern PromptType_Pattern = Pattern.compile("\"promptType\":(-?\\d+)?");

    /**
     * Expects the task data to be a JSON object with an "id" key. Blank data does nothing; a
     * missing id makes parseLong("null") throw NumberFormatException. The result opens as a modal,
     * read-only form.
     */
    public static void showEvaluationResult(IFormView formView, TaskInfo taskInfo) {
        String data = taskInfo.getData();
        if (StringUtils.isBlank(data)) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
        Long id = Long.parseLong(String.valueOf(dataMap.get("id")));
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(id);
        billShowParameter.setFormId("aikm_evaluationlayout");
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setBillStatus(BillOperationStatus.VIEW);
        formView.showForm(billShowParameter);
    }

    /**
     * Headers are cast to String and fill row 0, and data starts at row 1. Integer and BigDecimal
     * values become numeric cells, while other types become text through String.valueOf; for
     * example, Long 5 is written as the text "5". A data row may be longer than the header row.
     */
    public static byte[] writeFile(Object[] headers, Object[][] datas) {
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        Row headerRow = sheet.createRow(0);

        for (int c = 0; c < headers.length; ++c) {
            Cell cell = headerRow.createCell(c);
            cell.setCellValue((String) headers[c]);
        }

        int rownum = 1;
        for (Object[] aBook : datas) {
            Row row = sheet.createRow(rownum++);
            int cellnum = 0;
            for (Object field : aBook) {
                Cell cell = row.createCell(cellnum++);
                if (field == null) {
                    cell.setCellValue((String) null);
                    continue;
                }

                if (field instanceof String) {
                    cell.setCellValue((String) field);
                } else if (field instanceof Integer) {
                    cell.setCellValue((double) (Integer) field);
                } else if (field instanceof BigDecimal) {
                    BigDecimal bigDecimal = (BigDecimal) field;
                    cell.setCellValue(bigDecimal.doubleValue());
                } else {
                    cell.setCellValue(String.valueOf(field));
                }
            }
        }

        // Auto-sizing covers only the header columns. With no data rows, the first two columns get
        // a fixed width of 12500, which POI counts in 1/256ths of a character, about 48
        // characters.
        if (datas.length > 0) {
            for (int i = 0; i < headers.length; ++i) {
                sheet.autoSizeColumn(i);
            }
        } else {
            sheet.setColumnWidth(0, 12500);
            sheet.setColumnWidth(1, 12500);
        }

        try (ByteArrayOutputStream oos = new ByteArrayOutputStream()) {
            workbook.write(oos);
            workbook.close();
            // Clearing the reference after a successful close keeps the catch block from closing
            // the workbook a second time.
            workbook = null;
            oos.flush();
            return oos.toByteArray();
        } catch (IOException e) {
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (IOException closeError) {
                }
            }

            throw new RuntimeException(e);
        }
    }

    /**
     * Only maps whose "active" value is Boolean.TRUE are kept, so a string "true" is skipped. A
     * null "name" throws NullPointerException.
     */
    public static List<ComboItem> createLlmComboItem(){
        List<Map<String, Object>> serviceList = (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService(
            "ai",
            "aicc",
            "AiccService",
            "getLlmList",
            new Object[0]);

        List<ComboItem> list = new ArrayList<>(serviceList.size());
        for (Map<String, Object> service : serviceList) {
            if(Boolean.TRUE.equals(service.get("active"))){
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(service.get("name").toString()));
                comboItem.setValue((String) service.get("number"));
                list.add(comboItem);
            }
        }
        return list;
    }

    /**
     * An empty id means restore: the saved model is used and the slot is cleared. Before each
     * switch the prompt's current model is saved. Switching to "m2" while the prompt uses "m1"
     * saves "m1", and a later "" call sends "m1". If nothing is saved, "" returns "" without
     * calling the service.
     */
    public static String updatePrompt(String llmModelId){
        boolean restore = "".equals(llmModelId);
        if(restore){
            llmModelId = oldLLMModelId;
            oldLLMModelId = "";
        }
        String result = "";
        if(!"".equals(llmModelId)){
            QFilter[] qFilters = new QFilter[1];
            qFilters[0] = new QFilter("number", "=", DEFAULT_GAI_PROMPT_NUMBER);
            // In a restore, the slot is already cleared before this lookup. If the prompt record
            // is missing and the exception below is thrown, the saved model is lost.
            Map<Object, DynamicObject> prompt = BusinessDataReader.loadFromCache(
                    "gai_prompt",
                    qFilters
            );
            Optional<DynamicObject> first = prompt.values().stream().findFirst();
            if(!first.isPresent()){
                throw new RuntimeException("prompt not exists. number:=" + DEFAULT_GAI_PROMPT_NUMBER);
            }
            String promptId = first.get().get("id").toString();
            // The slot is filled only on a switch, so a restore does not put the current model
            // back into it.
            if (!restore) {
                oldLLMModelId = first.get().get("language_model").toString();
            }

            JSONObject requiredParamsJo = new JSONObject();
            requiredParamsJo.put("requestId", RequestContext.get().getRequestId());
            JSONObject bizParamsJo = new JSONObject();
            bizParamsJo.put("promptId", promptId);
            bizParamsJo.put("llmNumber", llmModelId);

            // Returns whatever string the GAI prompt service sends back.
            result = (String)DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService",
                "updatePrompt", new Object[] {
                    requiredParamsJo.toJSONString(),
                    bizParamsJo.toJSONString()
                });
        }

        return result;
    }

    /**
     * Uses only the first match and returns "" when there is none.
     */
    public static String getNodeName(String json) {
        Matcher matcher = NodeName_Pattern.matcher(json);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "";
        }
    }
    public static String getPromptType(String json) {
        Matcher matcher = PromptType_Pattern.matcher(json);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "";
        }
    }

    /**
     * Returns str unchanged when it is null, empty or no longer than leftCount; for example,
     * ("abcdef", 3) gives "abc". A negative leftCount with a non-empty string makes substring
     * throw.
     */
    public static String leftSubstr(String str, int leftCount) {
        if (kd.bos.util.StringUtils.isNotEmpty(str) && str.length() > leftCount) {
            return str.substring(0, leftCount);
        }
        return str;
    }
}
