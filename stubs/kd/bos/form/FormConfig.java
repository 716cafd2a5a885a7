// Stand-in for the host platform's form configuration: app id and caption.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final String appId;
    private final LocaleString caption;

    public FormConfig(String appId, LocaleString caption) {
        this.appId = appId;
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
