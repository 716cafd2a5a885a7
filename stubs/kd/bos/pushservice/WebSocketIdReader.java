// Stand-in for the host platform's websocket registry: the sockets the example or a test connected.
package kd.bos.pushservice;

import java.util.List;

import kd.bos.standin.Sockets;

public class WebSocketIdReader {

    public static List<String> getWebSocketIds(String accountId, String globalSessionId) {
        return Sockets.ids(accountId, globalSessionId);
    }
}
