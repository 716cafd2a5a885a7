/*
 * Shows the pass rate when an evaluation run finishes and colors it by score band. At a full rate
 * the confirm button's text becomes "查看详情". Clicking it opens the detail layout for the same bill
 * in a modal, and closing that modal closes this form too.
 */
package kd.bos.gptas.qa.batchrun;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class KMEvaluationFinishFormPlugin extends AbstractFormPlugin {

    private static final String BTNOK = "btnok";
    private static final String RATE = "rate";

    /**
     * 在绑定完数据的时候，判断评分
     *
     * @param e event arguments
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BigDecimal rate = (BigDecimal) this.getModel().getValue(RATE);
        // A rate of 1 or more is a full pass and is the only case that relabels the button.
        if (rate.compareTo(BigDecimal.ONE) >= 0) {
            updateButtonName();
        }
        updateColor(rate);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> imageMap = new HashMap<>();
        imageMap.put("imageKey", "/kingdee/gai/images/pc/agent/avatar/common_agent.png");
        this.getView().updateControlMetadata("imageap", imageMap);
    }

    private void updateButtonName() {
        Map<String, Object> props = new HashMap<>();
        Map<String, Object> item = new HashMap<>();
        item.put("zh_CN", "查看详情");
        props.put("text", item);
        this.getView().updateControlMetadata(BTNOK, props);
    }

    /**
     * Three color bands: at least 1 gives #1BA854, at most 0.6 gives #FF5F1F, and anything between
     * gives #FF991C. For example, 0.75 falls in the middle band, while exactly 0.6 falls in the
     * low band.
     */
    private void updateColor(BigDecimal rate) {
        Map<String, Object> item = new HashMap<>();
        if (rate.compareTo(BigDecimal.ONE) >= 0) {
            item.put("fc", "#1BA854");
        } else if (rate.compareTo(BigDecimal.valueOf(0.6)) <= 0) {
            item.put("fc", "#FF5F1F");
        } else {
            item.put("fc", "#FF991C");
        }
        this.getView().updateControlMetadata(RATE, item);
        this.getView().updateView(RATE);
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        Button source = (Button) evt.getSource();
        if (BTNOK.equals(source.getKey())) {
            // 查看详情
            Object id = ((BillShowParameter) getView().getFormShowParameter()).getPkId();
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(id);
            billShowParameter.setFormId("aikm_evalbilldetaillayout");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "closethis"));
            this.getView().showForm(billShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The detail modal's close also closes this form, so the user returns past both.
        if ("closethis".equals(closedCallBackEvent.getActionId())) {
            this.getView().close();
        }
    }
}
