// Stand-in for the host platform's thread pools: java.util.concurrent.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadPools {
    private static final ExecutorService ONCE = Executors.newCachedThreadPool(daemon());

    private static ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        };
    }

    public static void executeOnce(String name, Runnable task) {
        ONCE.execute(task);
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, daemon()));
    }
}
