/*
 * Plays a playlist or a multi-zone template inside a fragment and handles commands that arrive
 * while it plays. setupContent decides whether the received content is new, initializeTemplate
 * lays out one ViewFlipper per zone, and loadContentForTemplateZones resolves each zone's media to
 * local files. In normal mode each zone's runnable is posted on the shared static handler and
 * calls normalPlay, which shows the preloaded view, posts itself again after the item's play time
 * and preloads the next eligible item through setUpTypePlayer. In schedule mode a bound
 * MakeScheduleService sends preload and play messages to myHandler instead. Receivers registered
 * in onResume and removed in onPause and onDestroy bring in new content, settings changes,
 * triggers, run-once ticks and screenshot requests.
 */
package esrg.digitalsignage.standbyplayer.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import esrg.digitalsignage.standbyplayer.PlaylistManager;
import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.R;
import esrg.digitalsignage.standbyplayer.WebBrowserActivity;
import esrg.digitalsignage.standbyplayer.bean.ContentType;
import esrg.digitalsignage.standbyplayer.bean.GalleryItem;
import esrg.digitalsignage.standbyplayer.bean.MediaItem;
import esrg.digitalsignage.standbyplayer.bean.PlaylistItem;
import esrg.digitalsignage.standbyplayer.bean.TemplateItem;
import esrg.digitalsignage.standbyplayer.bean.ZoneItem;
import esrg.digitalsignage.standbyplayer.db.DatabaseHelper;
import esrg.digitalsignage.standbyplayer.network.AppController;
import esrg.digitalsignage.standbyplayer.network.MultipartRequest;
import esrg.digitalsignage.standbyplayer.player.mediaTypePlayers.CameraPlayer;
import esrg.digitalsignage.standbyplayer.player.mediaTypePlayers.ImagePlayer;
import esrg.digitalsignage.standbyplayer.player.mediaTypePlayers.VideoPlayer;
import esrg.digitalsignage.standbyplayer.player.mediaTypePlayers.VideoPlayerUpdated;
import esrg.digitalsignage.standbyplayer.player.mediaTypePlayers.WebPagePlayer;
import esrg.digitalsignage.standbyplayer.player.mediaTypePlayers.WebPlayer;
import esrg.digitalsignage.standbyplayer.player.schedule.MakeScheduleMessengerMSGTypes;
import esrg.digitalsignage.standbyplayer.player.schedule.MakeScheduleService;
import esrg.digitalsignage.standbyplayer.services.AlarmReceiverRunOnce;
import esrg.digitalsignage.standbyplayer.services.CustomRetryPolicy;
import esrg.digitalsignage.standbyplayer.services.OverlayShowingService;
import esrg.digitalsignage.standbyplayer.services.trigger.GpioTriggerService;
import esrg.digitalsignage.standbyplayer.singleton.CommandsArrayListSingleton;
import esrg.digitalsignage.standbyplayer.util.DeviceMetrics;
import esrg.digitalsignage.standbyplayer.util.Globals;
import esrg.digitalsignage.standbyplayer.util.SqliteExporter;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Fragment that handles the behaviour of this playback.
 * In this fragment are also handled any received playing commands from the server
 */
public class TemplatePlayer extends Fragment {

    //region Properties
    static public Handler handler;

    /**
     * Static, so one receiver instance is shared by every fragment instance; setPlaylistContents
     * creates it when any zone has a run-once item, and onPause and onDestroy unregister it and
     * set it back to null.
     */
    public static TimeTickReceiver timeTickReceiver;
    /**
     * Messenger to the bound schedule service, set in onServiceConnected; senders check it for
     * null because messages can be sent before the binding completes or after it is lost.
     */
    public static Messenger MakeScheduleMessenger;
    /**
     * Context that setPlaylistContents uses for database and preference access; it is assigned in
     * onCreateView, so setPlaylistContents must not run before the view is created.
     */
    static Context activityContext;
    /**
     * True while the first zone is playing; the zone runnables and TimeTickReceiver set it to
     * false around calls for other zones, so proof-of-play files are only written for the first
     * zone.
     */
    static Boolean mainZoneFlag = true;
    /**
     * Result of the most recent zone load, shared statically; loadContentForTemplateZones
     * overwrites it per zone and then forces it to false if any zone failed.
     */
    static boolean loadSucceeded = true;

    /**
     * One entry per zone from the last loadContentForTemplateZones call, cleared at the start of
     * each call, so the list length equals the zone count of that load.
     */
    static ArrayList<Boolean> zoneLoadResults = new ArrayList<>();
    /**
     * Counts failed content loads across calls; once it exceeds 1, setupContent stops falling
     * back, shows the waiting view, retries the download after a minute and resets it to 0.
     */
    static long failedLoadCount;
    /**
     * Messenger that the schedule service replies to; it wraps a myHandler on the main looper and
     * is sent to the service by setUI in the register message.
     */
    Messenger replyMessenger;
    Activity hostActivity;
    public PreferencesHelper prefsLog;
    /**
     * Shared waiting layout inflated once in onCreateView; viewWait shows it over the whole
     * background, and handleNonEligible puts it into a zone's flipper with the non-eligible tag.
     */
    View waitingView;
    private View rootView;

    DisplayMetrics displayMetrics;
    private ContentReceiver contentReceiver;
    /**
     * Text field inside waitingView; the receivers and setupContent change its message to explain
     * why the player is waiting.
     */
    TextView warningTextView;

    private SettingsReceiver settingsReceiver;
    private AlarmReceiverRunOnce alarmReceiverRunOnce;
    private RebootSettingsReceiver rebootSettingsReceiver;
    private MessageReceiver messageReceiver;
    private ScreenShotReceiver screenShotReceiver;
    /**
     * When true, setupContent reloads content even if the id and update time match the loaded
     * content; it is cleared each time a reload starts.
     */
    private boolean errorHappened = false;
    /**
     * Set by onResume and ContentReceiver and passed to WebPlayer.initWeb, then cleared after the
     * first web item is built, so only the first web view after a resume or content change gets
     * that flag.
     */
    boolean webInitPending = false;
    /**
     * Content id, update time and content type kept from the last onResume or ContentReceiver
     * call, so RebootSettingsReceiver can rebuild the same content later.
     */
    long pendingContentId;
    long pendingContentUpdate;
    /**
     * False after pausePlayer; the playback paths only post the next runnable while it is true,
     * and setupContent uses it to decide whether unchanged content needs restarting.
     */
    private boolean running = true;
    /**
     * Result of the last loadContentForTemplateZones call made by setupContent; it defaults to
     * true so unknown content types go straight to the success branch.
     */
    private boolean contentLoaded = true;
    /**
     * Id and update time of the content currently laid out; setupContent compares incoming content
     * against them to skip reloading identical content.
     */
    private long contentID;
    private long contentUpdateTime;
    long pendingContentType;

    /**
     * Holds a content type id, stored by setupContent after a successful load and passed to
     * getContentFromWeb when a retry must download content again.
     */
    public long lastPlayedContent;

    /**
     * Sixteen animations loaded in onCreateView as in and out pairs; setUpTypePlayer indexes it by
     * transition id, so the load order decides which transition each id plays.
     */
    private final List<Animation> animationList = new ArrayList<>();
    private final TemplateItem templateItem = new TemplateItem();
    private final PlaylistItem playlistItem = new PlaylistItem();
    /**
     * Root zone holder; its all list carries every zone of the current content, and each zone
     * carries its own media list, flipper, runnable, counters and players.
     */
    public final ZoneItem zoneItem = new ZoneItem();
    private final MediaItem mediaItem = new MediaItem();
    /**
     * When true, normalPlay shows the next item but does not post the zone runnable again, which
     * stops the rotation after the current item.
     */
    boolean skipScheduling = false;
    /**
     * Start offset handed to the video players in normal mode; it stays at its initial 0 in the
     * shown code.
     */
    long playbackOffset = 0;
    private int periodicRunOnce = 0;
    /**
     * Cleared when building an image view throws; both playback paths then skip posting the next
     * runnable, so rotation halts on that item until another image is built successfully.
     */
    boolean imageOk = true;
    /**
     * Id of the last video built in schedule mode; with a single-item zone and an existing updated
     * player, the same video is reused instead of creating a new view.
     */
    long lastVideoItemId = 0;
    /**
     * Set after a triggered or run-once item is shown; the next normalPlay pass clears the zone's
     * itemToPlay and triggerTime, so another trigger can take effect.
     */
    Boolean resetPending = false;
    /**
     * Becomes "1" once a trigger of type 4 has run, after which TriggerReceiver schedules
     * acknowledgements for matching trigger items; nothing in the shown code resets it.
     */
    String triggerCommand = "-1";
    /**
     * Accumulates the keyboard trigger properties of checked media; the whole set is saved
     * comma-joined in preferences, so it grows across checks and is not cleared here.
     */
    Set<String> keyboardProperties = new HashSet<>();
    /**
     * Filled by setPlaylistContents with true for each trigger item seen while the keyboard
     * trigger preference is off; it decides whether the trigger receiver and GPIO service are
     * started.
     */
    List<Boolean> triggerFlags = new ArrayList<Boolean>();
    Bitmap screenshotBitmap;
    Boolean screenshotFailed = false;
    /**
     * Tracks the schedule service binding; it is set by the connection callbacks and cleared after
     * unbindService, and several paths only unbind or message the service while it is true.
     */
    Boolean serviceBound =false;
    private double screenWidth, screenHeight;
    /**
     * One layout parameter object shared by every zone flipper, so all flippers fill their zone
     * container.
     */
    private final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * Root layout of the player; zones, background images and the waiting view are all added to it
     * and it is cleared before each new layout.
     */
    private RelativeLayout bgLayout;


    /**
     * Zone that schedule mode plays in; startPlayer sets it to the first zone and myHandler uses
     * it for all schedule messages.
     */
    ZoneItem scheduleZone;
    /**
     * Index of the in animation chosen by setUpTypePlayer; the out animation is the entry right
     * after it.
     */
    int transitionIndex;
    ZoneItem firstZone;
    long firstMediaId, nextMediaId;
    /**
     * Bound in startBackgroundProcess; once connected it stores the messenger, registers the reply
     * messenger through setUI and then starts the player, so startPlayer runs only after a
     * connection exists.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceBound = true;
            Utils.writeToLog(getActivity(),getActivity().getClass().getName(),"Schedule service is bounding.");
            Log.e("MSG","Bounding");
            // The IBinder is wrapped in a Messenger, so all communication with the schedule
            // service is by Message objects whose what values come from
            // MakeScheduleMessengerMSGTypes.
            MakeScheduleMessenger = new Messenger(service);
            if (MakeScheduleMessenger!=null)
            {
                setUI();
                startPlayer();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            // Only the flag is cleared; MakeScheduleMessenger keeps its old value, so senders that
            // only check it for null may still try to send.
            serviceBound = false;
            Log.i("MSG","Service is disconnected.");
        }
    };
    /**
     * Id of the item requested by the latest PRELOAD_NEXT_MEDIA message.
     */
    long preloadMediaId;
    /**
     * Play time in milliseconds of the item shown by playFirstMediaORSpecialMedia; it sets the
     * delay of the next runnable and is the offset used to check the following item's eligibility.
     */
    long currentPlaytime;
    //endregion

    public TemplatePlayer() {
    }

    //region Private Methods
    private void _startPlayer(PreferencesHelper prefsLog) {
        // if not in schedule mode, start player
        if (prefsLog.getPlaybackType() != PlaybackType.SCHEDULE.getValue()) {
            // Outside schedule mode playback starts directly. In schedule mode the first call
            // binds and starts the schedule service, and the connection callback calls
            // startPlayer; later calls with the service bound start playing at once.
            PlaylistManager.getInstance(getActivity().getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.PLAYING, " Start player | Player content is OK!");
            startPlayer();
        }
        // if player is in schedule mode
        else {
            // service is not bound
            if (!serviceBound){
                // Verbose logging is enabled only when the preference value is exactly 1.
                if (prefsLog.getVerboseLog()==1) {
                    Utils.writeToLog(getActivity(), getActivity().getClass().getName(), "Verbose: Schedule > Start background process > Service not bound.");
                    Log.v("MSG", "Verbose: Schedule > Start background process > Service not bound.");
                }
                PlaylistManager.getInstance(getActivity().getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.IDLE, " Making schedule for player...");
                // Playback does not start here; startPlayer runs from onServiceConnected after the
                // binding succeeds.
                startBackgroundProcess();
            }
            // service is bound
            else {
                if (prefsLog.getVerboseLog()==1) {
                    Utils.writeToLog(getActivity(), getActivity().getClass().getName(), "Verbose: Schedule > Start player > Service is bound");
                    Log.v("MSG", "Verbose: Schedule > Start player > Service is bound");
                }
                PlaylistManager.getInstance(getActivity().getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.PLAYING, " Start player | Player content is OK!");
                startPlayer();
            }
        }
    }

    /**
     * Decides whether an item may play now, with the check time optionally shifted by playOffset
     * milliseconds. Run-once and trigger items are never eligible for normal rotation; otherwise
     * day of month, weekday, month, week recurrence, start and end date, and daily time window
     * must all pass.
     */
    private boolean checkEligibleItem(MediaItem media, Long playOffset) {
        PreferencesHelper prefs = new PreferencesHelper(getActivity().getApplicationContext());
        int runOnce = media.getRunOnce();
        // Run-once items are only played by runOnce or TriggerReceiver, never picked by the normal
        // rotation.
        if (runOnce > 0){
            return false;
        }
        // Trigger type 2 stores the item's property in the keyboard property list and type 1
        // stores it as the GPIO property, so the input handlers know what to listen for before the
        // item is rejected below.
        if (media.getdsatrigger() > 0 && media.getTrigger_type() == 2){
            String trigger_property = media.getTrigger_property();
            keyboardProperties.add(trigger_property);
            prefs.setKeyboardProperty(TextUtils.join(",", keyboardProperties));
            prefs.savePreferences();
        }
        if (media.getdsatrigger() > 0 && media.getTrigger_type() == 1){
            prefs.setGpioProperty(media.getTrigger_property());
            prefs.savePreferences();
        }

        // Any item with a positive trigger flag and trigger type is skipped here; it only plays
        // when TriggerReceiver fires.
        if(media.getdsatrigger() > 0 && media.getTrigger_type() > 0){
            return false;
        }
        // Calendar fields below use the device's default time zone and are not shifted by
        // playOffset, so the date masks always test the current date.
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault());
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int dayIndex = currentDay - 1;
        int everyDay = 1;

        // Each mask uses one bit per value, and 0 means no restriction. For the 5th of a month
        // dayIndex is 4, so bit value 16 must be set in getDays; a mask of 20 (16 plus 4) allows
        // the 3rd and the 5th.
        if (media.getDays() > 0) {
            everyDay = (int)Math.pow(2, dayIndex) & media.getDays();
        }

        int currentWeekday = calendar.get(Calendar.DAY_OF_WEEK);
        int weekdayIndex = currentWeekday - 1;
        int everyWeekDay = 1;

        // Calendar numbers Sunday as 1, so Sunday tests bit value 1 and Saturday bit value 64.
        if (media.getWeekDays() > 0) {
            everyWeekDay = (int)Math.pow(2, weekdayIndex) & media.getWeekDays();
        }

        int currentMonth = calendar.get(Calendar.MONTH);
        int everyMonth = 1;

        // Calendar months start at 0, so January tests bit value 1 and December bit value 2048.
        if (media.getYearMonths() > 0) {
            everyMonth = (int)Math.pow(2, currentMonth) & media.getYearMonths();
        }

        int answerWeek = 0;

