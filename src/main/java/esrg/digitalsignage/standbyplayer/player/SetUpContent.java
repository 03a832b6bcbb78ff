/*
 * Static helpers that load the media for player zones and keep track of load results in shared
 * static fields. loadContent resets each zone, or each of its sub-zones, through
 * setPlaylistContents and counts failed loads in countFailed. The remaining methods read and write
 * preference flags: which content is valid, which playlist or template is current, and whether the
 * app is in the after-delete-and-resync or invalid state. playInErrorMode shows a waiting view
 * once both of those flags are set. redownloadSameContent schedules one re-download a minute
 * later.
 */
package esrg.digitalsignage.standbyplayer.player;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.ViewFlipper;

import esrg.digitalsignage.standbyplayer.PlaylistManager;
import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.R;
import esrg.digitalsignage.standbyplayer.bean.ContentType;
import esrg.digitalsignage.standbyplayer.bean.GalleryItem;
import esrg.digitalsignage.standbyplayer.bean.MediaItem;
import esrg.digitalsignage.standbyplayer.bean.ZoneItem;
import esrg.digitalsignage.standbyplayer.util.Globals;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.util.ArrayList;

public class SetUpContent {
    /**
     * Holds the latest load result and starts as true.
     */
    static boolean contentLoaded = true;
    /**
     * Holds one entry per zone loaded by the latest loadContent call and is cleared at the start
     * of each call.
     */
    static ArrayList<Boolean> loadResults = new ArrayList<>();
    /**
     * Zero means nothing has been recorded, and redownloadSameContent then falls back to its
     * playlistId argument.
     */
    static long lastPlayedContent;
    /**
     * Counts loadContent calls that ended in failure; it changes otherwise only through
     * setCountFailed.
     */
    static long countFailed ;

    public static long getCountFailed() {
        return countFailed;
    }

