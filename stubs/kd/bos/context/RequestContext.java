// Stand-in for the host platform's request context: one user, account and tenant for the whole run (system properties).
package kd.bos.context;

import java.util.Locale;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private final String globalSessionId = java.util.UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.getLong("standin.userId", 1500000000000000001L);
    }

    public String getAccountId() {
        return System.getProperty("standin.accountId", "standin-account");
    }

    public String getTenantId() {
        return System.getProperty("standin.tenantId", "standin-tenant");
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getRequestId() {
        return Long.toHexString(Thread.currentThread().getId()) + "-" + System.nanoTime();
    }

    /**
     * Fixed to simplified Chinese here; the platform gives the current request's language.
     */
    public Locale getLang() {
        return Locale.SIMPLIFIED_CHINESE;
    }
}