        // Week recurrence is only applied when a start date is enabled; otherwise answerWeek stays
        // 0 and this condition passes.
        if (media.getStartDateTimeEnabled() == 1) {

            // Current Year
            int currentYear = calendar.get(Calendar.YEAR);
            int currentWeekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);

            DateTime compareAgainstDate = new DateTime();

            // The stored start time is shifted by the offset so an item being checked ahead of
            // time is compared as if that time had already passed.
            if (playOffset != null) {
                compareAgainstDate = new DateTime(media.getStartDateTime().getMillis() + playOffset);
            } else {
                compareAgainstDate = media.getStartDateTime();
            }

            // Weeks are counted as 52 per year. Start in week 10 of the current year, today in
            // week 14, recurrence 2: 14 minus 10 is 4 and 4 mod 2 is 0, so the item plays in weeks
            // 10, 12, 14; a recurrence of 0 would divide by zero.
            int yearsDiff = currentYear - compareAgainstDate.getYear();
            int weeksDiff = yearsDiff * 52;

            int actualCurrentNumberOfWeek = currentWeekOfYear + weeksDiff;
            int answer = actualCurrentNumberOfWeek - compareAgainstDate.toGregorianCalendar().get(Calendar.WEEK_OF_YEAR);

            answerWeek = answer % media.getWeekRecurrence();

        }


        // All four date conditions must hold; a zero from any mask means the item is not eligible
        // today.
        if (everyDay > 0 && everyWeekDay > 0 && answerWeek == 0 && everyMonth > 0) {

            boolean startDate = true;

            DateTime mediaStartDT;
            if(playOffset != null) {
                mediaStartDT = new DateTime(media.getStartDateTime().getMillis() + playOffset);
            } else {
                mediaStartDT = media.getStartDateTime();
            }

            // Seconds of the start time are cut to 0 before comparing, so an item starting at
            // 10:15:40 counts from 10:15:00; the item only becomes eligible once now is strictly
            // after that instant.
            if (media.getStartDateTimeEnabled() == 1) {

                DateTime now = new DateTime();
                if(playOffset != null) {
                    now = now.plusMillis(playOffset.intValue());
                } else {
                    now.plusMillis(0);
                }

                mediaStartDT = mediaStartDT.secondOfMinute().setCopy(0);
                if (now.getMillis() <= mediaStartDT.getMillis()) {
                    String filename = media.fileName;
                    String timeNow = "" + now.getHourOfDay() + ":" + now.getMinuteOfHour() + ":" + now.getSecondOfMinute();
                    Log.i("scheduleTime", filename + " : - " + timeNow);
                    timeNow = "" + mediaStartDT.getHourOfDay() + ":" + mediaStartDT.getMinuteOfHour() + ":" + mediaStartDT.getSecondOfMinute();
                    Log.i("scheduleTime", filename + " : - " + timeNow);

                    startDate = false;
                }
            }

            DateTime mediaEndDT;

            if(playOffset != null) {
                mediaEndDT = new DateTime(media.getEndDateTime().getMillis() + playOffset);
            } else {
                mediaEndDT = media.getEndDateTime();
            }

            boolean endDate = true;

            // The end check is inclusive: exactly at the end instant the item is still eligible,
            // and only a later time makes it ineligible.
            if (media.getEndDateTimeEnabled() == 1) {
                Calendar roundCal = Calendar.getInstance();

                if(playOffset != null) {
                    roundCal.setTimeInMillis(calendar.getTimeInMillis() + playOffset);
                } else {
                    roundCal.setTimeInMillis(calendar.getTimeInMillis());
                }

                if (roundCal.getTimeInMillis() > mediaEndDT.getMillis()) {
                    endDate = false;
                }
            }

            boolean everyTime = false;
            if (startDate && endDate) {
                everyTime = true;
            }

            // The window uses minutes since midnight and ignores playOffset. For 08:00 to 17:00
            // (480 to 1020), 12:00 is 720 and allowed and 17:00 is 1020 and rejected, since the
            // end is exclusive.
            boolean allTime = true;
            if (media.getPlayAtTimeWindow() == 1) {
                Log.e("MSG", "ID " + media.getId());
                int currentTime = calendar.get(Calendar.HOUR_OF_DAY) * 60;
                currentTime +=  calendar.get(Calendar.MINUTE);

                int startTime = (media.getPlayAtStart().getHourOfDay()) * 60;
                startTime += media.getPlayAtStart().getMinuteOfHour();

                int endTime = (media.getPlayAtEnd().getHourOfDay()) * 60;
                endTime += media.getPlayAtEnd().getMinuteOfHour();

                // When start is after end the window crosses midnight. For 22:00 to 06:00 (1320 to
                // 360), 23:00 is 1380 and allowed, while 12:00 is 720, which is not before 360 yet
                // is before 1320, so it is rejected.
                if (startTime <= endTime) {
                    if (currentTime < startTime || currentTime >= endTime) {
                        allTime = false;
                    }
                } else {
                    if (currentTime >= endTime && currentTime < startTime) {
                        allTime = false;
                    }
                }
            }



            // The item passes only when both the date range and the daily time window allow it.
            if (everyTime && allTime) {
                return true;
            }

        }


        return false;
    }
    /**
     * Returns whether the content id exists in the local database for its type; any type other
     * than playlist or template counts as found. A false result makes setupContent show the
     * waiting view and download the content again.
     */
    private boolean checkForEmptyContent(long content_id, long content_type_id) {
        boolean noMessage = true;
            if (content_type_id == ContentType.PLAYLIST.getValue()) {
                noMessage = playlistItem.localItemById(getActivity(), content_id);
            } else if (content_type_id == ContentType.TEMPLATE.getValue()) {
                noMessage = templateItem.localItemById(getActivity(), content_id);
            }
        return noMessage;
    }
    /**
     * Builds a VideoPlayerUpdated for the item and adds its view to the zone flipper. If initVideo
     * fails the error is reported and logged, but the view is still added, so the flipper keeps
     * the same child count as for a working video.
     */
    private void createNewVideoPlayer(ZoneItem zoneItem, MediaItem mediaItem, Handler myHandler , Boolean singleItemPlaylist, GalleryItem galleryItem, long playbackOffset, boolean specialMedia) {
        zoneItem.videoPlayerUpdated = new VideoPlayerUpdated(getActivity());
        if (!zoneItem.videoPlayerUpdated.initVideo(mediaItem, singleItemPlaylist, myHandler, zoneItem.runnable,playbackOffset))
        {
            Log.e("Video ", "NOT OK");
            PlaylistManager.getInstance(getActivity().getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR, galleryItem.getFilename()+ " cannot play because of a generic error, thrown by codec or compatibility issues.");
            Utils.writeToLog(getContext(), getContext().getClass().getName(), galleryItem.getFilename()+" cannot play because of a generic error, thrown by codec or compatibility issues.");
        }
        zoneItem.viewFlipper.addView(zoneItem.videoPlayerUpdated.getVideoViewUpdated());
        Log.e("Video created",galleryItem.getFilename());
        if (zoneItem.videoPlayerUpdated.getVideoViewUpdated().isAvailable())
            Log.i("info","yes");

    }
    /**
     * Builds the older VideoPlayer and adds its view to the zone flipper; the running flag and the
     * zone runnable are handed over so the player itself can continue the rotation.
     */
    private void createOldVideoPlayer(ZoneItem zoneItem, MediaItem mediaItem, Boolean singleItemPlaylist, Handler myHandler, Boolean running, long playbackOffset) {
        // initialize video player
        zoneItem.videoPlayer= new VideoPlayer(getActivity());
        zoneItem.videoPlayer.initVideo(mediaItem, running, myHandler, zoneItem.runnable, singleItemPlaylist, playbackOffset);
        zoneItem.viewFlipper.addView(zoneItem.videoPlayer.getVideo());
    }

    /**
     * BitmapDrawables return their own bitmap. Other drawables are drawn at 200 by 300 pixels on a
     * new 900 by 600 bitmap filled with the same colour viewWait uses, whatever their intrinsic
     * size.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        Bitmap bitmap = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
        String url1="https://image.shutterstock.com/image-illustration/illustration-international-passengers-infrared-thermal-600w-1640970700.jpg";
        Bitmap sBitmap=grabImageFromUrl(url1);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xff5d953c);
        drawable.setBounds(0,0,200,300);
        drawable.draw(canvas);

        return bitmap;
    }
    /**
     * The zone counter has already moved past the item now showing, so the item on screen is the
     * one before it; with 4 items and a counter of 0 this wraps to index 3. A null link becomes an
     * empty string.
     */
    private String getCurrentItemUrl(ZoneItem zone) {
        int previousCounter = zone.counter - 1;
        int counter = 0;
        if (previousCounter < 0) {
            counter = zone.mediaItem.all.size() - 1;
        } else {
            counter = previousCounter;
        }

        String url = zone.mediaItem.all.get(counter).getShortcutUrl();

        if (url == null) {
            url = "";
        }

        return url;
    }
    /**
     * Uses the same previous-index rule as getCurrentItemUrl to get the file name of the item on
     * screen, returning an empty string instead of null.
     */
    private String getFilename(ZoneItem zone) {
        int previousCounter = zone.counter - 1;
        int counter = 0;
        if (previousCounter < 0) {
            counter = zone.mediaItem.all.size() - 1;
        } else {
            counter = previousCounter;
        }
        GalleryItem galleryItem = new GalleryItem();
        galleryItem.localItemById(getContext(), mediaItem.getGalleryId());
        String filename = zone.mediaItem.all.get(counter).getFileName();
        if (filename == null) {
            filename = "";
        }
        return filename;
    }
    /**
     * Opens a GET connection and returns its body stream only for a 200 response; any other status
     * or an exception during the request yields null, so callers must check the result.
     */
    public static InputStream getHttpConnection(String urlString) throws  IOException {
        InputStream stream = null;
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();
        try {
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.setRequestMethod("GET");
            httpConnection.connect();
            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                stream = httpConnection.getInputStream();
            }
        }
        catch (
                Exception ex)
        {
            ex.printStackTrace();
            System.out.println("downloadImage"+ ex.toString());
        }
        return stream;
    }
    /**
     * The last item whose id matches is stored on the fragment's own zoneItem.itemToPlay and
     * returned; when no id matches, whatever that field held before is returned.
     */
    private MediaItem getMedia(ZoneItem zoneItem, long id){
        for (MediaItem mItem : zoneItem.mediaItem.all) {
            if (mItem.getId() == id) {
                this.zoneItem.itemToPlay = mItem;
            }
        }
        return this.zoneItem.itemToPlay;
    }
    /**
     * Starting at the zone counter, walks the list until an item passes checkEligibleItem,
     * counting misses in nonEligible. With 3 items and none eligible, the fourth miss makes
     * nonEligible 4, which exceeds the size, and null is returned.
     */
    private MediaItem getNextEligibleItem(ZoneItem zone, Long playOffset) {
        MediaItem mNextItem = zone.mediaItem.all.get(zone.counter);
        if (!checkEligibleItem(mNextItem, playOffset)) {
            zone.nonEligible++;
            // The counter is not reset on failure, so handleNonEligible can see nonEligible above
            // the list size and switch to the waiting view.
            if (zone.nonEligible > zone.mediaItem.all.size()) {
                mNextItem = null;
            } else {
                zone.counter++;
                if (zone.counter >= zone.mediaItem.all.size()) {
                    zone.counter = 0;
                }
                mNextItem = getNextEligibleItem(zone, playOffset);
            }
        } else {
            // A successful find clears the miss count and leaves the counter on the chosen item;
            // callers advance the counter themselves after showing it.
            zone.nonEligible = 0;
        }
        return mNextItem;
    }
    /**
     * Same lookup as getMedia, but it fills nextItemToPlay on the fragment's zoneItem; an unknown
     * id returns the previous value of that field.
     */
    private MediaItem getNextMedia(ZoneItem zoneItem, long id){

        for (MediaItem mItem : zoneItem.mediaItem.all) {
            if (mItem.getId() == id) {
                this.zoneItem.nextItemToPlay = mItem;
            }
        }
        return this.zoneItem.nextItemToPlay;
    }
    /**
     * Draws three white centred lines of 20 pixel text, 30 pixels apart around the canvas centre,
     * with the given text on the last line.
     */
    public static Drawable getTextDrawable(String text) {

        Shape sh = new Shape() {

            @Override
            public void draw(Canvas canvas, Paint paint) {
                paint.setColor(Color.WHITE);
                paint.setTextSize(20);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("Screenshot while playing video is not supported on this device.",
                        canvas.getWidth() / 2,
                        canvas.getHeight() / 2 - 30,
                        paint);
                canvas.drawText("At the moment, the device is playing this video:",
                        canvas.getWidth() / 2,
                        canvas.getHeight() / 2,
                        paint);
                canvas.drawText(text,
                        canvas.getWidth() / 2,
                        canvas.getHeight() / 2 +30,
                        paint);
            }
        };

        return new ShapeDrawable(sh);
    }
    /**
     * Downloads and decodes an image; every failure, including a stream that cannot be decoded,
     * ends with a null result.
     */
    public static Bitmap grabImageFromUrl(String url) {
        Bitmap bitmap = null;
        try {
            URL ulrn = new URL(url);
            HttpURLConnection conn = (HttpURLConnection)ulrn.openConnection();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            if (bitmap == null) {
                System.out.println("The Bitmap is NULL");
            }
            conn.disconnect();
        }
        catch (Exception e) {}
        return bitmap;
    }
    /**
     * When every item has failed the eligibility check, the zone shows the waiting view and
     * retries 100 milliseconds later; the error status is reported on the first failure and then
     * at most once every 900000 milliseconds, which is 15 minutes.
     */
    private void handleNonEligible(ZoneItem zoneItem) {
        int count = zoneItem.mediaItem.all.size();
        if (zoneItem.nonEligible > count) {
            if (zoneItem.initTime == 0) {
                zoneItem.initTime = System.currentTimeMillis();
                PlaylistManager.getInstance(getActivity().getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR, "No eligible items!");
            }
            //if more than 15 minutes are passed then report the status again
            if (System.currentTimeMillis() >= zoneItem.initTime + 900000) {
                PlaylistManager.getInstance(getActivity().getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR, "No eligible items!");
                zoneItem.initTime = System.currentTimeMillis();
            }

            warningTextView.setText(getString(R.string.without_eligible_items));

            // Clearing the flipper and tagging the waiting view makes the next normalPlay pass
            // treat the zone as empty and search for an eligible item again.
            zoneItem.viewFlipper.removeAllViews();
            waitingView.setTag("non-eligible");
            zoneItem.viewFlipper.addView(waitingView);

            // The counter moves on each retry so the next search starts one item later.
            zoneItem.counter++;
            if (zoneItem.counter >= count) {
                zoneItem.counter = 0;
            }

            if (running) {
                handler.postDelayed(zoneItem.runnable, 100L);
            }
        } else {
            // Fewer misses than items: the failure timer is reset, an out-of-range counter wraps
            // to 0 and the zone runnable runs again at once.
            zoneItem.initTime = 0;

            if (zoneItem.counter + 1 > count) {
                zoneItem.counter = 0;
            }

            if (running) {
                handler.post(zoneItem.runnable);
            }

        }
    }
    /**
     * Handles a tap on a zone. If an exit app is configured, either the overlay service starts or
     * that app launches, depending on the timeout; otherwise the link of the item on screen opens
     * in WebBrowserActivity, unless user interaction mode sends the player to the home screen.
     */
    private void handle_touch(ZoneItem zone) {
        PreferencesHelper prefs = new PreferencesHelper(getActivity());

        if (prefs.getPrefAppOnExit().length() > 0) {
            PlaylistManager.getInstance(getActivity().getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.IDLE, " Player is paused because an application set to launch on exit is ON. ");
            // Only timeouts greater than the default start the overlay service; otherwise the exit
            // app is launched directly if the package manager has a launch intent for it.
            if (prefs.getPrefAppOnExitTimeout() > Globals.DEFAULT_VALUE_FOR_APP_ON_EXIT_TIMEOUT) {

                Intent overlayShowingService = new Intent(getActivity(), OverlayShowingService.class);
                // start the overlay service
                getActivity().startService(overlayShowingService);

            } else {
                Intent prefAppOnExitIntent = getActivity().getPackageManager().getLaunchIntentForPackage(prefs.getPrefAppOnExit());
                if (prefAppOnExitIntent != null)
                    startActivity(prefAppOnExitIntent);
            }
        } else {

            String mURL = getCurrentItemUrl(zone);
            String url = "";

            // A link carrying a "&buttons" marker is cut at the marker and the browser is told to
            // show its buttons; the setting is saved before the browser starts so it reads the
            // current value.
            if (mURL.contains("&buttons")) {
                String array[] = mURL.split("&buttons");
                url = array[0];
                prefs.setIsButtonShown(true);
                prefs.savePreferences();
            } else {
                url = mURL;
                prefs.setIsButtonShown(false);
                prefs.savePreferences();
            }

            if (prefs.isUserInteraction()) {
                Utils.goToHomeScreenBack(getActivity());
            } else if (url.length() != 0 && url != null) {
                // For links with one particular kiosk prefix, the player description is appended
                // as a player query parameter when it is not empty.
                if (url.startsWith("https://standbyplayer.com/kiosk") && prefs.getPlayerDescription().length() > 0) {
                    url = url + "&player=" + prefs.getPlayerDescription();
                }

                // The status is set to idle because the browser activity covers the player while
                // it is open.
                Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
                intent.putExtra("web_url", url);
                PlaylistManager.getInstance(getActivity().getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.IDLE, " Player is paused because a web browser activity is loaded. ");
                startActivity(intent);
            }
        }
    }
    /**
     * Lays out the content: measures the real screen, clears the background, applies a template
     * background colour or image, loads the zones and creates one flipper per zone. A templateId
     * of -1 marks a playlist, which becomes a single zone built from the playlist.
     */
    private void initializeTemplate( long templateId ,long content_id, long contentUpdateTime) {
        displayMetrics = new DisplayMetrics();
        // Real metrics include system bars, so zone percentages are applied to the full physical
        // screen.
        hostActivity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        bgLayout.removeAllViews();

        bgLayout.setBackgroundResource(0);

        // if content is template
        if (templateId != -1) {
            String imageFilename = "";
            // A background colour wins over a background image; a colour that fails to parse falls
            // back to black, and with neither available the background stays transparent.
            templateItem.localItemById(getActivity(), content_id);

            // Get background color and set it
            String bgColor = templateItem.getColor1();


            // get image filename
            GalleryItem galleryItem = new GalleryItem();
            galleryItem.localItemById(getActivity(), templateItem.getGallery_id());
            imageFilename = prefsLog.getSbpPath() + "/Media/" + galleryItem.getFilename();


            // if a background color is available
            if (!bgColor.equals("")) {
                // set background div bg color
                try {
                    bgLayout.setBackgroundColor(Color.parseColor(bgColor));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    bgLayout.setBackgroundColor(Color.parseColor("#000000"));
                }
            }
            else if (Utils.checkIfFileExits(imageFilename)){

                ImageView imageBackground = new ImageView(getActivity());

                Drawable drawable = Drawable.createFromPath(imageFilename);

                imageBackground.setImageDrawable(drawable);
                imageBackground.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                imageBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);

                bgLayout.addView(imageBackground);


            }
            else {
                // if no background color neither image filename is available
                bgLayout.setBackgroundColor(Color.TRANSPARENT);
                bgLayout.setBackgroundResource(0);
            }
            // firstZone is the first zone from the database query; it is the main zone that writes
            // proof-of-play files, and an empty zone list makes get(0) throw.
            zoneItem.loadAllLocalitems(getActivity(), "template_id=" + content_id);
            firstZone = zoneItem.all.get(0);

        }
        // if content is playlist
        else {
            bgLayout.setBackgroundColor(Color.TRANSPARENT);
            bgLayout.setBackgroundResource(0);

            // A playlist is wrapped in one generated zone whose data uses the content update time.
            DateTime originalContentUpdate = new DateTime(contentUpdateTime);
            zoneItem.loadZoneForPlaylist(content_id, originalContentUpdate);
            firstZone = zoneItem.all.get(0);
        }
        // If player is not in schedule playback, create Handler
        if (prefsLog.getPlaybackType() != PlaybackType.SCHEDULE.getValue()) {
            // The myHandler constructor also stores itself in the static handler, so every zone
            // runnable of this content posts through this one main-thread handler.
            handler = new myHandler(Looper.getMainLooper());
        }
        // for each zone in zone array
        for (final ZoneItem zone : zoneItem.all) {
            setZonesView(zone);
            // If player is not in schedule playback, create normal playback runnable
            if (prefsLog.getPlaybackType() != PlaybackType.SCHEDULE.getValue()) {
                // Only normal mode gets runnables; in schedule mode zones are driven by service
                // messages. Each runnable flags whether its zone is the first one so normalPlay
                // knows whether to write proof of play.
                zone.runnable =  new Runnable() {
                    @Override
                    public void run() {
                        if (zone != firstZone) {
                            mainZoneFlag = false;
                            normalPlay(zone, mainZoneFlag);
                            mainZoneFlag = true;
                        } else {
                            normalPlay(zone, mainZoneFlag);
                        }
                    }
                };
            }
        }
    }
    /**
     * One playback step for a zone, run by its runnable. An empty zone, or one showing the
     * non-eligible view, finds and shows its first item; a zone with a preloaded view swaps to it,
     * posts itself again and preloads the next item. Any exception shows the waiting view.
     */
    private void normalPlay(ZoneItem zone, Boolean mainZone) {
        prefsLog = new PreferencesHelper(getActivity());
        // content was deleted and re-synced with an invalid status: show the waiting view
        if (prefsLog.getAfterDeleteAndResync() == true && prefsLog.getInvalidStatus()) {
            // After a delete and resync with an invalid status, the waiting layout is shown once
            // and both flags are cleared, so the next pass tries to play again.
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // The branded waiting layout is used only when the stored server address equals the
            // default value; any other server gets the unbranded layout.
            SharedPreferences serverPref = getActivity().getSharedPreferences("server_preference", 0);
            String serverPrefAddress = serverPref.getString("server_address", "https://dsa-cloud.net");

            if (serverPrefAddress.equals("https://dsa-cloud.net")) {
                zone.viewWait = inflater.inflate(R.layout.waiting_for_content, null);
            } else {
                zone.viewWait = inflater.inflate(R.layout.waiting_for_content_no_branding, null);
            }

            zone.textViewWarningContentDescription = (TextView)zone.viewWait.findViewById(R.id.textViewContentWarningDescription);
            zone.viewFlipper.addView(zone.viewWait);
            prefsLog.setInvalidStatus(false);
            prefsLog.setAfterDeleteAndResync(false);
            prefsLog.savePreferences();
        }
        else {
            // play in fullscreen
            playInFullscreen();

            try {

                // Zone is empty, player is waiting something to play.
                if (zone.viewFlipper.getChildCount() == 0 || zone.viewFlipper.getCurrentView().getTag() == "non-eligible") {
                    // Eligibility is checked at the current time here, with no offset, because
                    // this item is shown immediately.
                    zone.itemToPlay = getNextEligibleItem(zone, null);
                    if (zone.itemToPlay != null) {
                        playFirstMediaORSpecialMedia(zone, false);
                    } else {
                        handleNonEligible(zone);
                    }
                } else {
                    // Player has content to play.
                    int mViewFlipperSize = zone.viewFlipper.getChildCount();
                    // Two or more children mean the current view and the preloaded next view; with
                    // exactly one child this pass does nothing and posts no further runnable.
                    if (mViewFlipperSize > 1) {
                        //Reset nextItemToPlay
                        if (resetPending) {
                            // A trigger or run-once item was shown out of order; clearing its
                            // state lets the zone return to its normal rotation.
                            zone.itemToPlay = null;
                            zone.triggerTime = 0;
                            resetPending = false;
                        }
                        if (zone.nextItemToPlay == null) {
                            handleNonEligible(zone);
                        } else {
                            // Leaving the error state once the next item is ready tells the status
                            // report that playback recovered.
                            if (PlaylistManager.getInstance(getActivity()).getStatus() == PlaylistManager.PlaylistManagerStatus.ERROR){
                                PlaylistManager.getInstance(getActivity()).setStatus(PlaylistManager.PlaylistManagerStatus.PLAYING, "");
                            }
                            // if web playback
                            if (zone.nextItemToPlay.getType()==3){
                                // refresh webview
                                zone.webPlayer.getWeb().reload();
                            }
                            // if not skip scheduling and it is running and imageOK
                            if (!skipScheduling && running & imageOk) {
                                // The next step is posted for the play time of the item about to
                                // be shown, so it replaces that item when its time ends.
                                handler.postDelayed(zone.runnable, zone.nextItemToPlay.getPlaytimeinMS());
                                Log.e("Handler","play");
                            }
                            // if main media player and proof of play is allowed in preferences
                            if (mainZone && prefsLog.isProofOfPlayGen()){
                                writePOPForZone0(zone.nextItemToPlay);
                            }
                            // iterate next
                            zone.counter++;

                            // The counter wraps to 0 when it passes the end, so the rotation loops
                            // through the list.
                            if (zone.counter >= zone.mediaItem.all.size()) {
                                zone.counter = 0;
                            }


                            // new media is web
                            if (zone.nextItemToPlay.getType()==5){
                                // show web view
                                zone.webPagePlayer.setVisibility(View.VISIBLE);
                            }
                            // not web ... just call show next
                            else {
                                // show next
                                zone.viewFlipper.showNext();
                                Log.e("Show Next","play");
                            }

                            // if more than 1 view, remove the first one
                            if (zone.viewFlipper.getChildCount() > 1) {
                                // Only the newest view is kept after the switch, so a zone holds
                                // at most the shown view plus one preloaded view.
                                zone.viewFlipper.removeViewAt(0);
                            }

                            // The following item is checked as of the moment it will appear, which
                            // is the shown item's play time from now.
                            zone.nextItemToPlay = getNextEligibleItem(zone, zone.nextItemToPlay.getPlaytimeinMS());

                            if (zone.nextItemToPlay == null) {
                                handleNonEligible(zone);
                            } else {
                                // The preloaded view is added behind the shown one and appears on
                                // the next pass.
                                setUpTypePlayer(zone.nextItemToPlay, zone, zone.mediaItem.all.size(), handler, playbackOffset, false);
                            }

                        }

                    }
                }
            } catch (Exception ex) {
                // Clearing both items makes the next pass start from an empty zone.
                zone.itemToPlay = null;
                zone.nextItemToPlay = null;
                LayoutInflater inflater = LayoutInflater.from(getActivity());

                SharedPreferences serverPref = getActivity().getSharedPreferences("server_preference", 0);
                String serverPrefAddress = serverPref.getString("server_address", "https://dsa-cloud.net");

                if (serverPrefAddress.equals("https://dsa-cloud.net")) {
                    zone.viewWait = inflater.inflate(R.layout.waiting_for_content, null);
                } else {
                    zone.viewWait = inflater.inflate(R.layout.waiting_for_content_no_branding, null);
                }

                zone.textViewWarningContentDescription = (TextView)zone.viewWait.findViewById(R.id.textViewContentWarningDescription);
                // A zone with no media just shows a message; otherwise the same content is
                // requested again after 60000 milliseconds, but only when no downloads are in
                // progress.
                if (zone.noContentZone) {
                    zone.textViewWarningContentDescription.setText("No content to play");
                    PlaylistManager.getInstance(getActivity().getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR, " " + zone.getName() + " has no content to play");
                }
                // if player has problems to play item then sync the same content after a minute
                else {
                    PlaylistManager.getInstance(getActivity().getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR, "The player had trouble playing content, it will retry downloading the same content.");
                    Handler handlerLoadContent = new Handler();
                    handlerLoadContent.postDelayed(new Runnable() {
                        public void run() {
                            if (PlaylistManager.getInstance(getActivity()).getSizeOfItemsInDownload() == 0) {
                                PlaylistManager.getInstance(getActivity().getApplicationContext()).getContentFromWeb(Globals.DO_NOT_NOTIFY_SERVER, lastPlayedContent);
                            }
                        }
                    }, 60000);
                }
                // The waiting view replaces every child, so the next runnable pass sees one child
                // and does nothing until content is reloaded.
                zone.viewFlipper.removeAllViews();
                zone.viewFlipper.addView(zone.viewWait);
            }
        }
    }
    /**
     * Returns a new bitmap the size of bmp1 with bmp1 drawn first and bmp2 drawn on top with its
     * top-left corner at x1, y1; the parts of bmp2 that fall outside are clipped.
     */
    private Bitmap overlay(Bitmap bmp1, Bitmap bmp2,int  x1,int y1) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);

        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, x1, y1, null);
        return bmOverlay;
    }
    /**
     * Shows zone.itemToPlay at once. As special media, triggered or run-once, it replaces
     * everything else in the flipper and holds the screen for its play time plus 2000
     * milliseconds; otherwise it starts the normal rotation. Both paths then preload the next
     * eligible item.
     */
    private void playFirstMediaORSpecialMedia( ZoneItem zone, Boolean specialMedia) {
        // Native player call

        currentPlaytime = zone.itemToPlay.getPlaytimeinMS();
        // The view for the item is added to the flipper before it is shown below.
        setUpTypePlayer(zone.itemToPlay, zone, zone.mediaItem.all.size(), handler, playbackOffset, specialMedia);
        if (specialMedia) {
            handler.removeCallbacks(zone.runnable);
            // Every child except the newly added last one is removed, so showNext lands on the
            // special item and any preloaded view is dropped.
            zone.viewFlipper.removeViews(0, zone.viewFlipper.getChildCount() - 1);
            zone.viewFlipper.showNext();
            // The pending step is removed above and posted again with 2000 extra milliseconds, so
            // the special item is not cut short by the old schedule.
            handler.postDelayed(zone.runnable, currentPlaytime+2000);
            // Just to play next not repeat current same
            zone.counter++;
            if (zone.counter >= zone.mediaItem.all.size()) {
                zone.counter = 0;
            }

            // The item after the special one is checked as of the end of its play time.
            zone.nextItemToPlay = getNextEligibleItem(zone, currentPlaytime);
            if (zone.nextItemToPlay != null) {
                setUpTypePlayer(zone.nextItemToPlay, zone, zone.mediaItem.all.size(), handler, playbackOffset, specialMedia);
            } else {
                handleNonEligible(zone);
            }
        } else {
            // Proof of play here depends on the static main-zone flag set by the zone runnable.
            if (mainZoneFlag && prefsLog.isProofOfPlayGen()) {
                writePOPForZone0(zone.itemToPlay);
            }
            boolean disableTransitionsForVideo = false;

            String myVersion = "4.2.2";
            String otherVersion= DeviceMetrics.getAndroidAPIVersion();
            // The device version is compared with a fixed version string; a screen resolution
            // containing "1366X140" forces the result to 0.
            int check = Utils.VersionCompare(myVersion, otherVersion);

            String screenResolution = DeviceMetrics.getScreenResolution(getContext());
            if (screenResolution.contains("1366X140")){
                check = 0;
            }

            // a single video in the zone is only shown, without scheduling the next item
            if (zone.mediaItem.all.size() == 1 &&
                    zone.itemToPlay.getType() == 2 &&
                    check == 2
                    ) {
                // A single video in the zone with a comparison result of 2 is shown once, with no
                // counter change, no next runnable and no preload.
                disableTransitionsForVideo = true;
            }


            if (disableTransitionsForVideo) {
                zone.viewFlipper.showNext();
            }
            else {

                // The counter moves past the item just shown before the next one is searched, so
                // the shown item is not picked again right away.
                zone.counter++;

                if (zone.counter >= zone.mediaItem.all.size()) {
                    zone.counter = 0;
                }

                zone.viewFlipper.showNext();

                // The next step is posted only while the player is running and the last image
                // loaded.
                if (running & imageOk) {
                    handler.postDelayed(zone.runnable, currentPlaytime);
                }


                zone.nextItemToPlay = getNextEligibleItem(zone, currentPlaytime);

                if (zone.nextItemToPlay != null) {
                    setUpTypePlayer(zone.nextItemToPlay, zone, zone.mediaItem.all.size(), handler, playbackOffset, specialMedia);
                } else {
                    handleNonEligible(zone);
                }
            }
        }

    }
    /**
     * Hides the status and navigation bars in immersive mode; on API levels below 19 nothing
     * changes.
     */
    private void playInFullscreen() {
        if (Build.VERSION.SDK_INT >= 19) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );

        }
    }
    /**
     * Adds a loading image tagged "scheduleLoad" to the schedule zone while the schedule is being
     * built; removeScheduleScreens and scheduleWaitingScreen find it by that tag.
     */
    private void scheduleLoadingScreen() {

        SharedPreferences serverPref = getActivity().getSharedPreferences("server_preference", 0);
        String serverPrefAddress = serverPref.getString("server_address", "https://dsa-cloud.net");

        Bitmap bitmap = null;

        ImageView loadingScreen = new ImageView(getActivity());

        // The branded image is used only when the stored server address equals the default value.
        if (serverPrefAddress.equals("https://dsa-cloud.net")) {
            bitmap = decodeFile(R.drawable.schedulemsg);
        } else {
            bitmap = decodeFile(R.drawable.schedulemsg_no_branding);
        }

        loadingScreen.setTag("scheduleLoad");


        if (null != bitmap)
            loadingScreen.setImageBitmap(bitmap);

        loadingScreen.setScaleType(ImageView.ScaleType.FIT_CENTER);
        scheduleZone.viewFlipper.addView(loadingScreen);
    }
    /**
     * Swaps the loading image for a waiting image tagged "scheduleWait". Any exception is logged
     * and the screen stays as it was.
     */
    private void scheduleWaitingScreen() {
        PlaylistManager.getInstance(getActivity().getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.PLAYING, " Start player | Player content is OK!");
        try {
            Log.e("Info", "Adding waiting for signal view");
            SharedPreferences serverPref = getActivity().getSharedPreferences("server_preference", 0);
            String serverPrefAddress = serverPref.getString("server_address", "https://dsa-cloud.net");

            Bitmap bitmap = null;

            ImageView loadingScreen = new ImageView(getActivity());

            if (serverPrefAddress.equals("https://dsa-cloud.net")) {
                bitmap = decodeFile(R.drawable.waitsignal);
            } else {
                bitmap = decodeFile(R.drawable.waitsignal_no_branding);
            }
            loadingScreen.setTag("scheduleWait");
            if (null != bitmap) {
                loadingScreen.setImageBitmap(bitmap);
            }

            loadingScreen.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Only a current view tagged "scheduleLoad" is removed; a view with no tag throws here
            // and is handled by the catch.
            if (scheduleZone.viewFlipper.getCurrentView().getTag().toString().equals("scheduleLoad") ) {
                scheduleZone.viewFlipper.removeView(scheduleZone.viewFlipper.getCurrentView());
            }
            scheduleZone.viewFlipper.addView(loadingScreen);

        } catch (Exception ex) {
            Log.e("MSG"," "+ex.getCause());

        }
    }
    /**
     * Sends one zone and its media to the schedule service. The media JSON objects are joined with
     * "---" and the first separator is cut, so two items give "A---B"; a zone with no media sends
     * nothing.
     */
    private static void setListForSync(ZoneItem zone, PreferencesHelper prefs) {
        // Create JSONObject of Zone
        String strJsonZone = String.valueOf(zone.toJSONObject());

        List<MediaItem> mediaList = zone.mediaItem.all;

        if (mediaList.size() != 0) {
            String medias = "";
            for (MediaItem mItem : mediaList) {
                Log.i("MSG","Playtime-"+mItem.getPlaytimeinMS());
                medias += "---" + mItem.toJSONObject();
            }
            medias = medias.substring(3);
            // Create and send a message to the service, using a supported 'what' value
            Message msg = Message.obtain(null, MakeScheduleMessengerMSGTypes.MSG_ZONE, 0, 0);
            // The service also receives the reboot hour and minute, so it can build the schedule
            // around the reboot time.
            Bundle b = new Bundle();
            b.putString("medias",medias);
            b.putString("zone",strJsonZone);
            b.putInt("rebootHour",prefs.getRebootHour());
            b.putInt("rebootMinute",prefs.getRebootMinute());
            msg.setData(b);
            try {
                // The message is dropped without an error when no messenger is bound yet.
                if (MakeScheduleMessenger!=null)
                    MakeScheduleMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Builds the view for one item by type and adds it to the zone flipper: 1 image, 2 video, 3
     * web player or camera, 5 web page; other types add no view. The flipper's in and out
     * animations are set from the item's transition.
     */
    private void setUpTypePlayer(final MediaItem mediaItem, ZoneItem zoneItem, long mItemSize, Handler myHandler, long playbackOffset, boolean specialMedia) {

        GalleryItem galleryItem = new GalleryItem();
        galleryItem.localItemById(getActivity(), mediaItem.getGalleryId());

        // each transition has an in and an out animation in the animation list
        if (zoneItem.nextItemToPlay != null) {
            // Transition ids start at 1 and each owns two entries, in then out, so transition 3
            // uses index 4 for the in animation and 5 for the out animation; valid ids run from 1
            // to 8.
            transitionIndex = (zoneItem.nextItemToPlay.getTransition()-1)*2;
        } else {
            transitionIndex = (zoneItem.itemToPlay.getTransition()-1)*2;
        }
        // When a next item exists its transition is used, since this view appears as that item.
        zoneItem.viewFlipper.setInAnimation(animationList.get(transitionIndex));

        // A single-item list lets the video players handle repetition themselves.
        boolean bSingleItemPlaylist = mItemSize == 1;


        // set error string if try catch catches an exception
        String errorString = galleryItem.getFilename();
        try {
            // image
            if (mediaItem.getType() == 1) {
                try {
                    imageOk = true;
                    zoneItem.imagePlayer = new ImagePlayer(getActivity());
                    // Before layout the flipper is 0 pixels wide and high, so the screen size is
                    // used as the decode target.
                    int preloadWidth = (zoneItem.viewFlipper.getWidth() == 0)?(int)screenWidth:zoneItem.viewFlipper.getWidth();
                    int preloadHeight = (zoneItem.viewFlipper.getHeight() == 0)? (int)screenHeight:zoneItem.viewFlipper.getHeight();
                    boolean bDecodeResult = zoneItem.imagePlayer.initImage(mediaItem, preloadWidth, preloadHeight);
                    // A file that cannot be decoded is removed from the zone list, but the view is
                    // still added below, so the rotation keeps its step.
                    if (!bDecodeResult){
                        PlaylistManager.getInstance(getActivity().getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR, errorString+" is in error. It will be removed. ");
                        Utils.writeToLog(getContext(), getContext().getPackageName(), errorString+" is in error. It will be removed. ");
                        zoneItem.mediaItem.all.remove(mediaItem);
                    }
                }
                catch(Exception e)
                {
                    // With imageOk false, both playback paths stop posting the next step.
                    imageOk=false;
                    Log.e("Image file error",""+imageOk);
                }
                zoneItem.viewFlipper.addView(zoneItem.imagePlayer.getImage());

            }
            // video
            else if (mediaItem.getType() == 2) {
                String myVersion = "4.4.4";
                String otherVersion= DeviceMetrics.getAndroidAPIVersion();
                // A comparison result of 1, or a screen resolution containing "1366X140", selects
                // the older VideoPlayer; any other result uses VideoPlayerUpdated.
                int check = Utils.VersionCompare(myVersion, otherVersion);

                String screenResolution = DeviceMetrics.getScreenResolution(getContext());
                if (screenResolution.contains("1366X140")){
                    check = 1;
                }

                // In normal mode the player gets the real single-item flag; in schedule mode it
                // always gets false, because the service decides when to restart.
                if (prefsLog.getPlaybackType() == PlaybackType.NORMAL.getValue()) {

                    if (check == 1) {
                        createOldVideoPlayer(zoneItem, mediaItem, bSingleItemPlaylist, myHandler, running,playbackOffset);
                    }
                    else {
                        createNewVideoPlayer(zoneItem,mediaItem,myHandler,bSingleItemPlaylist,galleryItem,playbackOffset, specialMedia);
                    }

                } else if (prefsLog.getPlaybackType() == PlaybackType.SCHEDULE.getValue()) {
                    // use old player
                    if (check == 1) {
                        createOldVideoPlayer(zoneItem, mediaItem, false, myHandler, running, playbackOffset);

                    }
                    // use updated player
                    else {
                        // check if the same video has to be played and if it is already loaded into video view
                        if (zoneItem.mediaItem.all.size() <= 1 && mediaItem.getId() == lastVideoItemId && zoneItem.videoPlayerUpdated != null) {

                            Log.i("info", "don't create new video view.");

                        }
                        // otherwise, create a new video view
                        else {
                            createNewVideoPlayer(zoneItem, mediaItem, myHandler, false, galleryItem, playbackOffset,specialMedia);
                        }
                        // Recorded for every video built through the updated player, so the next
                        // request for the same single video can reuse the existing view.
                        lastVideoItemId = mediaItem.getId();
                    }

                }

            }
            // camera, or web player if no camera type file exists
            else if (mediaItem.getType() == 3){

                // Type 3 becomes a web player unless a camera type file exists, in which case the
                // camera view is shown instead.
                if (!Utils.cameraTypeFileExists(prefsLog)){
                    zoneItem.webPlayer = new WebPlayer(getActivity());
                    zoneItem.webPlayer.initWeb(mediaItem, webInitPending);
                    // The pending web init flag is used by one web player only.
                    if (webInitPending){
                        webInitPending = false;
                    }
                    zoneItem.viewFlipper.addView(zoneItem.webPlayer.getWeb());
                }
                else{
                    zoneItem.cameraPlayer = new CameraPlayer(getActivity());
                    zoneItem.cameraPlayer.initCamera();
                    zoneItem.viewFlipper.addView(zoneItem.cameraPlayer.getCameraPlayer());
                }

            }
            // webpage
            else if (mediaItem.getType() == 5){
                // Web page players are added like other views, but normalPlay shows them by making
                // them visible instead of calling showNext.
                zoneItem.webPagePlayer = new WebPagePlayer(getActivity());
                zoneItem.webPagePlayer.initWebPage(mediaItem);
                zoneItem.viewFlipper.addView(zoneItem.webPagePlayer.getWebPagePlayer());
            }
        }
        catch(OutOfMemoryError ex)
        {
            // Errors while building a view are only logged, so the out animation below is still
            // set and playback goes on.
            Utils.writeToLog(getContext(), getContext().getPackageName(), errorString+" is in OutOfMemory error. ");
        }
        catch(Exception ex)
        {
            Utils.writeToLog(getContext(), getContext().getPackageName(), errorString+" is in "+ex.getMessage().toString());
        }

        // the out animation follows the in animation of the same transition
        zoneItem.viewFlipper.setOutAnimation(animationList.get(transitionIndex+1));
    }
    /**
     * Places one zone: the zone's width, height and margins are percentages of the screen. On a
     * 1920 by 1080 screen, 50 percent width and 25 percent left margin give a 960 pixel wide box
     * starting 480 pixels from the left.
     */
    private void setZonesView(ZoneItem zone) {
        // Get HSPrefs for Zone Fragment Views
        double w_percentage = zone.getWidth();
        double h_percentage = zone.getHeight();
        double left_margin_percentage = zone.getLeft_margin();
        double top_margin_percentage = zone.getTop_margin();

        // screenWidth and screenHeight are set by initializeTemplate, which must run first.
        double mScreenWidth = screenWidth;
        double mScreenHeight = screenHeight;

        // Get Relative Layout
        RelativeLayout relativeLayout = new RelativeLayout(hostActivity);

        // Set RelativeLayout LayoutParams
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                (int)(w_percentage/100 * mScreenWidth),
                (int)(h_percentage/100 * mScreenHeight)
        );
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);


        relativeLayoutParams.leftMargin = (int)(mScreenWidth * (left_margin_percentage/100));

        relativeLayoutParams.topMargin = (int)(mScreenHeight * (top_margin_percentage/100));

        relativeLayout.setLayoutParams(relativeLayoutParams);

        zone.viewFlipper = new ViewFlipper(getActivity());
        // The flipper fills its zone box, and every item view is added to it.
        zone.viewFlipper.setLayoutParams(layoutParams);
        relativeLayout.addView(zone.viewFlipper);
        // A tap anywhere in the zone box goes to handle_touch for this zone.
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                handle_touch(zone);

            }
        });

        bgLayout.addView(relativeLayout, relativeLayoutParams);
    }
    /**
     * Central content switch. Content id 0 shows the waiting view and requests content. The loaded
     * id with no newer update and no error only resumes a paused player. Anything else pauses
     * playback, rebuilds the layout, loads the zones and either starts, retries later or falls
     * back to the last valid content.
     */
    private void setupContent(long content_id, long contentUpdateTime, long contentTypeId) throws IOException {

        Log.e("MSG","Setup content");

        PreferencesHelper prefsLog = new PreferencesHelper(getActivity());
        //no content was received
        if (content_id == 0) {
            Utils.writeToLog(getActivity(), TemplatePlayer.class.getName(), "No content to play. Wait for downloading...");
            warningTextView.setText(getString(R.string.waiting_for_content));
            viewWait();

            // Check if there are any items in download list
            // The player requests content only if no items are in download list.
            if (PlaylistManager.getInstance(getActivity().getApplicationContext()).getSizeOfItemsInDownload() == 0) {
                // Content is requested only when no downloads are in progress, so repeated calls
                // do not stack requests.
                PlaylistManager.getInstance(getActivity().getApplicationContext()).getContentFromWeb(Globals.DO_NOT_NOTIFY_SERVER, contentTypeId);
            }
            return;
        }
        //content was received
        else {
            // same content without a newer update date and without errors: only resume playback if paused
            if (content_id == contentID && contentUpdateTime <= this.contentUpdateTime && !errorHappened
                    && (mediaItem == null || mediaItem.all.size() != 0)) {
                // Resuming reloads the zones first; if that fails the player waits and asks for
                // content again.
                if (!running && !loadContentForTemplateZones()) {
                    Utils.writeToLog(getActivity(), TemplatePlayer.class.getName(), "Paused with no items to play!");
                    warningTextView.setText("2131558520" + getString(R.string.requesting_new_template));
                    viewWait();
                    if (PlaylistManager.getInstance(getActivity().getApplicationContext()).getSizeOfItemsInDownload() == 0) {
                        PlaylistManager.getInstance(getActivity().getApplicationContext()).getContentFromWeb(Globals.DO_NOT_NOTIFY_SERVER, contentTypeId);
                    }
                } else if (!running) {
                    // A running player with unchanged content is left alone, so repeated
                    // broadcasts do not restart playback.
                    PlaylistManager.getInstance(getActivity().getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.PLAYING, "Template Player is back from pause.");
                    Log.e("Msg","start 3");
                    _startPlayer(prefsLog);
                }
            } else {
                // Clearing the background before the new layout removes the old zones; when no
                // content was loaded before there is nothing to clear.
                errorHappened = false;

                if (contentID != 0) {
                    bgLayout.setBackgroundResource(0);
                    bgLayout.removeAllViews();
                }

                // The new id and time are recorded before loading, so a failed load is not retried
                // by the identical-content check.
                contentID = content_id;
                this.contentUpdateTime = contentUpdateTime;

                // Pausing stops the old zone runnables before their zones are replaced.
                pausePlayer();

                // Content missing from the database triggers a new download, and the after-resync
                // flag makes the next load try this content even if it fails.
                boolean noMessage = checkForEmptyContent(content_id, contentTypeId);
                if(!noMessage) {
                    Utils.writeToLog(getActivity(), TemplatePlayer.class.getName(), "Currently the content is empty. Please wait for re-syncing...");
                    Log.e("Template Player", getString(R.string.no_items_to_play_template));
                    // View wait screen and request for content
                    viewWait();
                    PlaylistManager.getInstance(getActivity().getApplicationContext()).getContentFromWeb(Globals.DO_NOT_NOTIFY_SERVER, contentTypeId);
                    prefsLog.setAfterDeleteAndResync(true);
                    prefsLog.savePreferences();
                } else {
                    // Playlists pass -1 as the template id, which initializeTemplate reads as a
                    // playlist.
                    if(contentTypeId == ContentType.PLAYLIST.getValue()) {
                        initializeTemplate(-1, content_id, contentUpdateTime);
                        contentLoaded = loadContentForTemplateZones();
                    } else if(contentTypeId == ContentType.TEMPLATE.getValue()) {
                            initializeTemplate(content_id, content_id, contentUpdateTime);
                            contentLoaded = loadContentForTemplateZones();
                    }

                    // if loading was unsuccessful
                    if (!contentLoaded) {

                        // User feedback logging
                        Utils.writeToLog(getActivity(), TemplatePlayer.class.getName(), "Loading of content was unsuccessful for content with id: " + content_id + ".");
                        // On a failed load, the current content preference points to the new id
                        // after a resync, and otherwise to the last valid content; the other
                        // content type's preferences are zeroed.
                        prefsLog.setInvalidStatus(true);

                        if(contentTypeId == ContentType.PLAYLIST.getValue() ) {

                            if(prefsLog.getAfterDeleteAndResync()) {
                                prefsLog.setCurrentPlaylist(content_id);
                                prefsLog.setCurrentPlaylistUpdateDate(contentUpdateTime);
                            } else {
                                prefsLog.setCurrentPlaylist(prefsLog.getValidContentId());
                                prefsLog.setCurrentPlaylistUpdateDate(prefsLog.getValidContentUpT());
                            }
                            prefsLog.setCurrentTemplate(0);
                            prefsLog.setCurrentTemplateUpdateDate(0);

                        } else if(contentTypeId == ContentType.TEMPLATE.getValue() ) {

                            if(prefsLog.getAfterDeleteAndResync()) {
                                prefsLog.setCurrentTemplate(content_id);
                                prefsLog.setCurrentTemplateUpdateDate(contentUpdateTime);
                            } else {
                                prefsLog.setCurrentTemplate(prefsLog.getValidContentId());
                                prefsLog.setCurrentTemplateUpdateDate(prefsLog.getValidContentUpT());
                            }
                            prefsLog.setCurrentPlaylist(0);
                            prefsLog.setCurrentPlaylistUpdateDate(0);

                        }

                        prefsLog.savePreferences();

                        // Check if all content has been deleted and re-synced, if it is then try to play
                        if (prefsLog.getAfterDeleteAndResync()) {
                            // After a delete and resync the player starts with whatever loaded,
                            // even though loading failed.
                            PlaylistManager.getInstance(getActivity()).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR, ".");
                            Log.e("Msg","start 1");
                            _startPlayer(prefsLog);
                        }
                        // if problem occurred twice then re-sync
                        else if (failedLoadCount > 1) {
                            // The second failure in a row stops the fallback: the player waits and
                            // requests content again after 60000 milliseconds, and the failure
                            // count returns to 0.
                            Utils.writeToLog(getActivity(), TemplatePlayer.class.getName(), "Because of occurring errors, player has no valid content to play and it will retry download in a minute.");
                            PlaylistManager.getInstance(getActivity().getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR, " No valid content for player. Player will wait.");
                            viewWait();

                            Handler handlerSyncAfter60sFail = new Handler();
                            handlerSyncAfter60sFail.postDelayed(new Runnable() {
                                public void run() {
                                    if (PlaylistManager.getInstance(getActivity().getApplicationContext()).getSizeOfItemsInDownload() == 0) {
                                        if (lastPlayedContent != 0) {
                                            PlaylistManager.getInstance(getActivity().getApplicationContext()).getContentFromWeb(Globals.DO_NOT_NOTIFY_SERVER, lastPlayedContent);
                                        } else {
                                            PlaylistManager.getInstance(getActivity().getApplicationContext()).getContentFromWeb(Globals.DO_NOT_NOTIFY_SERVER, contentTypeId);
                                        }
                                    }
                                }
                            }, 60000);
                            failedLoadCount = 0;
                            return;
                        }
                        //Otherwise, play last valid content
                        else if (prefsLog.getValidContentType() != 0) {
                            // Otherwise the last valid content is set up again by a recursive
                            // call; that call finds a different id and reloads it.
                            Utils.writeToLog(getActivity(), TemplatePlayer.class.getName(), " Invalid content for content with ID: " + content_id + " | Playing last valid content");
                            PlaylistManager.getInstance(getActivity().getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR, "Invalid content for content with ID: " + content_id + " .");

                            prefsLog.setSyncPlaylist(Long.toString(prefsLog.getValidPlaylistType()));
                            prefsLog.savePreferences();
                            setupContent(prefsLog.getValidContentId(), prefsLog.getValidContentUpT(), prefsLog.getValidContentType());
                        }
                    }
                    // Loading was successful
                    else {
                        //on error
                        if (prefsLog.getInvalidStatus()) {
                            // A load that works after an invalid status is reported as an error
                            // once, and the flag is cleared, so the next successful load records
                            // valid content.
                            PlaylistManager.getInstance(getActivity().getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR, "Loading of content was unsuccessful!");
                            prefsLog.setInvalidStatus(false);
                            prefsLog.savePreferences();
                        } else {
                            Utils.writeToLog(getActivity(), TemplatePlayer.class.getName(), "Player content is OK! Going to start!");
                            Log.d("Template Player", "Player content OK! Going to start");

                            // A clean load records this content as the last valid one, which later
                            // failures fall back to.
                            prefsLog.setValidContentId(content_id);
                            prefsLog.setValidContentUpT(this.contentUpdateTime);
                            prefsLog.setValidContentType(contentTypeId);
                            // The valid playlist type comes from the sync playlist preference, or
                            // is 1 when playing from USB.
                            if(!prefsLog.isUsbPlaylist()) {
                                prefsLog.setValidPlaylistType(Long.parseLong(prefsLog.getSyncPlaylist()));
                            } else {
                                prefsLog.setValidPlaylistType(1);
                            }

                            lastPlayedContent = contentTypeId;
                            prefsLog.setAfterDeleteAndResync(false);
                            prefsLog.setInvalidStatus(false);
                            prefsLog.setMediaFolderEmpty(false);
                            prefsLog.savePreferences();

                        }
                        // Both error and clean loads start the player; only the status and saved
                        // state differ.
                        _startPlayer(prefsLog);
                    }
                }
            }
        }
        //saves current state of database
        SqliteExporter.export(new DatabaseHelper(getContext()).getDatabase(), getContext());

    }
    /**
     * Writes a JPEG to the ScreenShots folder and returns its path. One zone captures that zone's
     * view, several zones capture the whole window with the video frame laid on top; on any
     * failure an error image is written to the same path.
     */
    private String takeScreenshot() {
        // Receive preferences helper
        PreferencesHelper prefsLog = new PreferencesHelper(getActivity());

        // Get ScreenShot path
        String screenShotPath = prefsLog.getSbpPath() + "/ScreenShots/ScreenShot.jpeg";

        // Create the screenshot output directory
        File screenShotDirFile = new File(prefsLog.getSbpPath() + "/ScreenShots");

        // Make sure that screenshot directory exists
        if (!screenShotDirFile.exists()) {
            // Create the directory if it doesn't exist
            try {
                if (!screenShotDirFile.mkdirs()) {
                    Log.e("Take Screenshot: ", "Failed to create a directory.");
                }
            } catch (Exception ex) {
            }
        }
        try
        {
            // A single zone is captured from its flipper only, so the background outside the zone
            // is not part of the image.
            if (zoneItem.all.size() == 1)
            {

                ZoneItem zone = zoneItem.all.get(0);

                // A TextureView is video; its frame is read with getBitmap and its transform
                // applied, since drawing the view does not capture video frames.
                if (zone.viewFlipper.getCurrentView() instanceof TextureView)
                {
                    TextureView mtextureView = (TextureView) zone.viewFlipper.getCurrentView();
                    Matrix matrix = mtextureView.getMatrix();
                    Matrix newMatrix = new Matrix(matrix);
                    Bitmap bm = mtextureView.getBitmap();
                    screenshotBitmap = Bitmap.createBitmap(
                            bm,
                            0,
                            0,
                            bm.getWidth(),
                            bm.getHeight(),
                            mtextureView.getTransform(newMatrix),
                            true
                    );

                }
                else if (DeviceMetrics.getScreenResolution(getContext()).contains("1366X140") && getFilename(zone).endsWith("mp4")) {
                    // On screens with a resolution containing "1366X140", a file ending in mp4 is
                    // replaced by the text image from getTextDrawable naming the file.
                    screenshotBitmap = drawableToBitmap(getTextDrawable(getFilename(zone)));
                }
                else
                    screenshotBitmap = loadBitmapFromView(zone.viewFlipper.getCurrentView());
            }

            else {
                //Get the whole screen
                View v = getActivity().getWindow().getDecorView().getRootView();
                // The drawing cache is enabled only around the capture of the root view.
                v.setDrawingCacheEnabled(true);

                screenshotBitmap = loadBitmapFromView(v);
                v.setDrawingCacheEnabled(false);

                // The last zone with an updated video player is chosen as the video zone.
                boolean isThereVideo = false;
                ZoneItem selectedZone = new ZoneItem();

                for (ZoneItem zone : zoneItem.all) {
                    if (zone.videoPlayerUpdated != null) {
                        isThereVideo = true;
                        selectedZone = zone;
                    }

                }

                if (isThereVideo) {

                    // The video frame is drawn only when the chosen zone currently shows its
                    // TextureView.
                    if (selectedZone.viewFlipper.getCurrentView() instanceof TextureView) {
                        TextureView mtextureView = (TextureView) selectedZone.viewFlipper.getCurrentView();
                        Matrix matrix = mtextureView.getMatrix();
                        Matrix newMatrix = new Matrix(matrix);
                        Bitmap bm = mtextureView.getBitmap();
                        Bitmap mediaBitmap = Bitmap.createBitmap(
                                bm,
                                0,
                                0,
                                bm.getWidth(),
                                bm.getHeight(),
                                mtextureView.getTransform(newMatrix),
                                true
                        );

                        //Position of video
                        int mLoc[] = new int[2];
                        // The on-screen position of the video decides where the frame is drawn on
                        // the capture.
                        mtextureView.getLocationOnScreen(mLoc);
                        int xpos = mLoc[0];
                        int ypos = mLoc[1];

                        // Get the video offset (x,y pixel) from preferences
                        prefsLog = new PreferencesHelper(getActivity());

                        // A pixel offset from preferences is added to the video position when the
                        // frame is drawn.
                        int tx = prefsLog.gettX();
                        int ty = prefsLog.gettY();

                        // Transparent layer at the position of the video
                        Bitmap emptyvideoBitmap = ((BitmapDrawable) getActivity().getResources().getDrawable(R.drawable.transparent)).getBitmap();
                        // A transparent bitmap cut to the video size is drawn at the video
                        // position first, then the frame is drawn at the adjusted position.
                        emptyvideoBitmap = Bitmap.createBitmap(emptyvideoBitmap, 0, 0, mtextureView.getWidth(), mtextureView.getHeight());
                        screenshotBitmap = overlay(screenshotBitmap, emptyvideoBitmap, xpos, ypos);

                        int tX = xpos + tx;
                        int tY = ypos + ty;

                        screenshotBitmap = overlay(screenshotBitmap, mediaBitmap, tX, tY);

                    }
                }
            }
            // The JPEG is written at quality 100 and overwrites the previous screenshot.
            File screenShotFile = new File(screenShotPath);
            FileOutputStream oStream = new FileOutputStream(screenShotFile);
            screenshotBitmap.compress(Bitmap.CompressFormat.JPEG, 100, oStream);
            oStream.flush();
            oStream.close();
            screenshotFailed = false;
        }
        catch (Throwable e)
        {
            // Any Throwable, including out of memory, leads to the fallback image.
            screenshotFailed = true;
            e.printStackTrace();
        }
        // The fallback image is written to the same path, so the returned path always names a file
        // unless this write fails too.
        if (screenshotFailed) {
            Bitmap bitmap = null;
            SharedPreferences serverPref = getActivity().getSharedPreferences("server_preference", 0);
            String serverPrefAddress = serverPref.getString("server_address", "https://dsa-cloud.net");

            if (serverPrefAddress.equals("https://dsa-cloud.net")) {
                bitmap = ((BitmapDrawable) getActivity().getResources().getDrawable(R.drawable.errormsg)).getBitmap();
            } else {
                bitmap = ((BitmapDrawable) getActivity().getResources().getDrawable(R.drawable.errormsg_no_branding)).getBitmap();
            }
            try {
                File screenShotFile = new File(screenShotPath);
                FileOutputStream oStream = new FileOutputStream(screenShotFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, oStream);
                oStream.flush();
                oStream.close();

            } catch (Throwable e2) {

                e2.printStackTrace();

            }
        }
        // Return screenshot path
        return screenShotPath;
    }
    /**
     * Replaces everything in the player with waitingView on a fixed background colour.
     */
    private void viewWait() {
        bgLayout.removeAllViews();
        bgLayout.setBackgroundColor(Color.parseColor("#5d953c"));
        bgLayout.addView(waitingView);
    }
    /**
     * Writes a proof-of-play file for the item unless the device is in standby; the other flags
     * start as false and are not changed here, so only standby can prevent the write.
     */
    private void writePOPForZone0(MediaItem itemToPlay) {
        boolean isVideo = false;
        boolean isStandBy = false;
        boolean isAlarm = false;
        boolean isTvOff = false;

        // Standby is only checked when the power option is 1 or 2.
        isStandBy = (prefsLog.getPowerOption() == 1 || prefsLog.getPowerOption() == 2) ? Utils.isSleeping(getActivity()) : false;

        if (isStandBy || isVideo || isAlarm || isTvOff) {
            // Do nothing
        } else {
            Utils.createPOPFileInDir(getActivity(), itemToPlay);
        }
    }
    /**
     * Reports a trigger back to the server with a PUT request carrying the given JSON; failures
     * are only logged.
     */
    public void acknowledgeTrigger(final Context context, JSONObject jsonArgs) {

        // The URL ends with the player's registration id, so the server knows which player
        // answered.
        String acknowledgeURI = Utils.getServerPath(context) + "/players/acknowledgetrigger/" + prefsLog.getRegistrationId();
        JsonObjectRequest reqAcknowledge = new JsonObjectRequest(Request.Method.PUT, acknowledgeURI, jsonArgs,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Boolean successResponse = response.getBoolean("success");
                            String messageResponse = response.getString("msg");
                        } catch (JSONException e) {

                            Utils.writeToLog(context, getClass().getName(), e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.writeToLog(context, getClass().getName(), "" + error.getMessage());
                    }
                }
        );
        // The request goes through the shared request queue, which runs it off the main thread and
        // calls back later.
        AppController.getInstance().addToRequestQueue(reqAcknowledge);
    }
    /**
     * Decodes a drawable scaled to the screen in two passes: the first reads only the size, the
     * second decodes with the sample size ImagePlayer computes for the screen width and height.
     */
    public Bitmap decodeFile(int id) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource fills in the size and returns no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), id, options);


        options.inSampleSize = ImagePlayer.calculateInSampleSize(options,(int) screenWidth,(int) screenHeight);

        // The flag must be cleared before the second decode or no pixels would be loaded.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(getResources(), id, options);

    }
    /**
     * Draws the view into a new bitmap of the same size, on its background or on white when it has
     * none; a view with zero width or height makes createBitmap throw.
     */
    public Bitmap loadBitmapFromView(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Drawable bgDrawable =v.getBackground();
        if (bgDrawable!=null)
            bgDrawable.draw(c);
        else
            c.drawColor(Color.WHITE);
        v.draw(c);
        return b;
    }
    /**
     * Loads every zone's media with a fresh MediaItem holder and returns false if any zone
     * reported a failure, counting that failure in failedLoadCount.
     */
    public boolean loadContentForTemplateZones() {

        PreferencesHelper prefs = new PreferencesHelper(getActivity().getApplicationContext());
        // Reset zoneLoadResults
        zoneLoadResults.clear();

        String keyboardProperty = prefs.getKeyboardProperty();

        if (keyboardProperty.equals("ResetAllKeyboardArguments")) {
        }


        for (ZoneItem zone: zoneItem.all) {

            // A new holder replaces the previous zone's media list before loading.
            zone.mediaItem = new MediaItem();
            loadSucceeded = setPlaylistContents(zone);
            // Each zone's result is kept, because the shared loadSucceeded is overwritten by every
            // zone.
            zoneLoadResults.add(loadSucceeded);
        }
        //If loading of at least one zone was unsuccessful set flag to false
        if( zoneLoadResults.contains(false)) {
            // One failed zone makes the whole load fail even if the last zone succeeded.
            loadSucceeded = false;
        }
        if( !loadSucceeded ) {
            Log.e("Loading ", "Failed!");
            failedLoadCount++;
        }
        return loadSucceeded;
    }
    //endregion

    //region Overrides
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get View
        rootView = inflater.inflate(R.layout.media_player, container, false);

        // The soft keyboard is kept hidden while the player shows.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // hostActivity and activityContext are only set here, so code that uses them needs the
        // view to exist first.
        hostActivity = getActivity();

        activityContext = getActivity();

        bgLayout = (RelativeLayout)rootView.findViewById(R.id.linear_layout_media_player);

        prefsLog = new PreferencesHelper(hostActivity);

        // Load the transition animations
        animationList.add(AnimationUtils.loadAnimation(getActivity(), R.anim.nop_in));
        // Animations are added in in and out pairs, none, left, right, top, down, fade, zoom and
        // bounce with slide up, giving transition ids 1 to 8; setUpTypePlayer depends on this
        // order.
        animationList.add(AnimationUtils.loadAnimation(getActivity(), R.anim.nop_out));
        animationList.add(AnimationUtils.loadAnimation(getActivity(), R.anim.left_in));
        animationList.add(AnimationUtils.loadAnimation(getActivity(), R.anim.left_out));
        animationList.add(AnimationUtils.loadAnimation(getActivity(), R.anim.right_in));
        animationList.add(AnimationUtils.loadAnimation(getActivity(), R.anim.right_out));
        animationList.add(AnimationUtils.loadAnimation(getActivity(), R.anim.top_in));
        animationList.add(AnimationUtils.loadAnimation(getActivity(), R.anim.top_out));
        animationList.add(AnimationUtils.loadAnimation(getActivity(), R.anim.down_in));
        animationList.add(AnimationUtils.loadAnimation(getActivity(), R.anim.down_out));
        animationList.add(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
        animationList.add(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
        animationList.add(AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_out));
        animationList.add(AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in));
        animationList.add(AnimationUtils.loadAnimation(getActivity(), R.anim.bounce));
        animationList.add(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up));


        SharedPreferences serverPref = getActivity().getSharedPreferences("server_preference", 0);
        // The waiting layout is chosen once here: branded when the stored server address equals
        // the default value, otherwise unbranded.
        String serverPrefAddress = serverPref.getString("server_address", "https://dsa-cloud.net");

        // Waiting view with or without branding
        if (serverPrefAddress.equals("https://dsa-cloud.net")) {
            waitingView = LayoutInflater.from(getActivity()).inflate(R.layout.waiting_for_content, container, false);
        } else {
            waitingView = LayoutInflater.from(getActivity()).inflate(R.layout.waiting_for_content_no_branding, container, false);
        }

        // The warning text view comes from the inflated waiting view, so later changes to its text
        // appear when the waiting view is shown.
        warningTextView = (TextView)waitingView.findViewById(R.id.textViewContentWarningDescription);

        // Remove all views from background layout

        bgLayout.removeAllViews();




        return rootView;
    }
    /**
     * Removes all receivers, unbinds and stops the schedule service in schedule mode, pauses
     * playback and releases the views and animations.
     */
    @Override
    public void onDestroy() {
        // Each receiver is unregistered only if set and then nulled, so a second call from onPause
        // or here does not unregister twice; a failure stops the rest of the unregistering but is
        // only logged.
        try {
            if (rebootSettingsReceiver != null) {
                getActivity().unregisterReceiver(rebootSettingsReceiver);
                rebootSettingsReceiver = null;
            }
            if (contentReceiver != null) {
                getActivity().unregisterReceiver(contentReceiver);
                contentReceiver = null;
            }
            if (messageReceiver != null) {
                getActivity().unregisterReceiver(messageReceiver);
                messageReceiver = null;
            }
            if (screenShotReceiver != null) {
                getActivity().unregisterReceiver(screenShotReceiver);
                screenShotReceiver = null;
            }
            if (timeTickReceiver != null) {
                getActivity().unregisterReceiver(timeTickReceiver);
                timeTickReceiver = null;
            }
            for (ZoneItem zone: zoneItem.all) {
                if (zone.triggerReceiver != null) {
                    getActivity().unregisterReceiver(zone.triggerReceiver);
                    zone.triggerReceiver = null;

                }
            }
        } catch (Exception ex) {
            Log.e(TemplatePlayer.class.getName(), "onDestroy - unregister receiver -" + ex.toString());
        }

        // if player is in schedule playback
        if(prefsLog.getPlaybackType() == PlaybackType.SCHEDULE.getValue()) {
            // if service is bound
            if (serviceBound){
                // The service is bound through the application context, so it must be unbound
                // through it as well.
                getActivity().getApplicationContext().unbindService(serviceConnection);
                serviceBound = false;
            }
            // The stop timer message tells the service to stop its timer even when the binding is
            // already gone, if the messenger still exists.
            scheduleStopTimerCommandForSchedule();
        }
        // Pausing removes the zone runnables so nothing plays after the fragment is destroyed.
        pausePlayer();

        // The media holder is released and the animations cleared; setUpTypePlayer would fail on
        // the empty list if playback went on.
        zoneItem.mediaItem = null;

        animationList.clear();
        bgLayout.removeAllViews();
        rootView.destroyDrawingCache();
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    /**
     * Stops all receivers and playback while the fragment is not visible; onResume registers them
     * again and reloads content.
     */
    @Override
    public void onPause() {
        // The status is set to idle before anything is stopped.
        PlaylistManager.getInstance(getActivity().getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.IDLE, "Template Player Paused. ");
        try {
            if (settingsReceiver!= null) {
                getActivity().unregisterReceiver(settingsReceiver);
                settingsReceiver= null;

            }

            if (messageReceiver != null) {
                getActivity().unregisterReceiver(messageReceiver);
                messageReceiver = null;

            }
            if (rebootSettingsReceiver != null) {
                getActivity().unregisterReceiver(rebootSettingsReceiver);
                rebootSettingsReceiver = null;

            }
            if (contentReceiver != null) {

                getActivity().unregisterReceiver(contentReceiver);
                contentReceiver = null;

            }
            if (screenShotReceiver != null) {
                getActivity().unregisterReceiver(screenShotReceiver);
                screenShotReceiver = null;

            }
            if (timeTickReceiver != null) {
                getActivity().unregisterReceiver(timeTickReceiver);
                timeTickReceiver = null;

            }
            for (ZoneItem zone: zoneItem.all) {
                if (zone.triggerReceiver != null) {
                    getActivity().unregisterReceiver(zone.triggerReceiver);
                    zone.triggerReceiver = null;

                }
            }
        } catch (Exception ex) {
            Log.e(TemplatePlayer.class.getName(), "onStop - unregister receiver -" + ex.toString());
        }

        // if in schedule mode
        if(prefsLog.getPlaybackType() == PlaybackType.SCHEDULE.getValue()) {
            // if service is bound
            if (serviceBound){
                // Unbinding here means onResume and setupContent must bind again through
                // _startPlayer before schedule playback continues.
                getActivity().getApplicationContext().unbindService(serviceConnection);
                serviceBound = false;
            }
            scheduleStopTimerCommandForSchedule();
        }
        // Pausing runs after the service is told to stop, so neither mode keeps posting playback
        // steps.
        pausePlayer();

        super.onPause();
    }
    /**
     * Checks the network, registers all receivers, then sets up the content saved in preferences.
     * setupContent at the end starts playback, so the receivers are already active when content
     * loads.
     */
    @Override
    public void onResume() {

        // The first web player built after a resume receives this flag.
        webInitPending = true;
        //get preference access
        prefsLog = new PreferencesHelper(getActivity());

        // Mouse interaction mode is turned off each time the player returns to the front.
        if (prefsLog.isMouseInteraction()) {
            prefsLog.setMouseInteraction(false);
            prefsLog.savePreferences();
        }

        SharedPreferences preferences = getActivity().getSharedPreferences("STD_Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);


        // The active network decides whether Wi-Fi is turned on or off and whether it is recorded
        // as in use.
        if (Utils.isConnected(getActivity())) {
            if (Utils.isConnectedWifi(getActivity())) {
                editor.putBoolean("isUsingWifi", true);
                editor.apply();
                Utils.writeToLog(getActivity(), Utils.class.getName(), "WiFi is ON");

                // Wi-Fi is kept on when it is the active network; with Ethernet or mobile data it
                // is switched off.
                wifiManager.setWifiEnabled(true);
            } else if (Utils.isConnectedEthernet(getActivity())) {
                editor.putBoolean("isUsingWifi", false);
                editor.apply();
                wifiManager.setWifiEnabled(false);
                Utils.writeToLog(getActivity(), Utils.class.getName(), "Ethernet is ON");

            } else if (Utils.isConnectedMobile(getActivity())) {
                editor.putBoolean("isUsingWifi", false);
                editor.apply();
                wifiManager.setWifiEnabled(false);
                Utils.writeToLog(getActivity(), Utils.class.getName(), "Mobile Data is ON");

            }
        } else {
            Utils.writeToLog(getActivity(), Utils.class.getName(), "No Network Connection");

        }


        // Create the broadcast receiver if it has not been created yet
        if (contentReceiver == null) {
            contentReceiver = new ContentReceiver();
        }
        if (settingsReceiver == null) {
            settingsReceiver = new SettingsReceiver();
        }

        if (rebootSettingsReceiver == null) {
            rebootSettingsReceiver = new RebootSettingsReceiver();
        }

        if (messageReceiver == null) {
            messageReceiver = new MessageReceiver();
        }

        if (screenShotReceiver == null) {
            screenShotReceiver = new ScreenShotReceiver();
        }

        // Receivers are registered on each resume and unregistered on each pause, so each is
        // registered once while the player is visible.
        getActivity().registerReceiver(contentReceiver, new IntentFilter("new_content"));
        getActivity().registerReceiver(settingsReceiver, new IntentFilter("settings_changed"));
        getActivity().registerReceiver(rebootSettingsReceiver, new IntentFilter("reboot_changed"));
        // Register the message receiver for receiving messages while playing from server
        getActivity().registerReceiver(messageReceiver, new IntentFilter("new_player_message"));
        getActivity().registerReceiver(screenShotReceiver, new IntentFilter("screen_shoot"));
        // Trigger receivers are registered again for the zones of the last loaded content.
        for (ZoneItem zone: zoneItem.all) {
            getActivity().registerReceiver(zone.triggerReceiver, new IntentFilter("broadcast_trigger"));
        }
        //Remove everything from bg layout
        bgLayout.removeAllViews();


        // With no stored content type, playlist is chosen when there is no template and template
        // when there is no playlist.
        if( prefsLog.getContentTypeId() == 0) {
            if(prefsLog.getCurrentTemplate() == 0) {
                prefsLog.setContentTypeId(ContentType.PLAYLIST.getValue());
            } else if(prefsLog.getCurrentPlaylist() == 0) {
                prefsLog.setContentTypeId(ContentType.TEMPLATE.getValue());
            }
            prefsLog.savePreferences();
        }

        // Pending values are reset so a missing content type leads setupContent to the
        // content-id-0 branch.
        pendingContentId = 0;
        pendingContentUpdate = 0;
        pendingContentType = 0;

        // The pending values are kept for RebootSettingsReceiver, which sets up the same content
        // again later.
        if( prefsLog.getContentTypeId() != 0 && prefsLog.getContentTypeId() == ContentType.PLAYLIST.getValue() ) {
            pendingContentId = prefsLog.getCurrentPlaylist();
            pendingContentUpdate = prefsLog.getCurrentPlaylistUpdateDate();
            pendingContentType = ContentType.PLAYLIST.getValue();

        } else if( prefsLog.getContentTypeId() != 0 && prefsLog.getContentTypeId() == ContentType.TEMPLATE.getValue() ) {
            pendingContentId = prefsLog.getCurrentTemplate();
            pendingContentUpdate = prefsLog.getCurrentTemplateUpdateDate();
            pendingContentType = ContentType.TEMPLATE.getValue();
        }

        try {
            // Same content with no newer update only resumes playback; changed content is rebuilt.
            setupContent(pendingContentId, pendingContentUpdate, pendingContentType);
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onResume();
    }
    //endregion
    //region Methods
    public void pausePlayer() {
        // Indicate that running is false
        running = false;
        // Normal mode stops by removing each zone runnable; schedule mode only clears the running
        // flag, since the service drives playback.
        if (prefsLog.getPlaybackType()!=PlaybackType.SCHEDULE.getValue()) {
            // Remove runnables

            try {
                // Removal fails quietly when the handler or zones do not exist yet, for example
                // before any content is loaded.
                for (ZoneItem zone: zoneItem.getAll()){
                    handler.removeCallbacks(zone.runnable);
                }
            } catch (Exception ex)
            {
                Log.e("Pause Player Exception"," "+ex.getMessage());
            }
        }
    }
    /**
     * Runs on each time tick. Each run-once item stores its time in preferences, and an item whose
     * time fell within the last 999 milliseconds is shown at once as special media, with a trigger
     * receiver registered and an alarm set for the next interval.
     */
    public void runOnce(ZoneItem zone, Boolean mainZone) {
        Calendar calendar = new GregorianCalendar(TimeZone.getDefault());
        PreferencesHelper prefs = new PreferencesHelper(getContext());

        for (MediaItem media : zone.mediaItem.all) {

            int runOnce = media.getRunOnce();

            if (runOnce > 0) {
                Log.d("Run-Once", "YES Run-Once" + media.getFileName());

                // The date is saved for every run-once item, so with several items the last one in
                // the list remains stored.
                prefs.setRunOnceDate(media.getRunOnceDatetime().getMillis());
                prefs.savePreferences();

                long current = calendar.getTimeInMillis();
                long runOnceT = media.getRunOnceDatetime().getMillis();
                long sinceRunOnce = current - runOnceT;
                // The window is under one second: a tick 400 milliseconds after the item's time
                // plays it, while a tick 2 seconds late does not.
                if (sinceRunOnce < 999 && sinceRunOnce > 0) {
                    Utils.writeToLog(getActivity(), TemplatePlayer.class.getName(), "RunOnce File Name:" + media.getFileName() + " DONE - at " + media.getRunOnceDatetime().toString());

                    // The pending step is removed and the flipper cleared so only the run-once
                    // item shows.
                    handler.removeCallbacks(zone.runnable);

                    zone.viewFlipper.removeAllViews();
                    zone.itemToPlay = media;
                    playFirstMediaORSpecialMedia(zone, true);
                    // The next normalPlay pass resets the zone's trigger state and returns to the
                    // rotation.
                    resetPending = true;


                    if (zone.triggerReceiver == null) {
                        zone.triggerReceiver = new TriggerReceiver();
                    }
                    getActivity().registerReceiver(zone.triggerReceiver, new IntentFilter("broadcast_trigger"));

                    prefs.setKeyboardTrigger(true);
                    prefs.savePreferences();

                    alarmReceiverRunOnce = new AlarmReceiverRunOnce();
                    // The interval preference is in minutes; "30" sets the next alarm 1800000
                    // milliseconds from now, and a non-numeric value makes parseInt throw.
                    alarmReceiverRunOnce.setAlarm(getContext(), System.currentTimeMillis() + (Integer.parseInt(Utils.getIntervalForRunOnce(getContext()))) * 60000L);
                }
            } else {
                Log.d("Run-Once", "No Run-Once");
            }
        }
    }
    /**
     * Asks the schedule service to stop its timer with a remove flag; nothing is sent when no
     * messenger exists.
     */
    public void scheduleStopTimerCommandForSchedule() {
        Message msg = Message.obtain(null, MakeScheduleMessengerMSGTypes.MSG_STOP_TIMER, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putBoolean("remove", true);
        msg.setData(bundle);
        try {
            if (MakeScheduleMessenger!=null)
                MakeScheduleMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Loads one zone's media from its playlist, links each item to its local file and type, drops
     * items without a usable file and sets up run-once and trigger handling. Returns false when
     * any local file was missing or failed to load.
     */
    public boolean setPlaylistContents(ZoneItem zone) {

        PreferencesHelper prefs = new PreferencesHelper(getActivity().getApplicationContext());

        // Trigger flags are cleared per zone, so only this zone's trigger items are counted below.
        triggerFlags.clear();

        // The zone's views, counter, failure timer and miss count start over, so playback begins
        // at the first item.
        zone.viewFlipper.removeAllViews();

        zone.counter = 0;
        zone.initTime = 0;
        zone.nonEligible = 0;

        zone.mediaItem.all.clear();

        // Media rows are selected by the zone's playlist id.
        zone.mediaItem.loadAllLocalitems(activityContext, "playlist_id=" + zone.getPlaylist_id());
        // Get HSPrefs for Media Files path
        PreferencesHelper prefsLog = new PreferencesHelper(activityContext);
        String mediaPath = prefsLog.getSbpPath() + "/Media/";

        // Items to drop are collected and removed after the loop, since the list cannot be changed
        // while it is being iterated.
        MediaItem itemsToRemove = new MediaItem();

        Boolean pass = true;

        // An empty zone is marked so normalPlay shows "No content to play" instead of retrying
        // downloads.
        if (zone.mediaItem.all.size() == 0) {
            zone.noContentZone = true;
            Log.e("Loading of Content", "Empty " + zone.getName());
            Utils.writeToLog(activityContext, activityContext.getClass().getName(), "Loading of Content: Empty  " + zone.getName());
        } else zone.noContentZone = false; //otherwise false;

        for (MediaItem media:zone.mediaItem.all){
            GalleryItem ga = new GalleryItem();
            ga.localItemById(activityContext, media.getGalleryId());


            // A gallery entry with no file name is dropped without failing the load.
            if (ga.getFilename() == null){
                itemsToRemove.all.add(media);
            }

            else {
                String fileName = mediaPath + ga.getFilename();
                // Type 5 web pages need no local file, so they are kept even when the path does
                // not exist.
                if (ga.getType() != 5) {
                    if (Utils.checkIfFileExits(fileName)) {

                        try {
                            // If setting the file details throws, the item is dropped and its file
                            // deleted so it can be downloaded again.
                            media.setFileName(fileName);
                            media.setType(ga.getType());
                            media.setUrl(ga.getUrl());
                        } catch (Exception e) {
                            // file is corrupted or is not loaded yet
                            pass = false;
                            Log.e("Loading of Content", "File is corrupted or not updated.");
                            Utils.writeToLog(activityContext, activityContext.getClass().getName(), fileName + " is corrupted or not updated.");
                            itemsToRemove.all.add(media);
                            Utils.deleteFile(fileName);
                        }
                    } else {
                        pass = false;
                        Log.e("Loading of Content", "File doesn't exists.");
                        Utils.writeToLog(activityContext, activityContext.getClass().getName(), fileName + " doesn't exist.");
                        itemsToRemove.all.add(media);
                    }
                } else {
                    media.setFileName(fileName);
                    media.setType(ga.getType());
                    media.setUrl(ga.getUrl());
                }
            }
        }

        // Removal runs after the loop; the load result stays false when a file was missing.
        for (MediaItem item :itemsToRemove.all) {
            zone.mediaItem.all.remove(item);
        }

        //     Runonce
        Boolean setRunOnce = false;
        for (MediaItem media : zone.mediaItem.all) {

            int runOnce = media.getRunOnce();
            if (runOnce > 0) {
                setRunOnce = true;

                // Each run-once item overwrites the stored date, so the last one in the list
                // remains stored.
                prefs.setRunOnceDate(media.getRunOnceDatetime().getMillis());
                prefs.savePreferences();

            }

        }

        // A time tick receiver is registered so runOnce checks the run-once times every minute.
        if (setRunOnce) {
            if (timeTickReceiver == null) {
                timeTickReceiver = new TimeTickReceiver();
            }

            getActivity().registerReceiver(timeTickReceiver, new IntentFilter("android.intent.action.TIME_TICK"));
            // A run-once time in the past is moved forward by whole intervals until it is later
            // than now.
            if (prefs.getRunOnceDate() < System.currentTimeMillis()) {
                long currentdate = System.currentTimeMillis();
                long runonce = prefs.getRunOnceDate();
                long interval = (Integer.parseInt(Utils.getIntervalForRunOnce(getContext()))) * 60000L;
                // Time 10:00, interval 30 minutes, now 11:10: the loop gives 10:30, then 11:00,
                // then 11:30, and the alarm is set for 11:30. An interval of 0 skips the loop.
                for (; interval > 0 && runonce < currentdate; ) {
                    runonce += interval;
                }
                Utils.writeToLog(getActivity(), getActivity().getClass().getName(), "TimeNow: " + currentdate + "; Interval: " + interval + "; Next play: " + runonce);


                // The zone gets a trigger receiver and the keyboard trigger is turned on, so the
                // run-once item can also be started through TriggerReceiver.
                if (zone.triggerReceiver == null) {
                    zone.triggerReceiver = new TriggerReceiver();
                }

                getActivity().registerReceiver(zone.triggerReceiver, new IntentFilter("broadcast_trigger"));

                prefs.setKeyboardTrigger(true);
                prefs.savePreferences();

                alarmReceiverRunOnce = new AlarmReceiverRunOnce();
                // The alarm is set at the next run-once time computed above.
                alarmReceiverRunOnce.setAlarm(getContext(), runonce);
            }
        }

        // Trigger items get a receiver registered for each item; on one named device model with
        // API 23 or later, a GPIO trigger service is also started.
        for (MediaItem media : zone.mediaItem.all) {
            int dsaTrigger = media.getdsatrigger();

            if (dsaTrigger > 0) {
                // A trigger item adds a true flag only when the keyboard trigger preference is
                // off.
                int keyboard = (prefsLog.getKeyboardTrigger() ? 1 : 0);
                if (keyboard == 0) {
                    triggerFlags.add(true);
                }

                if (DeviceMetrics.getDeviceName().equals("ALLWINNER Octopus A83 F1") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    zone.gpioTriggerService = new GpioTriggerService();
                    getActivity().startService(new Intent(getActivity(), zone.gpioTriggerService.getClass()));
                }
                if (zone.triggerReceiver == null) {
                    zone.triggerReceiver = new TriggerReceiver();
                }
                // registerReceiver is called again for each trigger item, with the same receiver
                // object.
                getActivity().registerReceiver(zone.triggerReceiver, new IntentFilter("broadcast_trigger"));

            }
        }

        // Any flag set above registers the receiver once more and starts the GPIO service on the
        // same device model.
        if (triggerFlags.contains(true)) {
            if (DeviceMetrics.getDeviceName().equals("ALLWINNER Octopus A83 F1") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                zone.gpioTriggerService = new GpioTriggerService();
                getActivity().startService(new Intent(getActivity(), zone.gpioTriggerService.getClass()));
            }
            if (zone.triggerReceiver == null) {
                zone.triggerReceiver = new TriggerReceiver();
            }
            getActivity().registerReceiver(zone.triggerReceiver, new IntentFilter("broadcast_trigger"));

        }
        // A missing or failed file makes the load fail, while dropping unnamed gallery entries and
        // non-file errors does not.
        return pass;
    }
    /**
     * Registers replyMessenger with the schedule service so it can send preload and play messages
     * back; it returns early when the service is not bound.
     */
    public void setUI() {
        if (!serviceBound)
            return;
        // replyTo carries the messenger the service will answer to.
        Message msg = Message.obtain(null, MakeScheduleMessengerMSGTypes.MSG_REGISTER, 0, 0);
        msg.replyTo = replyMessenger;
        try {
            MakeScheduleMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Binds and starts the schedule service. Starting it as well as binding keeps it alive when
     * the fragment unbinds later.
     */
    public void startBackgroundProcess() {

        // Creating the myHandler here also replaces the static handler, so runnables and service
        // replies share this handler.
        replyMessenger = new Messenger(new myHandler(Looper.getMainLooper()));
        Intent it = new Intent(getActivity(), MakeScheduleService.class);
        getActivity().getApplicationContext().bindService(it, serviceConnection, Context.BIND_AUTO_CREATE);
        getActivity().getApplicationContext().startService(it);
    }
    /**
     * Sets running and starts playing. When the sync playlist preference is "1" the first zone
     * shows the loading image and its data goes to the service after 5000 milliseconds; otherwise
     * the service is unbound and stopped and every zone runnable is posted.
     */
    public void startPlayer() {
        Log.e("MSG", "Start player");
        running = true;
        // if the player is in schedule playback
        if (prefsLog.getSyncPlaylist().equals("1")) {
            // Schedule playback uses only the first zone.
            scheduleZone = zoneItem.all.get(0);
            scheduleLoadingScreen();
            try {
                Handler delay = new Handler();
                // The zone is sent after a 5000 millisecond delay and only if the service is bound
                // by then; otherwise nothing is sent.
                delay.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (serviceBound) {
                            Utils.writeToLog(getActivity(), getActivity().getClass().getName(), "Schedule service is bounded.");
                            setListForSync(scheduleZone, prefsLog);
                            Log.e("msg", " bounded");
                        } else {
                            Log.e("msg", "not bound");
                        }

                    }
                }, 5000);

            } catch (Exception e) {
                e.printStackTrace();
                Utils.writeToLog(getActivity(), getActivity().getClass().getName(), "Failed to send zone to background schedule process " + e.getCause());
            }

        }
        // if the player is not in schedule playback
        else {
            // In normal mode any schedule binding is released and the service's timer stopped, so
            // its messages do not mix with the runnables.
            if (serviceBound) {
                getActivity().getApplicationContext().unbindService(serviceConnection);
                serviceBound = false;
            }
            scheduleStopTimerCommandForSchedule();
            // Each zone starts at once with its own runnable on the shared handler.
            for (ZoneItem zone: zoneItem.getAll()) {
                handler.post(zone.runnable);
            }
        }
    }
    /**
     * Removes the current view only if it is the loading or waiting image, found by tag, so item
     * views are never removed here.
     */
    void removeScheduleScreens(ZoneItem scheduleZone) {
        if (scheduleZone.viewFlipper.getCurrentView()!=null && scheduleZone.viewFlipper.getCurrentView().getTag()!=null && ( scheduleZone.viewFlipper.getCurrentView().getTag().toString().equals("scheduleLoad") || scheduleZone.viewFlipper.getCurrentView().getTag().toString().equals("scheduleWait"))){
            scheduleZone.viewFlipper.removeView(scheduleZone.viewFlipper.getCurrentView());
        }

    }
    //endregion


    //region Nested Classes
    //region myHandler
    public class myHandler extends Handler {

        /**
         * Receives schedule service messages on the main looper. Each message carries a media id
         * and a start time string: the first item is built and shown at once, later items are
         * built ahead and shown on PLAY_NEXT_MEDIA. Creating one also replaces the static handler.
         */
        private myHandler(Looper looper) {
            super(looper);
            // Assigning the static field from the constructor makes the newest handler the one
            // every zone runnable and stop call uses.
            handler = this;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Preload and play the first media in schedule mode
                case MakeScheduleMessengerMSGTypes.PRELOAD_AND_PLAY_FIRST_MEDIA:
                    PlaylistManager.getInstance(getActivity().getApplicationContext()).setStatus(PlaylistManager.PlaylistManagerStatus.PLAYING, " Start player | Player content is OK!");
                    try {
                        // The loading or waiting image is removed before the first item is shown.
                        removeScheduleScreens(scheduleZone);
                        playInFullscreen();

                        long countPreload = scheduleZone.mediaItem.all.size();
                        firstMediaId = msg.getData().getLong("media-id");
                        // The start time arrives as a string and is parsed into a millisecond
                        // offset for the player; a non-numeric value throws and is caught below.
                        long preloadOffset = Long.parseLong(msg.getData().getString("start-time"));


                        Log.i("Info", "Preload and play first media " + firstMediaId);
                        // The item is found by id in the schedule zone's list.
                        scheduleZone.itemToPlay = getMedia(scheduleZone, firstMediaId);

                        if (scheduleZone.itemToPlay != null) {
                            setUpTypePlayer(scheduleZone.itemToPlay, scheduleZone, countPreload, this, preloadOffset, false);
                            int childCount = scheduleZone.viewFlipper.getChildCount();
                            // showNext runs only when the flipper has a child, which the first
                            // item's view provides.
                            if (childCount > 0) {
                                scheduleZone.viewFlipper.showNext();
                            }
                            if (prefsLog.isProofOfPlayGen()){
                                writePOPForZone0(scheduleZone.itemToPlay);
                            }
                        } else {
                            Log.e("Error", "Preload and Play First Media: Item To Play NULL" + scheduleZone.itemToPlay.getId());
                            Utils.writeToLog(getActivity(), getActivity().getClass().getName(), "*** Verbose: Preload and Play First Media: Item To Play NULL "+ scheduleZone.itemToPlay.getId());
                        }
                    } catch (Exception ex) {
                        Log.e("ERROR", "PRELOAD_AND_PLAY_FIRST_MEDIA ERROR " + ex.getCause());
                        Utils.writeToLog(getActivity(), getActivity().getClass().getName(), "PRELOAD_AND_PLAY_FIRST_MEDIA ERROR " + ex.getCause());
                    }
                    break;
                // Play the preloaded media
                case MakeScheduleMessengerMSGTypes.PLAY_NEXT_MEDIA:
                    // An idle status becomes playing when the service sends the next item.
                    if (PlaylistManager.getInstance(getActivity()).getStatus()==PlaylistManager.PlaylistManagerStatus.IDLE){
                        PlaylistManager.getInstance(getActivity()).setStatus(PlaylistManager.PlaylistManagerStatus.PLAYING, "");
                    }
                    try {
                        Log.e("MSG", "Play");
                        // The offset is used only to restart a single video.
                        long mediaOffset = Long.parseLong(msg.getData().getString("start-time"));
                        nextMediaId = msg.getData().getLong("media-id");
                        long countMediaToPlay = scheduleZone.mediaItem.all.size();

                        Log.i("Info", "Play next media " + nextMediaId);

                        // The preloaded item must exist; without it this message only logs.
                        if (scheduleZone.nextItemToPlay != null) {
                            removeScheduleScreens(scheduleZone);
                            playInFullscreen();
                            // A single video restarts at the given offset instead of switching
                            // views, so the video view is reused.
                            if ((scheduleZone.nextItemToPlay.getType() == 2 && countMediaToPlay == 1)) {
                                Log.e("MSG", "Restart Same Video");
                                if (scheduleZone.videoPlayerUpdated != null) {
                                    scheduleZone.videoPlayerUpdated.restartSameVideo(mediaOffset);
                                    if (prefsLog.isProofOfPlayGen()) {
                                        writePOPForZone0(scheduleZone.nextItemToPlay);
                                    }
                                } else {
                                    Log.e("Error", "Video player view is null");
                                    Utils.writeToLog(getActivity(), getActivity().getClass().getName(), "Video player view is null");
                                }

                            } else {
                                if (scheduleZone.viewFlipper != null) {
                                    // if webplayback

                                    if (scheduleZone.nextItemToPlay.getType()==3) {
                                        // Web items reload their page each time they are shown.
                                        scheduleZone.webPlayer.getWeb().reload();
                                    }

                                    // new media is web
                                    if (scheduleZone.nextItemToPlay.getType()==5){
                                        // show web view
                                        scheduleZone.webPagePlayer.setVisibility(View.VISIBLE);
                                    }
                                    // not web ... just call show next
                                    else {
                                        // The preloaded view is shown, and only the newest view is
                                        // kept.
                                        scheduleZone.viewFlipper.showNext();
                                    }


                                    // Removing the first child after the switch leaves only the
                                    // visible view until the next preload.
                                    if (scheduleZone.viewFlipper.getChildCount() > 1) {
                                        scheduleZone.viewFlipper.removeViewAt(0);
                                    }
                                    if (prefsLog.isProofOfPlayGen()) {
                                        writePOPForZone0(scheduleZone.nextItemToPlay);
                                    }
                                } else {
                                    Log.e("ERROR", "No view  to play - waiting");
                                    Utils.writeToLog(getActivity(), getActivity().getClass().getName(), "PLAY PRELOADED MEDIA: No view  to play - waiting.");

                                }
                            }

                        } else {
                            Log.e("Error", "No id to play - wait");
                            Utils.writeToLog(getActivity(), getActivity().getClass().getName(), "*** Verbose: Play Preloaded Media: Item To Play NULL > Waiting ");
                        }

                    } catch (Exception ex) {
                        Log.e("ERROR", "PLAY_NEXT_MEDIA " + ex.getCause());
                        Utils.writeToLog(getActivity(), getActivity().getClass().getName(), "PLAY_NEXT_MEDIA ERROR " + ex.getCause());

                    }
                    break;


                // Preload the next media
                case MakeScheduleMessengerMSGTypes.PRELOAD_NEXT_MEDIA:
                    // Preloading also moves an idle status to playing.
                    if (PlaylistManager.getInstance(getActivity()).getStatus()==PlaylistManager.PlaylistManagerStatus.IDLE){
                        PlaylistManager.getInstance(getActivity()).setStatus(PlaylistManager.PlaylistManagerStatus.PLAYING, "");
                    }
                    try {
                        Log.e("MSG", "Preload ");

                        long countMediaToPreload = scheduleZone.mediaItem.all.size();
                        preloadMediaId = msg.getData().getLong("media-id");
                        long preloadOffset = Long.parseLong(msg.getData().getString("start-time"));

                        Log.i("Info", "Preload next media " + preloadMediaId);
                        // An id not found in the list leaves the previous nextItemToPlay in place.
                        scheduleZone.nextItemToPlay = getNextMedia(scheduleZone, preloadMediaId);

                        if (scheduleZone.nextItemToPlay != null) {
                            // The view is built now, so it only has to be shown when
                            // PLAY_NEXT_MEDIA arrives.
                            setUpTypePlayer(scheduleZone.nextItemToPlay, scheduleZone, countMediaToPreload, this, preloadOffset, false);
                        } else {
                            Log.e("Error", "Item is null: " + " total size: " + countMediaToPreload + " id: " + preloadMediaId);
                            Utils.writeToLog(getActivity(), getActivity().getClass().getName(), "Item is null: " + " total size: " + countMediaToPreload + " id: " + preloadMediaId);

                        }

                    } catch (Exception ex) {
                        Log.e("MSG", "PRELOAD_NEXT_MEDIA ERROR " + ex.getCause());
                        Utils.writeToLog(getActivity(), getActivity().getClass().getName(), "PRELOAD_NEXT_MEDIA ERROR " + ex.getCause());

                    }
                    break;

                // Waiting for the schedule
                case MakeScheduleMessengerMSGTypes.SHOW_WAIT_VIEW:
                    // The service has nothing to play yet, so the waiting image is shown.
                    scheduleWaitingScreen();
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
    //endregion

    //region TimeTickReceiver
    public class TimeTickReceiver extends BroadcastReceiver {
        /**
         * On each time tick, runOnce is run for every zone; zones after the first are flagged as
         * not main, so they write no proof-of-play files.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            for (ZoneItem zone: zoneItem.all) {
                // firstZone is the zone list's first element.
                ZoneItem firstZone = zoneItem.all.get(0);
                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    // The main-zone flag is set back to true right after each other zone's call.
                    if (zone != firstZone){
                        mainZoneFlag = false;
                        runOnce(zone, mainZoneFlag);
                        mainZoneFlag = true;
                    }
                    else {
                        //first zone
                        runOnce(zone, mainZoneFlag);
                    }
                }
            }

        }
    }
    //endregion

    //region ScreenShotReceiver
    private class ScreenShotReceiver extends BroadcastReceiver {

        /**
         * Takes a screenshot when asked and uploads it to the server with this player's
         * registration id; on success the file is deleted.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String currentRegistrationId = prefsLog.getRegistrationId();
            // The screenshot is taken synchronously on the receiver's thread before the upload
            // starts.
            final String screenShotImagePath = takeScreenshot();
            final File uploadScreenShotFile = new File(screenShotImagePath);
            // A timestamp query parameter makes each upload URL different.
            String uploadScreenShotURI = Utils.getServerPath(context) + "/players/uploadscreenshot/" + currentRegistrationId + "?ts=" + System.currentTimeMillis();
            MultipartRequest req = new MultipartRequest(uploadScreenShotURI, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // An upload error clears the shared command list.
                    if (CommandsArrayListSingleton.getInstance().getArrayList().size() != 0) {
                        Log.d("Commands ", "Arraylist is not empty");
                        CommandsArrayListSingleton.getInstance().getArrayList().clear();
                    }

                    // Errors are reported only when the preference that hides no-response server
                    // errors is off.
                    if (!prefsLog.getAvoidNoResponseServer()){
                        PlaylistManager.getInstance(context).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR, " Obtaining a screenshot(3): " + Utils.checkErrorTypeForVolley(context, error));
                        Utils.writeToLog(context, context.getClass().getName(), "An error has occurred while obtaining a screenshot(3). | " + Utils.checkErrorTypeForVolley(context, error));
                        Log.e("Error12",""+Utils.checkErrorTypeForVolley(context,error));
                    }
                }
            }, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // The file is deleted only when the response parses as JSON; otherwise it
                        // stays and the error is logged.
                        JSONObject jsonInitiate = new JSONObject(response);
                        //Delete screenshot
                        Utils.deleteFile(screenShotImagePath);
                    } catch (JSONException e) {

                        Utils.writeToLog(getActivity(), TemplatePlayer.class.getName(), "JSON Parser: Error parsing data ["+e.getMessage()+"] "+response);

                    }
                }
            }, uploadScreenShotFile, screenShotImagePath);

            // The retry policy gets the upload path so its retries can be identified.
            req.setRetryPolicy(new CustomRetryPolicy(CustomRetryPolicy.DEFAULT_TIMEOUT_MS, CustomRetryPolicy.DEFAULT_MAX_RETRIES, CustomRetryPolicy.DEFAULT_BACKOFF_MULT, context, "/players/uploadscreenshot"));

            AppController.getInstance().addToRequestQueue(req);
        }
    }
    //endregion

    //region ContentReceiver
    private class ContentReceiver extends BroadcastReceiver {
        /**
         * Takes the content id, update time and type from the broadcast and sets them up, stopping
         * the schedule timer first in schedule mode.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            webInitPending = true;
            prefsLog = new PreferencesHelper(context);
            // Missing extras default to 0, and content id 0 leads setupContent to show the waiting
            // view and request content.
            pendingContentId = intent.getLongExtra("content_id", 0);
            pendingContentUpdate = intent.getLongExtra("content_update", 0);
            pendingContentType = intent.getLongExtra("content_type_id", 0);

            // The keyboard property is set to a reset marker before new content loads.
            prefsLog.setKeyboardProperty("ResetAllKeyboardArguments");
            prefsLog.savePreferences();


            Utils.writeToLog(getActivity(), ContentReceiver.class.getName(), "Player has received new content.");


            // if player is in schedule playback
            if (prefsLog.getPlaybackType() == PlaybackType.SCHEDULE.getValue()) {

                // Stopping the old schedule timer first keeps the service from playing old items
                // over the new content.
                scheduleStopTimerCommandForSchedule();
            }

            try {
                // Pending values are set before this call so RebootSettingsReceiver can reuse them
                // later.
                setupContent(pendingContentId, pendingContentUpdate, pendingContentType);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    //endregion

    //region MessageReceiver
    private class MessageReceiver extends BroadcastReceiver {

        /**
         * Shows a message from the server in the waiting view text; it is visible only while the
         * waiting view is on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            warningTextView.setText(intent.getStringExtra("player_message"));

        }
    }
    //endregion

    //region SettingsReceiver
    private class SettingsReceiver extends BroadcastReceiver {

        /**
         * Reloads preferences so later checks read the new settings; playback itself is not
         * restarted.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            prefsLog = new PreferencesHelper(context);
        }
    }
    private class RebootSettingsReceiver extends BroadcastReceiver {

        /**
         * A reboot time change rebuilds the schedule: the service timer is stopped and the pending
         * content is set up again, which sends the new reboot time with the zone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            prefsLog = new PreferencesHelper(context);
            Utils.writeToLog(context, context.getClass().getName(), "Reboot time has been changed, generating new schedule.. ");

            scheduleStopTimerCommandForSchedule();
            try {
                // When the pending content matches what is loaded and running, setupContent
                // changes nothing.
                setupContent(pendingContentId, pendingContentUpdate, pendingContentType);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays trigger and run-once items when a trigger broadcast arrives, honouring each item's
     * blackout time; type 4 triggers are also acknowledged to the server 5000 milliseconds later.
     */
    public class TriggerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The GPIOType extra names the trigger property, and an extra with that name holds the
            // time of the previous trigger.
            String triggerProperty = intent.getExtras().getString("GPIOType");
            String flag = "Ignored";
            Boolean send = true;
            // go is declared once for the whole broadcast, so a blackout on one item also blocks
            // later items in the same broadcast unless they reset it.
            int go = 1;
            for (ZoneItem zone: zoneItem.all) {
                for (final MediaItem media : zone.mediaItem.all) {
                    // Items match by trigger property, and run-once items always match.
                    if ((media.getdsatrigger() > 0 && media.getTrigger_property().equals(triggerProperty)) || (media.getRunOnce() > 0)) {
                        // Type 4 triggers skip the blackout check.
                        if (media.getTrigger_type()!= 4) {
                            String blackout = intent.getExtras().getString(triggerProperty);
                            if (blackout != null) {
                                // Blackout 10 seconds, getPlaytime().getMillis() of 5000, previous
                                // trigger at T, now T plus 12000: tDiff is 12000 minus 6500, which
                                // is 5500, below 10000, so the trigger is skipped.
                                long tDiff = System.currentTimeMillis() - (Long.parseLong(blackout) + media.getPlaytime().getMillis() + 1500);
                                if (tDiff < media.getTrigger_blackout() * 1000L)
                                    go = 0;
                            }
                            // A blackout of 0 always allows the trigger.
                            if (media.getTrigger_blackout() == 0)
                                go = 1;
                            if (blackout != null) {
                                // A previous trigger time in the future, for example after the
                                // clock was set back, allows the trigger.
                                long sinceLastTrigger = System.currentTimeMillis() - Long.parseLong(blackout);
                                if (sinceLastTrigger < 0)
                                    go = 1;
                            }
                        }

                        if (go != 0) {
                            // Only the first trigger while nothing is playing is shown; a trigger
                            // after the play time has passed clears triggerTime, so the next
                            // trigger plays.
                            if (zone.triggerTime == 0) {
                                zone.triggerTime = System.currentTimeMillis();
                                zone.nextItemToPlay = null;
                                zone.itemToPlay = media;
                                playFirstMediaORSpecialMedia(zone, send);
                                resetPending = send;

                            }
                            else if (System.currentTimeMillis() - zone.triggerTime > media.getPlaytimeinMS()) {
                                // This trigger does not play; it only frees the zone for the next
                                // one.
                                zone.triggerTime = 0;
                            }
                            final SharedPreferences mSharedPreferences = context.getSharedPreferences("esrg.digitalsignage.standbyplayer", 0);
                            final SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                            // The trigger time is stored under the property name, which is where
                            // the next broadcast reads it from.
                            mEditor.putString(triggerProperty, String.valueOf(System.currentTimeMillis()));
                            mEditor.apply();
                            // Type 4 triggers set triggerCommand and mark the flag as executed so
                            // they are acknowledged.
                            if (media.getTrigger_type() == 4) {
                                triggerCommand = "1";
                                flag = "Executed";
                            } else
                                flag = "Ignored";
                        }
                    }
                    // After a type 4 trigger, every matching trigger item gets a delayed
                    // acknowledgement task.
                    if (triggerCommand.equals("1"))
                    {
                        if ((media.getdsatrigger() > 0 && media.getTrigger_property().equals(triggerProperty))) {
                            // The acknowledgement runs 5000 milliseconds after the trigger, on a
                            // Handler created on the receiving thread.
                            Handler handler = new Handler();
                            final String flagSnapshot = flag;
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Only executed type 4 triggers that carry a trigger id extra
                                    // are acknowledged.
                                    String triggerID = intent.getExtras().getString("PushyTriggerId");
                                    if (media.getTrigger_type() == 4 && triggerID != null) {
                                        JSONObject triggerObject = new JSONObject();
                                        if (flagSnapshot.equals("Executed")) {
                                            try {
                                                triggerObject.put("trigger_id", triggerID);
                                                triggerObject.put("response", flagSnapshot);
                                                acknowledgeTrigger(context, triggerObject);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    }
                                }
                            };
                            // flagSnapshot captures the flag's value now, because flag may change
                            // before the task runs.
                            handler.postDelayed(runnable, 5000);
                        }
                    }
                }
            }
        }
    }
    //endregion
    //endregion
}
