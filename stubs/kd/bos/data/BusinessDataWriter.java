// Stand-in for the host platform's data writer: writes records to the Store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BusinessDataWriter {

    public static void save(DynamicObjectType type, Object[] objects) {
        for (Object o : objects) {
            Store.save((DynamicObject) o);
        }
    }

    public static void delete(String entity, QFilter[] filters) {
        Store.delete(entity, filters);
    }
}
