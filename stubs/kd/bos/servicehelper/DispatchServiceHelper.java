// Stand-in for the host platform's service dispatcher: the host's own AI services go to stand-ins, others to metadata/services.properties.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.standin.Services;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String service, String method, Object... args) {
        Object target;
        try {
            // cloudId and appId are ignored and the service is found in-process by class name,
            // unlike the platform, which routes the call to that app.
            target = Class.forName("kd.bos.standin.services." + service).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            target = Services.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (target == null) {
            throw new IllegalStateException("no service " + service);
        }
        int count = args == null ? 0 : args.length;
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == count) {
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + service + "." + method);
    }
}
