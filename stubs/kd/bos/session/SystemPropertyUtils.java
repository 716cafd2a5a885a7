// Stand-in for the host platform's tenant properties: system properties named standin.<tenant>.<key>, then standin.<key>.
package kd.bos.session;

public class SystemPropertyUtils {

    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty("standin." + tenantId + "." + key, System.getProperty("standin." + key));
    }
}
