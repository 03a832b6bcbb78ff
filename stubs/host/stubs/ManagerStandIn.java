/*
 * A stand-in for the companion manager app (esrg.digitalsignage.standbyplayer.manager), another program
 * that cannot be had here: the binder of its message service, which records each message the player
 * sends it. PlayerHost installs it as the service that RemoteMessageServiceServiceConnection binds.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;

import esrg.digitalsignage.standbyplayer.manager.IRemoteMessage;

public class ManagerStandIn extends IRemoteMessage.Stub {

    public final List<String> messages = new ArrayList<>();

    @Override
    public synchronized String getMessage() {
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    @Override
    public synchronized void setMessage(String message) {
        messages.add(message);
    }
}
