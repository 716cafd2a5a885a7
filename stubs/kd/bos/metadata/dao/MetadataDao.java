// Stand-in for the host platform's metadata store: form ids by number from the Store's bos_formmeta records.
package kd.bos.metadata.dao;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        List<DynamicObject> list = Store.select("bos_formmeta", new QFilter[]{new QFilter("number", "=", number)});
        return list.isEmpty() ? null : list.get(0).getString("id");
    }
}
