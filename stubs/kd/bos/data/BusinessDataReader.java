// Stand-in for the host platform's data reader: reads records from the Store.
package kd.bos.data;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;

public class BusinessDataReader {

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        for (DynamicObject o : Store.byIds(type.getName(), pks)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        List<DynamicObject> list = Store.byIds(type.getName(), new Object[]{pk});
        if (list.isEmpty()) {
            throw new IllegalStateException("no record " + pk + " in " + type.getName());
        }
        return list.get(0);
    }
}
