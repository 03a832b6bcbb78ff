/*
 * Two helpers shared by the master's loop and the follower's UDPClient. sendUdpMessage fires a
 * UDPServer task that sends a command string such as "PLAY_NEXT_MEDIA-3"; sendMessengerMessage
 * sends the UI a message whose bundle carries "media-id" and "start-time".
 */
package esrg.digitalsignage.standbyplayer.player.schedule;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

class MessageFunction {
    /**
     * Each call starts a new task and returns at once; failures are only logged by UDPServer.
     */
    static void sendUdpMessage(Context context, String message) {
        UDPServer udpServer = new UDPServer(context);
        udpServer.message = message;
        udpServer.execute();
    }

    /**
     * Returns false only when send throws; with a null messenger nothing is sent and true is
     * returned. UDPClient ends its loop on false.
     */
    static Boolean sendMessengerMessage(Messenger messenger, int what, long media_id, String start_time) {
        Message msg = Message.obtain(null, what, 0, 0);
        Bundle data = new Bundle();
        data.putString("start-time", start_time);
        data.putLong("media-id", media_id);
        msg.setData(data);

        try {
            if (messenger != null) messenger.send(msg);
        } catch(Exception e) {
            if (e instanceof DeadObjectException) {
                Log.e("MSG", "DeadObjectException");
            }

            Log.e("MSG", " " + e.getCause());
            return false;
        }

        return true;
    }
}
