/*
 * Listens on UDP port 6668 for master commands of the form COMMAND-index, looks up the entry at
 * that index in the shared schedule list and relays it to the UI Messenger with a start time of
 * now plus 500 ms. The static running and cancelled flags let MakeScheduleService see whether a
 * listener is active or was cancelled, and server_socket lets onDestroy close the socket to end a
 * blocked receive.
 */
package esrg.digitalsignage.standbyplayer.player.schedule;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Messenger;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.bean.ZoneItem;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;

public class UDPClient extends AsyncTask<Void, Void, Void> {
    Messenger messenger;
    /**
     * Cleared on cancel, on an empty list, on a failed UI send and on a socket error; playNext
     * starts a new client while it is false.
     */
    public static Boolean running = false;
    /**
     * True only after the loop saw isCancelled; each pass that goes on resets it to false.
     */
    private static Boolean cancelled = false;
    private WeakReference<Context> contextWeakReference;
    static DatagramSocket server_socket; // the socket on port 6668, of the client that listens

    UDPClient(ZoneItem zone, Context context) {
        contextWeakReference = new WeakReference<>(context);
    }

    public static boolean isCancel() {
        return cancelled;
    }

    public static void start() throws IOException {
        BufferedReader inFromUser = new BufferedReader(new InputStreamReader(System.in));
        DatagramSocket clientSocket = new DatagramSocket();
        InetAddress IPAddress = InetAddress.getByName("192.168.137.6");
        byte[] receiveData = new byte[1024];
        String sentence = inFromUser.readLine();
        byte[] sendData = sentence.getBytes();
        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, 9876);
        clientSocket.send(sendPacket);
        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
        clientSocket.receive(receivePacket);
        String modifiedSentence = new String(receivePacket.getData());
        System.out.println("FROM SERVER:" + modifiedSentence);
        clientSocket.close();
    }

    @Override
    protected void onPreExecute() {
        // a client waiting in the task queue counts as running, so the service queues no second one
        // that it could not stop
        running = true;
    }

    @Override
    protected Void doInBackground(Void... params) {
        running = true;

        Context context = contextWeakReference.get();

        DatagramSocket socket = null;
        try {
            DatagramPacket receivePacket;
            String sentence;
            Log.e("TIMESYNCUDP", "starting");
            byte[] receiveData = new byte[2048];

            receivePacket = new DatagramPacket(receiveData, receiveData.length);

            // If another socket holds port 6668, this throws a SocketException, caught below, and
            // the task ends with running false.
            server_socket = socket = new DatagramSocket(6668);

            while (running) {
                if (isCancelled()) {
                    running = false;
                    cancelled = true;
                    break;
                }

                cancelled = false;

                Log.e("TIMESYNCUDP", "Client about to wait to receive");
                // Blocks until a packet arrives; closing server_socket from onDestroy makes it
                // throw and ends the task.
                server_socket.receive(receivePacket);
                Log.e("TIMESYNCUDP", "Client received");

                // Only the packet's own length is decoded, so bytes left in the buffer from a
                // longer earlier packet are ignored.
                sentence = new String(receiveData, 0, receivePacket.getLength());

                // Commands that arrive before the schedule is finished are dropped.
                if (!ListOfSchedules.isFinished)
                    continue;

                List<Schedule> list = ListOfSchedules.getInstance(context).getList();

                if (list == null || list.size() <= 0) {
                    Utils.writeToLog(context, context.getClass().getName(), "UDP Client: Schedule list is empty.");
                    Log.e("Error", "List is empty");

                    running = false;
                    break;
                }

                // "PLAY_NEXT_MEDIA-3" splits into "PLAY_NEXT_MEDIA" and "3"; a message without a
                // hyphen, a non-number index or an index outside the list is skipped and the loop
                // waits again.
                String[] sentenceString = sentence.split("-");
                if (sentenceString.length < 2) {
                    Log.e("TIMESYNCUDP", "Client ignored message: " + sentence);
                    continue;
                }
                String command = sentenceString[0];
                int index;
                try {
                    index = Integer.parseInt(sentenceString[1]);
                } catch (NumberFormatException e) {
                    Log.e("TIMESYNCUDP", "Client ignored message: " + sentence);
                    continue;
                }
                if (index < 0 || index >= list.size()) {
                    Log.e("TIMESYNCUDP", "Client ignored index: " + index);
                    continue;
                }
                long media_id = list.get(index).id;
                long startMillis = System.currentTimeMillis() + 500;

                Boolean returnVal = true;

                // An unknown command sends nothing and leaves returnVal true, so listening goes
                // on.
                switch (command) {
                    case "PRELOAD_AND_PLAY_FIRST_MEDIA":
                        returnVal = MessageFunction.sendMessengerMessage(messenger, MakeScheduleMessengerMSGTypes.PRELOAD_AND_PLAY_FIRST_MEDIA, media_id, Long.toString(startMillis));
                        break;
                    case "PRELOAD_NEXT_MEDIA":
                        returnVal = MessageFunction.sendMessengerMessage(messenger, MakeScheduleMessengerMSGTypes.PRELOAD_NEXT_MEDIA, media_id, Long.toString(startMillis));
                        break;
                    case "PLAY_NEXT_MEDIA":
                        returnVal = MessageFunction.sendMessengerMessage(messenger, MakeScheduleMessengerMSGTypes.PLAY_NEXT_MEDIA, media_id, Long.toString(startMillis));
                        break;
                }

                if (!returnVal) {
                    running = false;
                }
            }

        } catch (SocketException e) {
            running = false;
            Log.e("TIMESYNCUDP", "Client Socket Exception");
            Utils.writeToLog(context, context.getClass().getName(), "UDP Client Socket Exception");
        } catch (IOException e) {
            running = false;
            Log.e("TIMESYNCUDP", "Client e: " + e);
            Utils.writeToLog(context, context.getClass().getName(), "Client e: " + e);
        } finally {
            // The socket is closed on every exit path, freeing port 6668 for the next client.
            if (socket != null) socket.close();
        }

        return null;
    }

    static boolean isRunning() {
        return running;
    }
}
