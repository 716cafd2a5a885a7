// Stand-in for the host platform's list data provider: the records of the list's entity, newest first.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Store;

public class ListDataProvider {
    private String entityId;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = Store.select(entityId, null);
        all.sort((a, b) -> Store.compare(b.get("createtime"), a.get("createtime")));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size())));
        return rows;
    }
}
