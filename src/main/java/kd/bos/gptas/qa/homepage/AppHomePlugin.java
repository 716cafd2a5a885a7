/*
 * When a new form's data is created, opens the chat form "bos_chat_ai_customcontrol" inside the
 * "chat_panel" container and passes slideEnv=APP_HOME so it runs in the app-home scene.
 */
package kd.bos.gptas.qa.homepage;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 首页插件。
 */
public class AppHomePlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(AppHomePlugin.class);
    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_chat_ai_customcontrol");
            fsp.getOpenStyle().setTargetKey("chat_panel");
            //指定应用首页场景
            fsp.setCustomParam("slideEnv", "APP_HOME");
            // 页面加载打开在指定的控件
            fsp.getOpenStyle().setShowType(ShowType.InContainer);
            this.getView().showForm(fsp);
        }
        catch (Exception ex){
            logger.warn("showGPTPage error" +ex.getMessage(), ex);
        }
    }
}
