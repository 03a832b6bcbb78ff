/*
 * Sends its message string as one UDP datagram to port 6668 at the master address held in
 * preferences, using a new socket closed after the send. It runs once per task as an AsyncTask,
 * and errors are logged, never retried.
 */
package esrg.digitalsignage.standbyplayer.player.schedule;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPServer extends AsyncTask<Void, Void, Void> {
    public String message = "";
    Context context;

    public UDPServer(Context context) {
        this.context = context;
    }

    @Override
    public Void doInBackground(Void... params) {
        Log.e("TIMESYNCUDP", "UDP server doInBackground");

        // UnknownHostException and SocketException are caught before IOException because both are
        // subclasses of it.
        try {
            PreferencesHelper sbpPrefs = new PreferencesHelper(context);

            // Accepts a host name or a literal address; one that cannot be resolved throws
            // UnknownHostException.
            InetAddress local = InetAddress.getByName(sbpPrefs.getMasterIp());

            int msg_length = message.length();
            byte[] messageByte = message.getBytes();

            DatagramPacket p = new DatagramPacket(messageByte, msg_length, local, 6668);

            Log.e("TIMESYNCUDP", "UDP server about to: send");

            // Sent from an unbound socket on a port the system picks; no reply is read.
            DatagramSocket s = new DatagramSocket();
            s.send(p);
            s.close();

            Log.e("TIMESYNCUDP ", "Server Done sending");
        } catch (SocketException s) {
            Log.e("TIMESYNCUDP", "Server Socket Exception");
            Utils.writeToLog(context, context.getClass().getName(), "UDP server socket exception");
        } catch (UnknownHostException e) {
            Log.e("TIMESYNCUDP", "Server UnknownHostException");
            Utils.writeToLog(context, context.getClass().getName(), "UDP server UnknownHostException");
        } catch (IOException i) {
            Log.e("TIMESYNCUDP", "UDP server has Exc e: " + i);
            Utils.writeToLog(context, context.getClass().getName(), "UDP server has Exc e: " + i);
        }

        return null;
    }

}
