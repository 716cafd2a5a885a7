// Stand-in for the host platform's websocket server: sockets a caller connects, and the messages each received.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Sockets {
    private static final Map<String, List<String>> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<String, BlockingQueue<String>> RECEIVED = new ConcurrentHashMap<>();

    private Sockets() {
    }

    /** A client connects a websocket with this id under the account and global session. */
    public static void connect(String accountId, String globalSessionId, String socketId) {
        SESSIONS.computeIfAbsent(accountId + "|" + globalSessionId, k -> new ArrayList<>()).add(socketId);
        RECEIVED.computeIfAbsent(socketId, k -> new LinkedBlockingQueue<>());
    }

    public static List<String> ids(String accountId, String globalSessionId) {
        return new ArrayList<>(SESSIONS.getOrDefault(accountId + "|" + globalSessionId, new ArrayList<>()));
    }

    public static void deliver(String socketId, String message) {
        BlockingQueue<String> q = RECEIVED.get(socketId);
        if (q != null) {
            q.add(message);
        }
    }

    /** The next message the socket received, or null after the timeout. */
    public static String read(String socketId, long timeoutMillis) throws InterruptedException {
        return RECEIVED.get(socketId).poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
