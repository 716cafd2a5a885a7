// Stand-in for the host platform's form view interface; kd.bos.standin.FormView implements it.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.standin.FormModel;
import kd.bos.standin.PageCache;

public interface IFormView {
    void showForm(FormShowParameter parameter);

    FormShowParameter getFormShowParameter();

    <T> T getControl(String key);

    FormModel getModel();

    PageCache getPageCache();

    String getPageId();

    IFormView getParentView();

    Object getService(Class<?> type);

    Object getActionResult();

    void sendFormAction(IFormView view);

    void hideLoading();

    void showProgressLoading(LocaleString text, int seconds);

    void invokeOperation(String operateKey, OperateOption option);

    void openUrl(String url);

    void returnDataToParent(Object data);

    void close();

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void setFormTitle(LocaleString title);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void updateView(String key);

    void addClientCallBack(String name, int milliseconds);
}
