// Stand-in for the host platform's service registry: the classes named in metadata/services.properties.
package kd.bos.service;

import kd.bos.standin.Services;

public class ServiceFactory {

    public static <T> T getService(Class<T> type) {
        return type.cast(Services.get(type.getSimpleName()));
    }
}