    public static boolean getInvalidStatus(Context context) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        if (preferencesHelper.getInvalidStatus()) {
            return true;
        } else {
            return false;
        }
    }

    public static long getLastPlayedContent() {
        return lastPlayedContent;
    }

    public static boolean isAfterDelAndRes(Context context) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        return preferencesHelper.getAfterDeleteAndResync();
    }

    public static boolean isValidContentTypeNotNull(Context context) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        return preferencesHelper.getValidContentType() != 0;
    }

    /**
     * When the zone has sub-zones, only those are loaded, each with a fresh MediaItem; otherwise
     * the zone itself is loaded. Sub-zone results true, false, true give false overall and raise
     * countFailed by one for the whole call, not once per zone.
     */
    public static boolean loadContent(Context context, ZoneItem zoneItem) {
        loadResults.clear();
        if (zoneItem.all.size() != 0) {

            for (ZoneItem temp : zoneItem.all) {
                temp.mediaItem = new MediaItem();
                contentLoaded = setPlaylistContents(context, temp);
                loadResults.add(contentLoaded);
            }
        } else {
            zoneItem.mediaItem = new MediaItem();
            contentLoaded = setPlaylistContents(context, zoneItem);
            loadResults.add(contentLoaded);
        }

        // Needed because contentLoaded alone keeps only the last zone's result; results false,
        // true would otherwise report success.
        if (loadResults.contains(false)) {
            contentLoaded = false;
        }
        if (!contentLoaded) {
            countFailed += 1;
        }

        return contentLoaded;
    }

    /**
     * Acts only when both flags are set. It clears them afterwards, so the waiting view is added
     * once until they are set again. The zone's viewFlipper must already exist, for example from
     * setPlaylistContents.
     */
    public static void playInErrorMode(Context context, ZoneItem zoneItem) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        if (preferencesHelper.getAfterDeleteAndResync() && preferencesHelper.getInvalidStatus())  {
            LayoutInflater inflater = LayoutInflater.from(context);
            // The branded or unbranded waiting layout is chosen by a substring match on the stored
            // server address.
            if (preferencesHelper.getServerAddress().contains("vendor-server.example")) {
                zoneItem.viewWait = inflater.inflate(R.layout.waiting_for_content, null);
            } else {
                zoneItem.viewWait = inflater.inflate(R.layout.waiting_for_content_no_branding, null);
            }
            zoneItem.textViewWarningContentDescription = (TextView) zoneItem.viewWait.findViewById(R.id.textViewContentWarningDescription);
            zoneItem.viewFlipper.addView(zoneItem.viewWait);
            preferencesHelper.setInvalidStatus(false);
            preferencesHelper.setAfterDeleteAndResync(false);
            preferencesHelper.savePreferences();
        }
    }

    /**
     * After a minute, downloads the content again (last played content if set, else the given one)
     * when no download is in progress.
     *
     * @param context
     *            current context
     */
    public static void redownloadSameContent(final Context context, final long playlistId) {
        // A Handler built this way posts to the calling thread's Looper, so this method must be
        // called on a thread that has one, such as the main thread.
        Handler h = new Handler();
        // 1 × 60000 ms, that is, one minute.
        int timeDelay = 1 * 60000;

        h.postDelayed(new Runnable() {
            public void run() {
                // only when nothing is being downloaded
                if (PlaylistManager.getInstance(context.getApplicationContext()).getSizeOfItemsInDownload() == 0) {
                    // 'DO_NOT_NOTIFY_SERVER' so that this download only updates local content
                    if (getLastPlayedContent() != 0) {
                        // The download check runs when the delayed task fires, not when it is
                        // scheduled. If a download is still in progress then, nothing happens and
                        // no further retry is scheduled.
                        PlaylistManager.getInstance(context.getApplicationContext()).getContentFromWeb(Globals.DO_NOT_NOTIFY_SERVER, lastPlayedContent);
                    } else {
                        PlaylistManager.getInstance(context.getApplicationContext()).getContentFromWeb(Globals.DO_NOT_NOTIFY_SERVER, playlistId);
                    }
                }
            }
        }, timeDelay);
    }

    public static void setCountFailed(long countFailed) {
        SetUpContent.countFailed = countFailed;
    }

    public static void setInvalidStatus(Context context, Boolean invalidStatus) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        preferencesHelper.setInvalidStatus(invalidStatus);
        preferencesHelper.savePreferences();
    }

    /**
     * Sets up the playlist contents (used for display). It loads the zone's MediaItems and removes those whose files are missing or unusable.
     *
     * @param context
     *            - current context
     */
    public static boolean setPlaylistContents(Context context, ZoneItem zoneItem) {
        // Set to false when a media file is missing or fails to set up. An item whose gallery
        // record has no filename is dropped without changing the result.
        boolean toReturn = true;
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);

        if (zoneItem.viewFlipper == null) {
            zoneItem.viewFlipper = new ViewFlipper(context);
        }

        // The flipper and counters are reset so that each reload starts from an empty state.
        zoneItem.viewFlipper.removeAllViews();
        zoneItem.counter = 0;
        zoneItem.initTime = 0;
        zoneItem.nonEligible = 0;

        if (zoneItem.mediaItem == null) {
            zoneItem.mediaItem = new MediaItem();
        }

        zoneItem.mediaItem.all.clear();
        // The filter is a where clause; a playlist id of 42 gives "playlist_id=42".
        zoneItem.mediaItem.loadAllLocalitems(context, "playlist_id=" + zoneItem.getPlaylist_id());

        String mediaLocationPath = preferencesHelper.getSbpPath() + "/Media/";
        MediaItem itemsUnloadable = new MediaItem();
        int mediaItemsCount = zoneItem.mediaItem.all.size();

        // An empty zone is only marked as having no content; with no items to check, the method
        // still returns true.
        if (mediaItemsCount == 0) {
            zoneItem.noContentZone = true;
            Log.e("Loading of Content", "Empty " + zoneItem.getName());
            Utils.writeToLog(context, context.getClass().getName(), "Loading of Content: Empty  " + zoneItem.getName());
        } else {
            zoneItem.noContentZone = false;
        }

        for (MediaItem mediaItem : zoneItem.mediaItem.all) {
            GalleryItem tempGalleryItem = new GalleryItem();
            tempGalleryItem.localItemById(context, mediaItem.getGalleryId());
            if (tempGalleryItem.getFilename() == null) {
                itemsUnloadable.all.add(mediaItem);
                continue;
            }

            String path = mediaLocationPath + tempGalleryItem.getFilename();

            if (Utils.checkIfFileExits(path)) {
                try {
                    mediaItem.setFileName(path);
                    mediaItem.setType(tempGalleryItem.getType());
                    // Converts the play time to milliseconds using long arithmetic. For example, 0
                    // h 1 m 30 s gives 30 × 1000 + 1 × 60000 + 0 = 90000 ms.
                    mediaItem.setPlayTimeInMilliSeconds(mediaItem.getPlaytime().getSecondOfMinute() * 1000L + mediaItem.getPlaytime().getMinuteOfHour() * 60000L + mediaItem.getPlaytime().getHourOfDay()
                            * 3600000L);
                } catch (Exception ex) {
                    Log.e("Loading of Content", "File is corrupted or not updated.");
                    Utils.writeToLog(context, context.getClass().getName(), path + " is corrupted or not updated.");
                    itemsUnloadable.all.add(mediaItem);// also include files thrown that cause a break in load process
                    // The failing file is deleted, so on the next load it is reported as missing.
                    Utils.deleteFile(path);
                    toReturn = false;
                }
            } else {
                Log.e("Loading of Content", "File doesn't exists.");
                Utils.writeToLog(context, context.getClass().getName(), path + " doesn't exist.");
                itemsUnloadable.all.add(mediaItem);
                toReturn = false;
            }
        }

        // Removal happens after the first loop because removing during a for-each over the same
        // list would throw ConcurrentModificationException.
        for (MediaItem mediaItem : itemsUnloadable.all) {
            zoneItem.mediaItem.all.remove(mediaItem);
        }

        return toReturn;
    }

    /**
     * Logs the failed load, then picks the current content. After a delete and resync, the given
     * content becomes current; otherwise the stored valid content does. The other kind's id and
     * date are set to zero, so only a playlist or only a template is current. Any other type only
     * saves the preferences.
     */
    public static void setUpCurrentAndNextContent(long type, long contentId, long contentUpT, Context context) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        Utils.writeToLog(context, context.getClass().getName(), "Loading of content was unsuccessful for content with id: " + contentId + ".");

        if (type == ContentType.PLAYLIST.getValue()) {
            if (preferencesHelper.getAfterDeleteAndResync()) {
                preferencesHelper.setCurrentPlaylist(contentId);
                preferencesHelper.setCurrentPlaylistUpdateDate(contentUpT);
            } else {
                preferencesHelper.setCurrentPlaylist(preferencesHelper.getValidContentId());
                preferencesHelper.setCurrentPlaylistUpdateDate(preferencesHelper.getValidContentUpT());
            }
            preferencesHelper.setCurrentTemplate(0);
            preferencesHelper.setCurrentTemplateUpdateDate(0);

        } else if (type == ContentType.TEMPLATE.getValue()) {
            if (preferencesHelper.getAfterDeleteAndResync()) {
                preferencesHelper.setCurrentTemplate(contentId);
                preferencesHelper.setCurrentTemplateUpdateDate(contentUpT);
            } else {
                preferencesHelper.setCurrentTemplate(preferencesHelper.getValidContentId());
                preferencesHelper.setCurrentTemplateUpdateDate(preferencesHelper.getValidContentUpT());
            }
            preferencesHelper.setCurrentPlaylist(0);
            preferencesHelper.setCurrentPlaylistUpdateDate(0);
        }
        preferencesHelper.savePreferences();
    }

    public static void setUpLastPlayContent(long contentId) {
        lastPlayedContent = contentId;
    }

    /**
     * Status strings other than "playing" and "error" are ignored.
     */
    public static void setUpStatus(String status, String extraDetails, Context context) {
        switch (status) {
            case "playing":
                PlaylistManager.getInstance(context).setStatus(PlaylistManager.PlaylistManagerStatus.PLAYING, extraDetails);
                break;
            case "error":
                PlaylistManager.getInstance(context).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR, extraDetails);
                break;
        }

    }

    /**
     * Records the content as valid and clears the resync, invalid and empty-media flags in one
     * save.
     */
    public static void setValidContent(Context context, long contentId, long contentUpT, long type) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        preferencesHelper.setValidContentId(contentId);
        preferencesHelper.setValidContentUpT(contentUpT);
        preferencesHelper.setValidContentType(type);
        setUpLastPlayContent(type);
        preferencesHelper.setAfterDeleteAndResync(false);
        preferencesHelper.setInvalidStatus(false);
        preferencesHelper.setMediaFolderEmpty(false);
        preferencesHelper.savePreferences();
    }
}
