/*
 * Form plugin for a dialog where the user picks a bug type and writes a description, then returns
 * both to the form that opened it. afterCreateNewData prefills the fields from the caller's custom
 * parameters. afterBindData replaces the bugtype combo options with those defined on
 * aikm_evaluationbill's bugtype field. Clicking btnok sends both values back as JSON and closes
 * the dialog.
 */
package kd.bos.gptas.qa.batchrun;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Button;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class KMEvaluationBugTypeFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Without this registration, click is never called for btnok.
        this.addClickListeners(new String[] { "btnok" }); // 注册监听事件
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 自动填充bug类型
        String bugtype = (String)this.getView().getFormShowParameter().getCustomParam("bugtype");
        // Only parameters that are present are applied, so a missing one leaves the field's
        // default value.
        if(bugtype != null) {
            this.getModel().setValue("bugtype", bugtype);
        }

        // 自动填充bug描述
        String bugdesc = (String)this.getView().getFormShowParameter().getCustomParam("bugdesc");
        if(bugdesc != null) {
            this.getModel().setValue("bugdesc", bugdesc);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 根据aikm_evaluationbill获取bugtype字段的枚举项
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("aikm_evaluationbill");
        // The cast assumes bugtype on the bill is a combo field, and a different property type
        // throws ClassCastException. Reading the options here keeps the dialog's choices the same
        // as the bill's.
        ComboProp bugtypeProp = (ComboProp) dataEntityType.findProperty("bugtype");
        List<ValueMapItem> comboItems = bugtypeProp.getComboItems();
        // 枚举项设置到控件
        ComboEdit comboEdit = this.getView().getControl("bugtype");
        comboEdit.setComboItems(comboItems.stream().map(o -> new ComboItem(o.getName(), o.getValue())).collect(Collectors.toList()));
    }

    public void click(EventObject evt) {
        final Button source = (Button) evt.getSource(); // 判断点击的是哪个button
        // Clicks from any other button are ignored.
        if (source.getKey().equals("btnok")) { //获取指定button的key，并判断是否是选中的指定button
            Map<String,Object> map = new HashMap<>(16);
            map.put("bugtype", this.getModel().getValue("bugtype"));
            map.put("bugdesc", this.getModel().getValue("bugdesc"));
            // 返回数据
            this.getView().returnDataToParent(SerializationUtils.toJsonString(map));
            // 关闭当前页签
            this.getView().close();
        }
    }
}
