// Stand-in for the host platform's form metadata cache: reads the Store's bos_formmeta record of the form.
package kd.bos.form;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        List<DynamicObject> list = Store.select("bos_formmeta", new QFilter[]{new QFilter("number", "=", formId)});
        if (list.isEmpty()) {
            return new FormConfig(null, new LocaleString(formId));
        }
        return new FormConfig(list.get(0).getString("bizappid"), new LocaleString(list.get(0).getString("name")));
    }
}
