// Stand-in for the host platform's service registration: metadata/services.properties names the class serving each service.
package kd.bos.standin;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class Services {
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    private Services() {
    }

    /** The registered service instance, or null when no class serves that name. */
    public static Object get(String serviceName) {
        String className = registry().getProperty(serviceName);
        if (className == null) {
            return null;
        }
        return INSTANCES.computeIfAbsent(serviceName, n -> {
            try {
                return Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static Properties registry() {
        Properties p = new Properties();
        try (InputStream in = Services.class.getResourceAsStream("/metadata/services.properties")) {
            if (in != null) {
                p.load(in);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return p;
    }
}
