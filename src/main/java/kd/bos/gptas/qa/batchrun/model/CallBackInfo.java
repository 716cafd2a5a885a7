/*
 * Holds four strings naming a callback target: a cloud id, an app id, a service name and a method
 * name. They sit behind plain getters and setters, nothing here validates or combines them, and
 * any field left unset reads null.
 */
package kd.bos.gptas.qa.batchrun.model;

public class CallBackInfo {

    private String cloudId;

    private String appId;

    private String serviceName;

    private String methodName;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
