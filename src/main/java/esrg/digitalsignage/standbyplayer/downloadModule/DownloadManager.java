/*
 * Runs as an Android service that keeps a queue of gallery items, downloads them one at a time
 * through DownloadTask and reports each outcome to a client Messenger using numeric message codes.
 * A client binds, registers its reply Messenger, sends the gallery and storage paths, then pushes
 * items, which starts the first download. Each finished download calls back into
 * DownloadFinishedMessage, which removes or retries the head item and chains the next download. A
 * timer started by onStartCommand calls DownloadNext every minute as well. The queue, bad-media
 * list, paths, preferences, context and reply Messenger are all static and shared by these paths;
 * context is set only when onBind creates the handler, and DownloadNext sends on the reply
 * Messenger without a null check, so registration must come first.
 */
package esrg.digitalsignage.standbyplayer.downloadModule;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.PlaylistManager;
import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.R;
import esrg.digitalsignage.standbyplayer.bean.GalleryItem;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class DownloadManager extends Service {
    static String sbpPath;
    static String galleryPath;
    /**
     * Holds the original galleryPath while it is temporarily rewritten for one user's URL, and is
     * reset to "" once the path is restored.
     */
    static String savedGalleryPath = "";
    private static Exception thrownException;
    static Boolean lastDownloadFailed = false;
    private Handler handler;
    private Runnable runnable;
    /**
     * Download queue; the head item is the one being downloaded and stays in the list until it
     * succeeds or exceeds its attempt limit.
     */
    public static ArrayList<GalleryItem> PlaylistItems = new ArrayList<GalleryItem>();
    /**
     * One entry per finished item, false for a file that arrived and true for one given up; it is
     * checked for any true when the queue empties, then cleared.
     */
    public static ArrayList<Boolean> listForBadMedia = new ArrayList<Boolean>();

    static Messenger replyMessenger;
    Messenger serviceMessenger;

    static SharedPreferences serverPreferences;
    static PreferencesHelper preferencesHelper;
    static Context context;

    public DownloadManager() {
        handler = new Handler();
        // Re-posts itself every 60 seconds, so the head of the queue is retried even when no
        // callback chains the next download, for example after a failed attempt.
        runnable = new Runnable() {
            public void run() {
                DownloadNext();
                handler.postDelayed(this, (60 * 1000));
            }
        };
    }

    /**
     * Called when a download ends, or directly for type 5 items; it updates the queue and attempt
     * counts, notifies the client, and either continues with the next item or reports that the
     * queue is finished.
     */
    public static void DownloadFinishedMessage(GalleryItem mediaItem, boolean downloadFailed, Exception e) {
        if (replyMessenger == null) {
            return;
        }

        // Downloads are staged in "Media in Download" under sbpPath, the same folder that
        // OutputFile writes to.
        String fullPathForCheck = sbpPath + "/Media in Download/" + mediaItem.getFilename();
        if (!downloadFailed) {

            // Type 5 items have no file to check, so they are dropped from the queue without a
            // per-item message.
            if (mediaItem.getType() == 5) {
                DownloadManager.PlaylistItems.remove(mediaItem);
            } else {
                // A success is trusted only when the file exists; otherwise the client gets code 8
                // and the item is charged an attempt.
                if (Utils.checkIfFileExits(fullPathForCheck)) {
                    DownloadManager.PlaylistItems.remove(mediaItem);
                    DownloadManager.listForBadMedia.add(false);
                    Message downloadedItem = Message.obtain(null, 6, 0, 0);
                    Bundle basketBundle = new Bundle();
                    basketBundle.putString("mediaItem", Utils.gsonDateTime().toJson(mediaItem));
                    // Counted after the removal above, so the client receives the number of items
                    // still queued.
                    basketBundle.putInt("totalItems", PlaylistItems.size());
                    downloadedItem.setData(basketBundle);
                    try {
                        replyMessenger.send(downloadedItem);
                    } catch (RemoteException es) {
                        es.printStackTrace();
                    }

                } else {

                    Message basketMsg = Message.obtain(null, 8, 0, 0);
                    Bundle basketBundle = new Bundle();
                    basketBundle.putString("mediaItem", Utils.gsonDateTime().toJson(mediaItem));
                    basketMsg.setData(basketBundle);
                    try {
                        replyMessenger.send(basketMsg);
                    } catch (RemoteException r) {
                        r.printStackTrace();
                    }

                    if (Utils.checkIfFileExits(fullPathForCheck)) {
                        Utils.deleteFile(fullPathForCheck);
                    }//delete file if exist

                    setAttemptForFailedItem(mediaItem);
                }
            }
        } else {
            // A timeout reports code 10 and restarts at once without charging an attempt, so
            // timeouts are retried without limit.
            if (e instanceof SocketTimeoutException) {
                Message basketMsg = Message.obtain(null, 10, 0, 0);
                Bundle basketBundle = new Bundle();
                basketBundle.putString("mediaItem", Utils.gsonDateTime().toJson(mediaItem));
                basketMsg.setData(basketBundle);
                try {
                    replyMessenger.send(basketMsg);
                } catch (RemoteException r) {
                    r.printStackTrace();
                }
                Utils.writeToLog(context, context.getClass().getName(), "SocketTimeoutException - "+e.getMessage());

                DownloadNext();

            } else if (e instanceof FileNotFoundException) {

                Message basketMsg = Message.obtain(null, 11, 0, 0);
                Bundle basketBundle = new Bundle();
                basketBundle.putString("mediaItem", Utils.gsonDateTime().toJson(mediaItem));
                basketMsg.setData(basketBundle);
                try {
                    replyMessenger.send(basketMsg);
                } catch (RemoteException r) {
                    r.printStackTrace();
                }
                if (Utils.checkIfFileExits(fullPathForCheck)) {
                    Utils.deleteFile(fullPathForCheck);
                }

                // File-not-found and other failures delete any partial file and charge an attempt;
                // the item stays at the head of the queue until the limit is exceeded.
                setAttemptForFailedItem(mediaItem);

                Utils.writeToLog(context, context.getClass().getName(), "FileNotFoundException - "+e.getMessage());

            } else {
                if (Utils.checkIfFileExits(fullPathForCheck)) {
                    Utils.deleteFile(fullPathForCheck);
                }//delete file if exist

                setAttemptForFailedItem(mediaItem);

                Message basketMsg = Message.obtain(null, 14, 0, 0);
                Bundle basketBundle = new Bundle();
                basketBundle.putString("mediaItem", Utils.gsonDateTime().toJson(mediaItem));
                basketMsg.setData(basketBundle);
                try {
                    replyMessenger.send(basketMsg);
                } catch (RemoteException r) {
                    r.printStackTrace();
                }
                Utils.writeToLog(context, context.getClass().getName(), "instanceof exception in last else - "+e.getMessage());

            }
        }

        // The queue can only become empty through removals in this method or in
        // setAttemptForFailedItem, so this is where the end of a batch is reported.
        if (PlaylistItems.size() == 0) {
            // Code 7 (all files fine, copy them for playback) is sent only when no item was given
            // up; otherwise code 15 ends the batch without copying.
            if (!DownloadManager.listForBadMedia.contains(true)) {
                Message basket = Message.obtain(null, 7, 0, 0);
                try {
                    replyMessenger.send(basket);
                    Utils.writeToLog(context, context.getClass().getName(), "MSG_ALL_FILES_DOWNLOADED sent - " + System.currentTimeMillis());
                } catch (RemoteException remoteException) {
                    Utils.writeToLog(context, context.getClass().getName(), "MSG_ALL_FILES_DOWNLOADED sending error - "+remoteException.getMessage());
                    remoteException.printStackTrace();

                }

            } else {
                Message b = Message.obtain(null, 15, 0, 0);
                Bundle bu = new Bundle();
                b.setData(bu);
                try {
                    replyMessenger.send(b);
                } catch (RemoteException remoteException) {
                    remoteException.printStackTrace();
                    Utils.writeToLog(context, context.getClass().getName(), "RemoteException - "+remoteException.getMessage());

                }
                Utils.writeToLog(context, context.getClass().getName(), "listForBadMedia - " + (e != null ? e.getMessage() : null));
            }
            DownloadManager.listForBadMedia.clear();
        } else if (!downloadFailed) {
            DownloadNext();
        }
    }

    /**
     * Starts the head item unless the queue is empty or DownloadTask reports a download already
     * running, which keeps downloads to one at a time.
     */
    public static void DownloadNext() {
        Log.i("MSG", "Check if there are files to download...");
        if (!PlaylistItems.isEmpty() && !DownloadTask.downloadRunning) {
            Log.i("MSG", "There are files to download...");
            GalleryItem galleryItem = PlaylistItems.get(0);

            PlaylistManager.getInstance(context).setStatus(PlaylistManager.PlaylistManagerStatus.DOWNLOADING, context.getString(R.string.downloading_media_file) + " " + galleryItem.getRealFilename());

            Message basketMsg = Message.obtain(null, 13, 0, 0);
            Bundle basketBundle = new Bundle();
            // The size includes the item about to start, so the client's count goes down by one
            // after each finished file.
            basketBundle.putInt("totalItems", PlaylistItems.size());
            basketMsg.setData(basketBundle);
            try {
                replyMessenger.send(basketMsg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            if (galleryItem.getType() != 5) {
                DownloadTask.startDownload(context, galleryItem, GetURLFromGalleryItem(galleryItem).toString());
            } else {
                    // Type 5 items need no transfer and are passed straight to the completion path
                    // with the stored failure flag and exception.
                    DownloadFinishedMessage(galleryItem, lastDownloadFailed, thrownException);
                    Utils.writeToLog(context, context.getClass().getName(), "DownloadFinishedMessage");
            }
        }
    }

    /**
     * Builds the download address from galleryPath and the item's filename; it returns null if the
     * URL cannot be formed.
     */
    public static URL GetURLFromGalleryItem(GalleryItem galleryItem) {
        URL fUrl = null;
        String encodeSpace = "";
        String systemGalleryPathFile = null;
        try {
            systemGalleryPathFile = URLEncoder.encode(galleryItem.getFilename(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // URLEncoder turns spaces into '+', which is then replaced by "%20": "my clip.mp4" becomes
        // "my+clip.mp4", then "my%20clip.mp4". A literal '+' in a name was already encoded as
        // "%2B", so it is unaffected.
        encodeSpace = systemGalleryPathFile.replace("+", "%20");

        if (galleryPath.startsWith("http")) {
            if (galleryItem.getUser_id() == 15) {
                savedGalleryPath = galleryPath;
                String fixGalPath = "";
                String[] galArray = galleryPath.split("/");
                if (galArray.length == 6) {
                    fixGalPath = galArray[4];
                    galArray[4] = "system";
                }
                if (galArray.length == 5) {
                    fixGalPath = galArray[3];
                    galArray[3] = "system";
                }
                String galleryPathFix = fixGalPath.equals("") ? galleryPath : TextUtils.join("/", galArray);
                galleryPath = galleryPathFix;
            }
            try {
                fUrl = new URL(galleryPath + "/" + encodeSpace);
                // Restores the shared galleryPath once the URL has been built, so the rewrite
                // applies to this item only.
                if (!savedGalleryPath.equals("")) {
                    galleryPath = savedGalleryPath;
                    savedGalleryPath = "";
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // A relative gallery path is appended to the stored server address, which falls
                // back to the default host when none has been saved.
                String newURL = serverPreferences.getString("server_address", "https://media-server.example") + galleryPath + "/" + encodeSpace;

                fUrl = new URL(newURL);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        Log.i("Download URL", " " + fUrl);
        Utils.writeToLog(context, context.getClass().getName(), "Download URL: "+fUrl);

        return fUrl;
    }

    /**
     * Matches items by id only, so addMediaItems skips a pushed item whose id is already queued
     * even if its other fields differ.
     */
    public static boolean ItemExists(ArrayList<GalleryItem> imagesList, GalleryItem item) {
        for (GalleryItem element : imagesList) {
            if (item.getId() == element.getId()) {
                return true;
            }
        }

        return false;
    }

    public static File OutputFile(GalleryItem item) {
        try {
            File f = new File(sbpPath + "/Media in Download");
            return new File(f, item.getFilename());

        } catch (Exception e) {
            return null;
        }
    }



    @Override
    public IBinder onBind(Intent intent) {
        Log.i("onBind", "DownloadManager");
        // Each bind creates a new handler, whose constructor refreshes the static context and
        // preferences.
        serviceMessenger = new Messenger(new DownloadManagerHandler(this));
        return serviceMessenger.getBinder();
    }

    static class DownloadManagerHandler extends Handler{
        private Context applicationContext;

        DownloadManagerHandler (Context context){
            applicationContext = context.getApplicationContext();
            DownloadManager.context = applicationContext;
            serverPreferences = applicationContext.getSharedPreferences("server_preference", 0);
            preferencesHelper = new PreferencesHelper(applicationContext);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MessengerMessageTypes.MSG_REGISTER:
                    replyMessenger = msg.replyTo;
                    break;
                case MessengerMessageTypes.MSG_GALLERY_PATH:
                    galleryPath = "";
                    galleryPath = msg.getData().getString("gPath");
                    break;
                case MessengerMessageTypes.MSG_SBP_PATH:
                    sbpPath = msg.getData().getString("sbpPath");
                    break;
                case MessengerMessageTypes.MSG_PUSH_MEDIA_ITEM_TO_DOWNLOAD:
                    String mediaItemsJson = msg.getData().getString("mediaItems");
                    // The items arrive as one string with the JSON objects separated by "---";
                    // each is parsed and queued unless its id is already present.
                    String[] itemsList = mediaItemsJson.split("---");
                    for (String itemJson : itemsList) {
                        GalleryItem galleryItem = GalleryItem.parseJSONstatic(itemJson, applicationContext);
                        addMediaItems(galleryItem);
                    }

                    // Code 12 tells the client a download is in progress before the first file
                    // starts.
                    Message basketMsg = Message.obtain(null, 12, 0, 0);
                    try {
                        replyMessenger.send(basketMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    DownloadNext();
                    break;
                case MessengerMessageTypes.MSG_STOP:
                    Boolean stopDownload = msg.getData().getBoolean("stop");
                    // Cancels the running transfer only when the "stop" flag is true; the queue
                    // itself is not cleared here.
                    if (stopDownload) {
                        DownloadTask.stopDownloading();
                    }
                    super.handleMessage(msg);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    public static void addMediaItems(GalleryItem item) {
        if (!ItemExists(PlaylistItems, item)) {
            PlaylistItems.add(item);
        }
    }

    public static void clearPlaylistItems() {
        PlaylistItems.clear();
    }

    public static ArrayList<GalleryItem> getPlaylistItems() {
        return PlaylistItems;
    }

    /**
     * Counts one more failed attempt; counts 1 and 2 leave the item queued for retry, and count 3
     * marks it bad, removes it and sends code 9.
     */
    public static void setAttemptForFailedItem(GalleryItem item) {
        int attempt = item.getDownloadAttempts() + 1;
        item.setDownloadAttempts(attempt);

        if (item.getDownloadAttempts() > 2) {
            DownloadManager.listForBadMedia.add(true);

            Log.e("Error: ", "File failed to download 2 times.");
            DownloadManager.PlaylistItems.remove(item);

            Message basketMsg = Message.obtain(null, 9, 0, 0);
            Bundle basketBundle = new Bundle();
            basketBundle.putString("mediaItem", Utils.gsonDateTime().toJson(item));
            basketMsg.setData(basketBundle);
            try {
                replyMessenger.send(basketMsg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the periodic retry timer.
        handler.removeCallbacks(runnable);
        Utils.writeToLog(context, context.getClass().getName(), "Stopping ongoing download because of Delete and Resync.");
        Log.i("MSG", "Stop ongoing download because of Del & Resync");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.postDelayed(runnable, 50);
        // START_STICKY asks the system to restart the service after it is killed, and each start
        // posts the retry timer after 50 ms.
        return Service.START_STICKY;
    }
}
