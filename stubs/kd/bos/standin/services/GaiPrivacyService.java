// Stand-in for the host platform's privacy agreement service: the current user's gai_userprivacy record.
package kd.bos.standin.services;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class GaiPrivacyService {

    public boolean isUserAgree() {
        for (DynamicObject o : Store.select("gai_userprivacy",
                new QFilter[]{new QFilter("user_id", "=", RequestContext.get().getCurrUserId())})) {
            if (o.getBoolean("agree")) {
                return true;
            }
        }
        return false;
    }
}
