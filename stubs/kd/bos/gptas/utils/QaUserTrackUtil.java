// Stand-in for the host platform's user tracking: each action becomes a standin_usertrack record in the Store.
package kd.bos.gptas.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;

public class QaUserTrackUtil {

    public static void recordUserAction(String action, Integer clientType, String uid, String userType) {
        DynamicObject o = new DynamicObject(new DynamicObjectType("standin_usertrack"));
        o.set("action", action);
        o.set("clienttype", clientType);
        o.set("uid", uid);
        o.set("usertype", userType);
        Store.save(o);
    }
}
