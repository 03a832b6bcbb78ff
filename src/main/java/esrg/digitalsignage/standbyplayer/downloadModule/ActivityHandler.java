/*
 * Receives status messages from the download service and turns them into app-side effects:
 * unpacking downloaded archives, updating the playlist manager's download count and status,
 * posting notifications and persisting the download-in-progress flag. The numeric message codes
 * match the ones DownloadManager sends: 12 when items are queued, 13 before each file starts, 6,
 * 8, 10, 11 and 14 per file outcome, 9 when a file is given up, and 7 or 15 when the queue
 * empties. All state is static and is set by the constructor, so the most recently constructed
 * handler's context is used by every instance.
 */
package esrg.digitalsignage.standbyplayer.downloadModule;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.PlaylistManager;
import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.R;
import esrg.digitalsignage.standbyplayer.bean.GalleryItem;
import esrg.digitalsignage.standbyplayer.util.NotificationCenter;
import esrg.digitalsignage.standbyplayer.util.Utils;

public class ActivityHandler extends Handler {

    /**
     * Static and overwritten by each constructor call, so all handler instances share the last
     * context, playlist manager and notification center.
     */
    private static NotificationCenter notificationCenter;
    private static PlaylistManager playlistManager;
    private static Context appContext;

    public ActivityHandler(Context context) {
        appContext = context;
        playlistManager = PlaylistManager.getInstance(appContext);
        notificationCenter = new NotificationCenter(appContext);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Sent after a file finished and was found on disk; totalItems is the queue size after
            // that item was removed, so three queued files give 2 here after the first.
            case 6:
                try {
                PreferencesHelper preferencesHelper = new PreferencesHelper(appContext);

                // A message without a serialized item is ignored apart from the try/catch, and the
                // download count is then left unchanged.
                if (msg.getData().getString("mediaItem") != null)
                {
                    Log.e("Gson().fromJson", "- mediaItem: " + msg.getData().getString("mediaItem"));
                    GalleryItem mediaItem = Utils.gsonDateTime().fromJson(msg.getData().getString("mediaItem"), GalleryItem.class);
                    int totalItems = msg.getData().getInt("totalItems");
                    Utils.writeToLog(appContext, appContext.getClass().getName(), "File successfully downloaded: " + mediaItem.getRealFilename());

                    // Takes the last three characters as the extension, for example "clip.zip"
                    // gives "zip"; Math.max keeps names shorter than three characters whole
                    // instead of throwing.
                    String fileExtension = mediaItem.getRealFilename().substring(Math.max(0, mediaItem.getRealFilename().length() - 3));
                    // Type 3 items and any name ending in "zip" are extracted; the check uses the
                    // real filename while extraction is given the stored filename.
                    if (mediaItem.getType() == 3 || fileExtension.equals("zip")) {
                        Utils.unpackZip(appContext, mediaItem.getFilename());
                    }
                    playlistManager.setSizeOfItemsInDownload(totalItems);
                }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Utils.writeToLog(appContext, appContext.getClass().getName(), "Error while handling a downloaded file - " + ex.toString());
                }

                break;
            // Sent before each download starts, so the count includes the file about to be
            // downloaded.
            case 13:
                int totalItems = msg.getData().getInt("totalItems");
                Utils.writeToLog(appContext, ActivityHandler.class.getName(), "Downloads Left: " + totalItems);
                playlistManager.broadcastNewPlayerMessage(appContext, appContext.getString(R.string.downloading_content) + " " + totalItems + " " + appContext.getString(R.string.files_in_download_queue));
                break;
            // Codes 10, 11 and 14 only log; the retry itself is driven by the download service.
            case 10:
                GalleryItem gm = Utils.gsonDateTime().fromJson(msg.getData().getString("mediaItem"), GalleryItem.class);
                Utils.writeToLog(appContext, ActivityHandler.class.getName(), "Socket timeout exception has occurred while getting the next chunk of download for file: " + gm.getRealFilename() + " | retrying to resume download.");
                Log.e("MSG", "Socket timeout exception has occurred while getting the next chunk of download for file: " + gm.getRealFilename() + " | Retrying to resume download.");
                break;
            case 11:
                GalleryItem gmf = Utils.gsonDateTime().fromJson(msg.getData().getString("mediaItem"), GalleryItem.class);
                Utils.writeToLog(appContext, ActivityHandler.class.getName(), "FileNotFound  exception has occurred while getting : " + gmf.getRealFilename() + " | retrying to resume download.");
                Log.e("MSG", "FileNotFound  exception has occurred while getting : " + gmf.getRealFilename() + " | retrying to resume download.");
                break;
            case 14:
                GalleryItem gmu = Utils.gsonDateTime().fromJson(msg.getData().getString("mediaItem"), GalleryItem.class);
                Utils.writeToLog(appContext, ActivityHandler.class.getName(), "Unknown  exception has occurred while getting : " + gmu.getRealFilename() + " | retrying to resume download.");
                Log.e("MSG", "Unknown  exception has occurred while getting  : " + gmu.getRealFilename() + " | retrying to resume download.");
                break;
            // The queue emptied with no item given up: staged files are copied for playback, then
            // the count and the persisted in-progress flag are cleared.
            case 7:
                // The copy is wrapped so that a copy failure still resets the download count and
                // the in-progress flag below.
                try {
                    Utils.copyToMediaFolder(appContext);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Utils.writeToLog(appContext, appContext.getClass().getName(), "MSG_ALL_FILES_DOWNLOADED error while receiving - " + ex.getMessage());
                }
                playlistManager.setSizeOfItemsInDownload(0);
                Utils.writeToLog(appContext, ActivityHandler.class.getName(), "Preparing content for playing.");
                notificationCenter.postMessage("Preparing content for playing.");
                PreferencesHelper preferencesHelper = new PreferencesHelper(appContext);
                preferencesHelper.setDownloadInProgress(false);
                preferencesHelper.savePreferences();
                break;
            case MessengerMessageTypes.MSG_DOWNLOAD_IS_READY_TO_PLAY:
                Utils.writeToLog(appContext, ActivityHandler.class.getName(), "Ready to play.");
                notificationCenter.postMessage("Ready to play.");
                PlaylistManager.getInstance(appContext).setStatus(PlaylistManager.PlaylistManagerStatus.IDLE, "Content is ready to play");

                PlaylistManager.getInstance(appContext).broadcastContentReadyForContent(appContext);
                break;
            // The queue emptied but at least one item was given up: the flag and count are reset
            // and content-ready is broadcast without copying files or posting a notification.
            case 15:
                PreferencesHelper preferencesHelper3 = new PreferencesHelper(appContext);
                preferencesHelper3.setDownloadInProgress(false);
                preferencesHelper3.savePreferences();
                playlistManager.setSizeOfItemsInDownload(0);
                PlaylistManager.getInstance(appContext).broadcastContentReadyForContent(appContext);

                break;
            // Sent once a batch of items has been queued; the persisted flag marks a download as
            // running until code 7 or 15 clears it.
            case 12:
                PreferencesHelper preferencesHelper1 = new PreferencesHelper(appContext);
                preferencesHelper1.setDownloadInProgress(true);
                preferencesHelper1.savePreferences();
                break;
            case 8:
                GalleryItem mediaItemRetry = Utils.gsonDateTime().fromJson(msg.getData().getString("mediaItem"), GalleryItem.class);
                Utils.writeToLog(appContext, ActivityHandler.class.getName(), "Re-trying to download " + mediaItemRetry.getRealFilename() + " | Attempt: " + mediaItemRetry.getDownloadAttempts());
                break;
            // Sent when an item's attempt count goes above 2; the item has already been dropped
            // from the queue, and the manager is put into an error state.
            case 9:
                GalleryItem mediaItem = Utils.gsonDateTime().fromJson(msg.getData().getString("mediaItem"), GalleryItem.class);
                PlaylistManager.getInstance(appContext).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR, "PlaylistManager: Tried to download " + mediaItem.getRealFilename() + " two times and failed.");
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
