// Stand-in for the host platform's websocket message sender: delivers to the stand-in's connected sockets.
package kd.bos.msgjet;

import kd.bos.standin.Sockets;

public class MsgSendFactory {

    public static MsgSender getSender() {
        return Sockets::deliver;
    }

    public interface MsgSender {
        void send(String socketId, String message);
    }
}
