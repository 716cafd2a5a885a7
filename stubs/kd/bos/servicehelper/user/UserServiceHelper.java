// Stand-in for the host platform's user service: avatar paths from the Store's bos_user records.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.bos.url.UrlService;

public class UserServiceHelper {

    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullPath) {
        Map<Long, String> map = new HashMap<>();
        for (DynamicObject u : Store.select("bos_user", new QFilter[]{new QFilter("id", "in", userIds)})) {
            String path = u.getString("picturefield");
            if (path != null && !path.isEmpty()) {
                map.put(u.getLong("id"), fullPath && !path.startsWith("http") ? UrlService.getDomainContextUrl() + "/" + path : path);
            }
        }
        return map;
    }
}
