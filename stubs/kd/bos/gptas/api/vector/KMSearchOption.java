// Stand-in for the host platform's knowledge search option: the app whose permission applies (not checked here).
package kd.bos.gptas.api.vector;

public class KMSearchOption {
    private final String appId;

    private KMSearchOption(String appId) {
        this.appId = appId;
    }

    public static KMSearchOption withPermissionOnly(String appId) {
        return new KMSearchOption(appId);
    }
}
