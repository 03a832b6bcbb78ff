/*
 * Builds a playback schedule from zone and media data sent by the UI, then drives timed playback
 * on this device. The UI first registers its reply Messenger, then sends the zone, the media JSON
 * and a reboot time; the handler parses these into MediaItems and asks CreateSchedule to fill the
 * list held by ListOfSchedules. finishedSchedule sets master or follower role and resets the play
 * position, and onStartCommand starts a 500 ms Handler loop that calls playNext. On the master,
 * playNext matches the clock against schedule entries and sends play and preload commands to the
 * UI and over UDP; a follower keeps a UDPClient that relays the master's commands. All state is
 * static, so the handler, the loop and the UDP tasks share it.
 */
package esrg.digitalsignage.standbyplayer.player.schedule;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.bean.MediaItem;
import esrg.digitalsignage.standbyplayer.bean.ZoneItem;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MakeScheduleService extends Service {
    /**
     * Made anew on each bind in onBind; its binder is what clients talk to.
     */
    Messenger serviceMessenger;
    /**
     * Reply Messenger from MSG_REGISTER; until it is set, finishedSchedule returns early and
     * sendMessengerMessage skips every UI message.
     */
    static Messenger uiMessenger;
    /**
     * Set to the application context by the handler constructor; each static method uses it, so
     * the service must be bound before a message, the loop or the file writer runs.
     */
    static Context context;
    static ZoneItem zone;
    static List<Schedule> schedules;
    static UDPClient udpClient;

    /**
     * A currentMediaId of 0 means nothing has started since the last reset, which sends playNext
     * into its first-media branch.
     */
    static long currentStartMillis, nextStartMillis, currentMediaId, nextMediaId;
    /**
     * currentIndex is where the next scan in playNext begins; after every step it points at the
     * preloaded entry, wrapping to 0 after the last one.
     */
    static int currentIndex, nextIndex;
    static String currentStartTime, nextStartTime;

    /**
     * Built only when verbose logging is 1, then written to the log together in one entry.
     */
    static String verboseCurrentTimeLog, verboseIndexLog, verbosePreloadLog, verboseNextMediaLog,
                  verbosePlayPreloadedLog, verboseNextMediaAfterPlayLog, verboseScheduleStartLog;

    /**
     * isMaster is copied from preferences in finishedSchedule; timerRunning gates playNext;
     * inProgress keeps one playNext from overlapping another.
     */
    static Boolean isMaster = false, timerRunning = false, inProgress = false;
    /**
     * Emptied and refilled from the "medias" string on every MSG_ZONE.
     */
    public static ArrayList<MediaItem> MediaItems = new ArrayList<>();

    /**
     * Handler behind the service Messenger; the no-argument super() ties it to the Looper of the
     * thread that creates it, which is the thread running onBind.
     */
    public static class MakeScheduleHandler extends Handler {
        private Context appContext;

        MakeScheduleHandler(Context context) {
            super();
            // The static context keeps the application context rather than the service itself,
            // since the static field outlives one binding.
            appContext = context.getApplicationContext();
            MakeScheduleService.context = appContext;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MakeScheduleMessengerMSGTypes.MSG_REGISTER: {
                    // Later UI messages, including SHOW_WAIT_VIEW and the play commands, go to
                    // this replyTo Messenger.
                    uiMessenger = msg.replyTo;
                    Log.i("MSG", "schedule - hello");
                    break;
                }

                // Expects bundle keys rebootHour, rebootMinute, zone and medias, where medias
                // holds MediaItem JSON joined by "---"; "{a}---{b}" gives two items. A missing
                // rebootHour reads as 0; a missing medias makes split throw, which is caught
                // below, and no schedule is made.
                case MakeScheduleMessengerMSGTypes.MSG_ZONE: {
                    try {
                        Utils.writeToLog(context, context.getClass().getName(), "Information received from UI thread.");

                        if (!MediaItems.isEmpty()) {
                            MediaItems.clear();
                        }

                        int hours = msg.getData().getInt("rebootHour");
                        int minutes = msg.getData().getInt("rebootMinute");
                        zone = ZoneItem.parseJSONStatic(msg.getData().getString("zone"), appContext);
                        String[] jsonarr = msg.getData().getString("medias").split("---");

                        for (String aJsonArr : jsonarr) {
                            MediaItem mi = MediaItem.parseJSONStatic(aJsonArr, appContext);
                            addMediasToList(mi);
                        }

                        // The old list must be emptied here because makeScheduleForMedia builds
                        // only when the list is empty.
                        if (ListOfSchedules.getInstance(context).getList().size() > 0) {
                            Utils.writeToLog(context, context.getClass().getName(), "Deleting existing schedule.");
                            ListOfSchedules.getInstance(context).getList().clear();
                        }

                        Utils.writeToLog(context, context.getClass().getName(), "Calling the method which will make the schedule.");

                        makeScheduleForMedia(hours, minutes);
                    } catch (Exception e) {
                        Utils.writeToLog(context, context.getClass().getName(), "MakeScheduleService " + e.getCause());
                    }
                    break;
                }

                // Stops everything in order: cancel schedule creation, reset CreateSchedule's
                // timing state, save the current list to a text file, clear the list and
                // isFinished, then stop the service, which leads to onDestroy.
                case MakeScheduleMessengerMSGTypes.MSG_STOP_TIMER: {
                    CreateSchedule.cancelScheduleCreation();

                    CreateSchedule.startMillis = 0;
                    CreateSchedule.endMillis = 0;
                    CreateSchedule.scheduleReady = false;
                    CreateSchedule.creationTimeMillis = 0;

                    MediaItems.clear();

                    // Written before the clear below, since both use the same list.
                    createAScheduleTextFile(ListOfSchedules.getInstance(context).getList());

                    ListOfSchedules.getInstance(context).getList().clear();
                    // With isFinished false, UDPClient drops every incoming command.
                    ListOfSchedules.isFinished = false;

                    Intent i = new Intent(context, MakeScheduleService.class);
                    context.stopService(i);
                    break;
                }

                default:
                    super.handleMessage(msg);
            }
        }
    }

    private static void addMediasToList(MediaItem mi) {
        MediaItems.add(mi);

        Log.e("msg", " duration " + mi.getPlaytimeinMS());
    }

    public static void createAScheduleTextFile(List<Schedule> scheduleList) {
        PreferencesHelper sbpPrefs = new PreferencesHelper(context);

        File root = new File(sbpPrefs.getSbpPath()+"/Schedule");

        if(!root.exists()) {
            try {
                root.mkdirs();
            } catch(Exception ignored) {}
        }

        File sFile = new File(root, "schedule.txt");

        if(sFile.exists()) {
            boolean deleteSuccessful = sFile.delete();

            if(deleteSuccessful) {
                Log.i("INFO", "Deleting of old file is OK.");

                try {
                    boolean creationSuccessful = sFile.createNewFile();
                    if(creationSuccessful){
                        Log.i("INFO","Creation of file is OK.");
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        } else {
            try {
                boolean creationSuccessful = sFile.createNewFile();
                if(creationSuccessful){
                    Log.i("INFO","Creation of file is OK.");
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        try {
            // FileWriter opened without append truncates the file, so old contents are replaced
            // even when the delete above did not succeed.
            FileWriter writer = new FileWriter(sFile.getAbsolutePath());

            for (int i = 0; i < scheduleList.size(); i++) {
                Schedule s = scheduleList.get(i);

                String data = "Media Name: "+s.fileName + "\t";
                data += "Start Time: " + s.startTime + "\t";
                data += "End Time: " + s.endTime + "\n";

                writer.write(data);
            }

            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares play by schedule once the UI is registered. A follower has SHOW_WAIT_VIEW sent to
     * the UI and starts a UDPClient to relay the master's commands. Both roles clear the id and
     * index so the next tick begins at entry 0 in the first-media branch, and timerRunning lets
     * playNext act.
     */
    public static void finishedSchedule() {
        if (uiMessenger == null)
            return ;

        PreferencesHelper sbpPrefs = new PreferencesHelper(context);

        if (!sbpPrefs.getMaster()) {
            Message msg = Message.obtain(null, MakeScheduleMessengerMSGTypes.SHOW_WAIT_VIEW, 0, 0);

            try {
                uiMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Utils.writeToLog(context, context.getClass().getName(), "About to start timer for playing by schedule.");

        isMaster = sbpPrefs.getMaster();

        schedules = ListOfSchedules.getInstance(context).getList();

        Log.e("MSG", "TIMER size of schedule list " + schedules.size());
        if (sbpPrefs.getVerboseLog() == 1)
            Utils.writeToLog(context, context.getClass().getName(), "TIMER size of schedule list "+schedules.size());

        if (!isMaster) {
            Utils.writeToLog(context, context.getClass().getName(), "Start UDP client for device");
            Log.i("MSG", "Starting UDP client for schedule");

            udpClient = new UDPClient(zone, context);
            // Set before execute so doInBackground sends its relayed commands to the UI.
            udpClient.messenger = uiMessenger;
            udpClient.execute();
        }

        currentMediaId = 0;
        currentIndex = 0;

        timerRunning = true;
    }

    /**
     * Builds only when the list is empty; MSG_ZONE empties it just before calling this.
     */
    private static void makeScheduleForMedia(int hours, int minutes) {
        Utils.writeToLog(context, context.getClass().getName(), "Start of schedule making.");

        if (ListOfSchedules.getInstance(context).getList().size() == 0) {
            Log.e("MSG", "MEDIAITEMS SIZE " + MediaItems.size());
            CreateSchedule.createSchedule(context, MediaItems, hours, minutes);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("onBind", "MakeScheduleService");

        // Each bind makes a new handler, and its constructor resets the static context.
        serviceMessenger = new Messenger(new MakeScheduleHandler(this));
        return serviceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Starts the loop after 50 ms; each later run reposts itself every 500 ms. Each call adds
        // another chain of posts, and removeCallbacks in onDestroy removes them all.
        // START_NOT_STICKY keeps the system from restarting the service after it is killed.
        myHandler.postDelayed(myRunnable, 50);
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Utils.writeToLog(context, context.getClass().getName(), "Stopping timer for playing by schedule.");

        // A follower's listener is cancelled and its socket closed; the master has no listener
        // here.
        if (!isMaster) {
            Utils.writeToLog(context, context.getClass().getName(), "Stop UDP client for device");
            Log.i("MSG", "Stop UDP client for device");
            if (udpClient != null) {
                udpClient.cancel(true);
                // a client waits in receive: closing the socket that listens ends it
                if (UDPClient.server_socket != null) UDPClient.server_socket.close();
            }
        }

        myHandler.removeCallbacks(myRunnable);

        Utils.writeToLog(context, context.getClass().getName(), "Stop schedule timer for device");

        // Clearing position and timerRunning means a tick already queued returns at once and a
        // later start begins from the first entry.
        currentMediaId = 0;
        currentIndex = 0;

        timerRunning = false;
    }

    /**
     * One loop tick. If the schedule is ready and its creation time lies more than 60 000 ms after
     * now, a reboot is asked of the manager app when it exists. Otherwise a follower only keeps
     * its UDPClient alive, while the master matches the clock against entries and sends commands.
     */
    private static void playNext() {
        if (!timerRunning)
            return ;

        PreferencesHelper sbpPrefs = new PreferencesHelper(context);

        // A tick that finds another one still in progress does nothing; the flag is cleared at the
        // end.
        if (inProgress)
            return ;
        inProgress = true;

        if (CreateSchedule.isScheduleReady() && (CreateSchedule.creationTimeMillis - System.currentTimeMillis()) > 60000) {
            Utils.writeToLog(context, context.getClass().getName(), "Reboot from timer");

            if (Utils.spbManagerExists(context))
                Utils.sendSettingsToSBPManager("reboot");
        } else {
            if (!isMaster) {
                if (!UDPClient.isRunning()) {
                    // No new listener is started after one ended by cancellation, so onDestroy's
                    // cancel is not undone here.
                    if (!UDPClient.isCancel()) {
                        Log.i("Info", "UDP is not running - start new udp client");

                        udpClient = new UDPClient(zone, context);
                        udpClient.messenger = uiMessenger;
                        udpClient.execute();
                    } else {
                        Log.i("Info", "UDP is cancelled.");
                    }
                } else {
                    Log.i("Info", "UDP is running");
                }
            } else {
                // The clock is read 500 ms ahead, the same lead given as start time in every
                // command sent, so an entry is acted on half a second before it begins.
                long nextTickMillis = System.currentTimeMillis() + 500;

                // Fixed-width, zero-padded HH:mm:ss.SSS strings sort like times within one day,
                // e.g. "09:59:59.900" < "10:00:00.000"; comparing them with startTime and endTime
                // is time order only when those share this format.
                SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS", Locale.UK);
                String curr = format.format(nextTickMillis);

                try {
                    // Entries before currentIndex are never checked, so after a wrap to 0 the scan
                    // covers the whole list again.
                    for (int i = currentIndex; i < schedules.size(); i++) {
                        if (curr.compareTo(schedules.get(i).startTime) >= 0 && curr.compareTo(schedules.get(i).endTime) <= 0) {

                            if (sbpPrefs.getVerboseLog() == 1)
                                verboseCurrentTimeLog = "---  Verbose: Current Time:  " + curr + " is in between start time: " + schedules.get(i).startTime + " and end time: " + schedules.get(i).endTime + "of schedule element at index " + i;

                            currentIndex = i;

                            if (sbpPrefs.getVerboseLog() == 1)
                                verboseIndexLog = "---  Verbose: Current Index : " + currentIndex;

                            // First match since a reset: the entry is played at once and the one
                            // after it preloaded. No break follows, so the scan goes on with the
                            // next index.
                            if (currentMediaId == 0) {
                                currentMediaId = schedules.get(i).id;
                                currentStartTime = schedules.get(i).startTime;
                                currentStartMillis = System.currentTimeMillis() + 500;
                                MessageFunction.sendUdpMessage(context, "PRELOAD_AND_PLAY_FIRST_MEDIA-" + i);
                                MessageFunction.sendMessengerMessage(uiMessenger, MakeScheduleMessengerMSGTypes.PRELOAD_AND_PLAY_FIRST_MEDIA, currentMediaId, Long.toString(currentStartMillis));

                                if (sbpPrefs.getVerboseLog() == 1)
                                    verbosePreloadLog = "---  Verbose: Preload and Play > Current Media Id  : " + currentMediaId + " Current Start Time: " + currentStartTime + " at index: " + i;

                                // Wraps at the end: with 3 entries and currentIndex 2, the next
                                // index is 0.
                                nextIndex = (currentIndex + 1 >= schedules.size()) ? 0 : currentIndex + 1;
                                currentIndex = nextIndex;
                                nextMediaId = schedules.get(nextIndex).id;
                                nextStartTime = schedules.get(nextIndex).startTime;
                                nextStartMillis = System.currentTimeMillis() + 500;
                                MessageFunction.sendUdpMessage(context, "PRELOAD_NEXT_MEDIA-" + nextIndex);
                                MessageFunction.sendMessengerMessage(uiMessenger, MakeScheduleMessengerMSGTypes.PRELOAD_NEXT_MEDIA, nextMediaId, Long.toString(nextStartMillis));

                                if (sbpPrefs.getVerboseLog() == 1)
                                    verboseNextMediaLog = "---  Verbose: Preload Next Media > Next Media Id  : " + nextMediaId + " Next Start Time: " + nextStartTime + " at index: " + nextIndex;

                                if (sbpPrefs.getVerboseLog() == 1)
                                    Utils.writeToLog(context, context.getClass().getName(), "\n" + verboseCurrentTimeLog + "\n" + verboseIndexLog + "\n" + verbosePreloadLog + "\n" + verboseNextMediaLog);
                            } else if (!schedules.get(i).startTime.equals(currentStartTime)) {
                                if (sbpPrefs.getVerboseLog() == 1)
                                    verboseScheduleStartLog = "---  Verbose: Schedule Start Time: " + schedules.get(i).startTime + " Current Time: " + currentStartTime;

                                // A matching entry whose start differs from the one playing means
                                // the preloaded entry has begun. Example: A 10:00:00–10:00:10, B
                                // 10:00:10–10:00:20; once A is playing, index is 1, and when the
                                // look-ahead reaches 10:00:10.000, B matches, PLAY_NEXT_MEDIA-1 is
                                // sent and entry 0 is preloaded.
                                MessageFunction.sendUdpMessage(context, "PLAY_NEXT_MEDIA-" + currentIndex);
                                MessageFunction.sendMessengerMessage(uiMessenger, MakeScheduleMessengerMSGTypes.PLAY_NEXT_MEDIA, nextMediaId, Long.toString(nextStartMillis));

                                // The preloaded values become current before the next entry is
                                // chosen, so the comparison above next uses B's start time.
                                currentMediaId = nextMediaId;
                                currentStartTime = nextStartTime;

                                if (sbpPrefs.getVerboseLog() == 1)
                                    verbosePlayPreloadedLog = "---  Verbose: Play Preloaded Media > Preloaded Media Id  : " + currentMediaId + " Preloaded Start Time: " + nextTickMillis + " at index: " + currentIndex;

                                nextIndex = (currentIndex + 1 >= schedules.size()) ? 0 : currentIndex + 1;
                                currentIndex = nextIndex;
                                nextMediaId = schedules.get(nextIndex).id;
                                nextStartTime = schedules.get(nextIndex).startTime;
                                nextStartMillis = System.currentTimeMillis() + 500;
                                MessageFunction.sendUdpMessage(context, "PRELOAD_NEXT_MEDIA-" + nextIndex);
                                MessageFunction.sendMessengerMessage(uiMessenger, MakeScheduleMessengerMSGTypes.PRELOAD_NEXT_MEDIA, nextMediaId, Long.toString(nextStartMillis));

                                if (sbpPrefs.getVerboseLog() == 1)
                                    verboseNextMediaAfterPlayLog = "---  Verbose: Preload Next Media > Next Media Id  : " + nextMediaId + " Next Start Time: " + nextStartTime + " at index: " + nextIndex;

                                if (sbpPrefs.getVerboseLog() == 1)
                                    Utils.writeToLog(context, context.getClass().getName(), "\n" + verboseCurrentTimeLog + "\n" + verboseIndexLog + "\n" + verboseScheduleStartLog + "\n" + verbosePlayPreloadedLog + "\n" + verboseNextMediaAfterPlayLog);

                                // Only one switch is made per tick.
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A failure in the scan is logged; inProgress is still cleared below and the
                    // loop keeps running.
                    ex.printStackTrace();
                    Utils.writeToLog(context, context.getClass().getName(), "Exception from timer: " + ex.getCause());
                }
            }
        }

        inProgress = false;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class; every
     * tick runs there.
     */
    private static Handler myHandler = new Handler();

    private static Runnable myRunnable = new Runnable(){
        @Override
        public void run() {
            playNext();
            // Reposted after playNext returns, so ticks are 500 ms apart plus the time playNext
            // takes.
            myHandler.postDelayed(this, 500);
        }
    };
}
