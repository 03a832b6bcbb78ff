package esrg.digitalsignage.standbyplayer;

import android.content.Context;
import android.content.Intent;

import esrg.digitalsignage.standbyplayer.network.PushReceiver;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Takes commands from a local server when Pushy is not used. The server connects to PORT on this
 * device and writes one command a line, "command_id|message" (the message may hold '|' itself, as
 * in "trigger|A|B"); each runs as a push does, through PushReceiver.
 */
public class PortListener {

    public static final int PORT = 6669;

    private static ServerSocket serverSocket;
    private static Context appContext;

    /**
     * listen is true when the player takes its commands from a local server: the port is opened
     * once. False (Pushy is used) closes a listener left open.
     */
    public static synchronized void startServerSocket(Context context, boolean listen) {
        appContext = context.getApplicationContext();
        if (!listen) {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    Utils.writeToLog(appContext, PortListener.class.getName(), "Local server listener: " + e.toString());
                }
                serverSocket = null;
            }
            return;
        }
        if (serverSocket != null) {
            return;
        }
        final ServerSocket socket;
        try {
            socket = new ServerSocket(PORT);
        } catch (IOException e) {
            Utils.writeToLog(appContext, PortListener.class.getName(), "Local server listener could not open port " + PORT + ": " + e.toString());
            return;
        }
        serverSocket = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try (Socket client = socket.accept();
                         BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"))) {
                        String line;
                        while ((line = in.readLine()) != null) {
                            runCommand(line.trim());
                        }
                    } catch (IOException e) {
                        if (!socket.isClosed()) {
                            Utils.writeToLog(appContext, PortListener.class.getName(), "Local server listener: " + e.toString());
                        }
                    }
                }
            }
        }, "PortListener").start();
    }

    private static void runCommand(String line) {
        if (line.length() == 0) {
            return;
        }
        Utils.writeToLog(appContext, PortListener.class.getName(), "Local server command: " + line);
        int separator = line.indexOf('|');
        int commandId = 0;
        try {
            if (separator > 0) {
                commandId = Integer.parseInt(line.substring(0, separator).trim());
            }
        } catch (NumberFormatException e) {
            Utils.writeToLog(appContext, PortListener.class.getName(), "Local server command without a number as its id: " + line);
            return;
        }
        // runs like a push: PushReceiver hands it to GcmIntentService
        appContext.sendBroadcast(new Intent(appContext, PushReceiver.class)
                .putExtra("message", line.substring(separator + 1)).putExtra("command_id", commandId));
    }
}
