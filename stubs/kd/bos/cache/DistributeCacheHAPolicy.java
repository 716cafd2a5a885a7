// Stand-in for the host platform's cache availability policy: no effect in memory.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean a, boolean b) {
    }
}
