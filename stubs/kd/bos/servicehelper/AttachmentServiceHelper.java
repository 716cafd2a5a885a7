// Stand-in for the host platform's attachment service: the Store's bos_attachment records.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class AttachmentServiceHelper {

    public static List<Map<String, Object>> getAttachments(String entityId, Object pk, String attachPanelKey) {
        QFilter filter = new QFilter("formid", "=", entityId).and(new QFilter("interid", "=", String.valueOf(pk)))
                .and(new QFilter("panel", "=", attachPanelKey));
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject o : Store.select("bos_attachment", filter.toArray())) {
            list.add(o.getValues());
        }
        return list;
    }
}
