/*
 * Keeps the player's content in sync with a server or a USB archive: it fetches playlist or
 * template JSON, stores it through the bean classes, checks local media against MD5 sums, and
 * hands missing files to a download manager through a Messenger. getContentFromWeb is the network
 * entry point and feeds downloadProject, which writes database rows and preferences and then
 * queues downloads. checkIfContentIsComplete and broadcastContentReadyForContent decide when
 * playback can switch and announce it by broadcast. One shared instance holds the last parsed
 * playlist, template, zones, media and gallery lists, so calls on it overwrite each other's
 * in-memory state. Status and progress text go out through Utils.sendStatus and player-message
 * broadcasts.
 */
package esrg.digitalsignage.standbyplayer;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import esrg.digitalsignage.standbyplayer.bean.ContentType;
import esrg.digitalsignage.standbyplayer.bean.GalleryItem;
import esrg.digitalsignage.standbyplayer.bean.MediaItem;
import esrg.digitalsignage.standbyplayer.bean.PlaylistItem;
import esrg.digitalsignage.standbyplayer.bean.TemplateItem;
import esrg.digitalsignage.standbyplayer.bean.ZoneItem;
import esrg.digitalsignage.standbyplayer.downloadModule.MessengerMessageTypes;
import esrg.digitalsignage.standbyplayer.network.AppController;
import esrg.digitalsignage.standbyplayer.player.PlaybackType;
import esrg.digitalsignage.standbyplayer.services.CustomRetryPolicy;
import esrg.digitalsignage.standbyplayer.singleton.CommandsArrayListSingleton;
import esrg.digitalsignage.standbyplayer.util.FileUtils;
import esrg.digitalsignage.standbyplayer.util.Globals;
import esrg.digitalsignage.standbyplayer.util.MD5;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Normally used as a process-wide singleton through getInstance; the public constructor still
 * allows separate instances, which would not share the parsed lists or status.
 */
public class PlaylistManager {

    /**
     * Current manager state; only setStatus changes it after construction, and the JSON-error
     * retry in getContentFromWeb checks it for PLAYING.
     */
    public enum PlaylistManagerStatus {IDLE, DOWNLOADING, PLAYING, ERROR}

    /**
     * Extra keys carried on the broadcasts below; receivers must read them with these exact names.
     */
    public static final String PLAYER_MESSAGE = "player_message";
    public static final String CONTENT_ID = "content_id";
    public static final String CONTENT_TYPE_ID = "content_type_id";
    public static final String CONTENT_UPDATE_DATE = "content_update";

    /**
     * Intent actions sent with context.sendBroadcast; the content action carries id, update time
     * and type, and the message action carries display text.
     */
    public static final String BROADCAST_NEW_CONTENT = "new_content";
    public static final String BROADCAST_NEW_PLAYER_MESSAGE = "new_player_message";
    public static final String BROADCAST_PLAYLIST_PLAYBACK_TYPE = "playlist_playback_type";
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static PlaylistManager playlistManager;
    final Context context;
    /**
     * The item beans double as holders: each one's all list is refilled by parseJSON,
     * parseJSONArray or loadAllLocalitems, so its contents reflect whichever call ran last.
     */
    private final TemplateItem templateItem = new TemplateItem();
    private final PlaylistItem playlistItem = new PlaylistItem();
    private final MediaItem mediaItem = new MediaItem();
    private final GalleryItem galleryItem = new GalleryItem();
    private final ZoneItem zoneItem = new ZoneItem();
    /**
     * Gallery items whose files are absent or fail the MD5 check; while it is non-empty the
     * content is treated as incomplete.
     */
    private final GalleryItem galleryItemInDownload = new GalleryItem();
    private int countItemsInDownload;
    /**
     * Content type of the last getContentFromWeb call; broadcastContentReadyForContent reads this
     * field rather than a parameter.
     */
    private long incomingContentType;
    private PlaylistManagerStatus status;

    /**
     * Starts IDLE; getInstance passes the application context, so the singleton holds that rather
     * than the caller's context.
     */
    public PlaylistManager(Context context) {
        this.context = context;
        this.status = PlaylistManagerStatus.IDLE;
    }

    /**
     * Returns true only when nothing is queued for download and every media item of the content
     * has a saved gallery row; any other content type gives false.
     */
    private Boolean checkIfContentIsComplete(long incomingContentType) {
        ArrayList<Boolean> zonesComplete = new ArrayList<>();
        zonesComplete.clear();
        // A non-empty download queue short-circuits the check before any database lookups run.
        if (galleryItemInDownload.all.size() > 0) {
            return false;
        } else {
            // Playlist case: reloads the playlist's media rows and counts how many have a saved
            // gallery row; for example 3 media items with only 2 gallery rows found gives false.
            if (incomingContentType == ContentType.PLAYLIST.getValue()) {
                mediaItem.loadAllLocalitems(context, "playlist_id=" + playlistItem.getId());
                galleryItem.all.clear();

                // A playlist with no media rows is never reported complete.
                if (mediaItem.all.size() == 0) {
                    return false;
                }
                for (MediaItem m : mediaItem.all) {
                    GalleryItem galleryItemSaved = new GalleryItem();
                    if (galleryItemSaved.localItemById(context, m.getGalleryId())) {
                        galleryItem.all.add(galleryItemSaved);
                    }
                }
                if (galleryItem.all.size() == mediaItem.all.size()) {
                    return true;
                } else {
                    return false;
                }
            } else if (incomingContentType == ContentType.TEMPLATE.getValue()) {
                // Template case: each zone's playlist is checked the same way and its result
                // pushed onto zonesComplete; a zone with no media returns false at once.
                zoneItem.loadAllLocalitems(context, "template_id=" + templateItem.getId()); //here load all zones for this template
                for (ZoneItem z : zoneItem.all) {
                    mediaItem.loadAllLocalitems(context, "playlist_id=" + z.getPlaylist_id()); //here load all media items of the zone's playlist

                    galleryItem.all.clear();
                    if (mediaItem.all.size() == 0) {
                        return false;
                    } else {
                        for (MediaItem m : mediaItem.all) {
                            GalleryItem galleryItemSaved = new GalleryItem();
                            if (galleryItemSaved.localItemById(context, m.getGalleryId())) {
                                galleryItem.all.add(galleryItemSaved);
                            }
                        }
                        //first check if for current template there is all content from zone loaded
                        zonesComplete.add(galleryItem.all.size() == mediaItem.all.size());
                    }
                }
                // True when no zone was incomplete; a template with no zones leaves the list empty
                // and so counts as complete.
                return !zonesComplete.contains(false);
            }
        }
        return false;
    }

    /**
     * Leaves config-sync.txt with exactly one line: an existing file is emptied first, then the
     * line is appended, for example "ENABLED SYNC: TRUE | TYPE: MASTER".
     */
    private void createAndWriteToConfigForSchedule(PreferencesHelper preferencesHelper) {
        File configPath = new File(preferencesHelper.getSbpPath());
        if (!configPath.exists()) {
            try {
                configPath.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The file lives directly in the SBP path from preferences, the same place
        // deleteSyncConfig removes it from.
        File configFile = new File(configPath, "config-sync.txt");

        if (!configFile.exists()) {
            try {
                if (configFile.createNewFile())
                    Log.i("Info", "Created config-sync file.");

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Truncating before the append below stops repeated calls from piling up lines.
            if (configFile.length() != 0) {
                try {
                    PrintWriter writer = new PrintWriter(configFile);
                    writer.print("");
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Stays empty unless the sync preference is "1"; downloadProject sets that preference just
        // before calling, so in that path the value is TRUE.
        String enabledSync = "";
        String syncType;

        if (preferencesHelper.getSyncPlaylist().equals("1")) {
            enabledSync = "TRUE";
        }
        if (preferencesHelper.getMaster())
            syncType = "MASTER";
        else
            syncType = "SLAVE";

        try {
            // Opened in append mode; since the file was just created or emptied, the result is a
            // single line.
            FileWriter fw = new FileWriter(configFile.getAbsoluteFile(), true);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write("ENABLED SYNC: " + enabledSync + " | TYPE: " + syncType);
            bw.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the "Media in Download" folder under the SBP path, logging whether mkdirs succeeded;
     * an existing folder is left as it is.
     */
    private static void createMediaInDownloadFolder(Context context) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        File directory = new File(preferencesHelper.getSbpPath() + "/Media in Download");
        try {
            if (!directory.exists()) {
                if (directory.mkdirs()) {
                    Log.i("Info", "Directory created");
                } else {
                    Log.i("Info", "Directory is not created");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes config-sync.txt so a non-sync playlist or a template leaves no schedule config
     * behind.
     */
    private void deleteSyncConfig(PreferencesHelper preferencesHelper) {
        File configPath = new File(preferencesHelper.getSbpPath());
        File configFile = new File(configPath, "config-sync.txt");

        if (configPath.exists() && configFile.exists() && configFile.delete())
            Log.i("Info", "Deleted config file.");
    }

    /**
     * Stores the content described by jsonResponse and queues any media that is missing or has a
     * wrong MD5. It must run on a thread with a Looper, because it creates a Handler for the
     * delayed download hand-off; it is called from the Volley response listener.
     */
    final void downloadProject(String jsonResponse, long incomingContentType) {

        // Clearing the shared lists first keeps items from an earlier content from leaking into
        // this parse.
        try {
            playlistItem.all.clear();
            templateItem.all.clear();
            zoneItem.all.clear();
            mediaItem.all.clear();
            galleryItem.all.clear();

            PreferencesHelper preferencesHelper = new PreferencesHelper(context);
            JSONObject rootObject = new JSONObject(jsonResponse);

            // A missing media_dir throws here, so nothing below in the try block runs and the
            // status becomes ERROR.
            String mediaDir = rootObject.getString("media_dir");

            preferencesHelper.setGalleryPath(mediaDir);

            // Sends the gallery path and SBP path to the download manager before any items are
            // queued, so it knows where to fetch from and save to.
            setGalleryPath(mediaDir);
            setSBPPath(preferencesHelper.getSbpPath());
            if (incomingContentType == ContentType.PLAYLIST.getValue()) {

                playlistItem.parseJSON(jsonResponse, context);
                PlaylistItem playlistItemSaved = new PlaylistItem();
                // A saved playlist is replaced only when the incoming update time is later; its
                // old contents are cleaned first. Equal or older incoming times leave the stored
                // row untouched.
                if (playlistItemSaved.localItemById(context, playlistItem.getId())) {
                    if (playlistItemSaved.getUpdateTime().getMillis() < playlistItem.getUpdateTime().getMillis()) {
                        Utils.cleanPlayListContents(context, playlistItem.getId());
                        playlistItem.updateItem(context);
                    }
                } else {
                    playlistItem.addItem(context);
                }

                // A sync playlist switches playback to SCHEDULE and writes the sync config, while
                // a normal one switches to NORMAL and deletes it; both branches save preferences.
                if (playlistItem.getSync().equals("1")) {
                    Utils.writeToLog(context, context.getClass().getName(), "Incoming playlist is of type SYNC.");
                    preferencesHelper.setPlaybackType(PlaybackType.SCHEDULE.getValue());
                    preferencesHelper.setSyncPlaylist("1");
                    createAndWriteToConfigForSchedule(preferencesHelper);
                } else {
                    Utils.writeToLog(context, context.getClass().getName(), "Incoming playlist is of type NORMAL.");
                    preferencesHelper.setPlaybackType(PlaybackType.NORMAL.getValue());
                    preferencesHelper.setSyncPlaylist("0");
                    deleteSyncConfig(preferencesHelper);
                }
                preferencesHelper.savePreferences();
            } else if (incomingContentType == ContentType.TEMPLATE.getValue()) {

                templateItem.parseJSON(jsonResponse, context);
                TemplateItem templateItemSaved = new TemplateItem();
                if (templateItemSaved.localItemById(context, templateItem.getId())) {
                    if (templateItemSaved.getUpdate_time().getMillis() < templateItem.getUpdate_time().getMillis()) {
                        Utils.cleanTemplateContents(context, templateItem.getId());
                        templateItem.updateItem(context);
                    }
                } else {
                    templateItem.addItem(context);
                }
                // Zones are parsed against the template id and media dir, then playback is forced
                // to NORMAL with sync off, because templates here are always treated as non-sync.
                zoneItem.parseJSONArray(templateItem.getId(), mediaDir, jsonResponse, context);
                Utils.writeToLog(context, context.getClass().getName(), "Incoming template is of type NORMAL.");
                deleteSyncConfig(preferencesHelper);
                preferencesHelper.setPlaybackType(PlaybackType.NORMAL.getValue());
                preferencesHelper.setSyncPlaylist("0");
                preferencesHelper.savePreferences();
            }

            // Media and gallery lists come from the same response whatever the content type.
            mediaItem.parseJSONArray(jsonResponse, context);
            galleryItem.parseJSONArray(jsonResponse, context);
            // The queue is rebuilt from scratch on each call, so only this response's files are
            // downloaded.
            galleryItemInDownload.all.clear();

            // Every gallery item gets its database row added or updated; what differs is whether
            // it is also queued. An item is queued when its file under SBP/Media is absent or its
            // MD5 does not match.
            for (GalleryItem g : galleryItem.all) {

                GalleryItem galleryItemSaved = new GalleryItem();
                String localGalleryItemPath = preferencesHelper.getSbpPath() +
                        "/Media" + "/" + g.getFilename();
                boolean localItemExists = galleryItemSaved.localItemById(context, g.getId());

                // Expected location is SBP path + "/Media/" + filename, the folder unpackZipCopy
                // also writes into.
                if (Utils.checkIfFileExits(localGalleryItemPath)) {
                    File localItemPath = new File(localGalleryItemPath);
                    // File present with a matching MD5: only the database row is refreshed and
                    // nothing is downloaded.
                    if (MD5.checkMD5(context, g.getMd5(), localItemPath)) {
                        if (!localItemExists)
                            g.addItem(context);
                        else
                            g.updateItem(context);
                    } else {
                        // MD5 mismatch: the stale file is deleted and the item queued for a fresh
                        // download.
                        Utils.deleteFile(g.getFilename());
                        if (!localItemExists) {
                            g.addItem(context);
                            galleryItemInDownload.all.add(g);
                        } else {
                            g.updateItem(context);
                            galleryItemInDownload.all.add(g);
                        }
                    }
                } else {
                    // File absent: the row is written and the item queued.
                    if (!localItemExists) {
                        g.addItem(context);
                        galleryItemInDownload.all.add(g);
                    } else {
                        g.updateItem(context);
                        galleryItemInDownload.all.add(g);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception inside the block only sets ERROR and logs; execution carries on to the
            // completeness check and queue handling below.
            setStatus(PlaylistManagerStatus.ERROR, "JSON error occurred before files start to download. ");
            Utils.writeToLog(context, context.getClass().getName(), "JSON error occurred before files start to download: " + e.getMessage());
        }

        // Content that is already fully on disk is announced right away; otherwise the
        // announcement depends on the queued downloads.
        if (checkIfContentIsComplete(incomingContentType)) {
            broadcastContentReadyForContent(context);
        }

        // Queue size is reported in the status, a player message and the log before the hand-off.
        if (galleryItemInDownload.all.size() > 0) {

            int numberOfFilesInDownload = galleryItemInDownload.all.size();
            String contentName = "";
            if (incomingContentType == ContentType.PLAYLIST.getValue())
                contentName = playlistItem.getName();
            else if (incomingContentType == ContentType.TEMPLATE.getValue())
                contentName = templateItem.getName();

            setStatus(PlaylistManagerStatus.DOWNLOADING, "Playlist Manager: Downloading " +
                    contentName + " | Number of total files for content: " + numberOfFilesInDownload);
            Log.i("Playlist Manager", "Playlist Manager: Downloading " + contentName + " | Number of files: " + numberOfFilesInDownload);
            broadcastNewPlayerMessage(context, context.getString(R.string.downloading_content) + " " + numberOfFilesInDownload + " " + context.getString(R.string.files_in_download_queue));
            Utils.writeToLog(context, PlaylistManager.class.getName(),
                    numberOfFilesInDownload +
                            " " + context.getString(R.string.files_in_download_queue));
            // After 2000 ms the download folder is created and the whole queue is sent in one
            // message; the Handler uses the calling thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    createMediaInDownloadFolder(context);
                    setDownloadItem(galleryItemInDownload.all);
                }
            }, 2000);
        } else {
            Utils.writeToLog(context, Utils.class.getName(), "There aren't any new gallery items to download!");
            Log.i("Playlist Manager", "There aren't any gallery items to download!");
        }
    }

    /**
     * Recursively collects full paths of entries whose names contain ".sbp", skipping names that
     * start with "._"; returns an empty list when the folder cannot be listed.
     */
    private List<String> findFileOnDir(File path) {
        Log.d("StandbyPlayer", path.getAbsolutePath());
        List<String> zipPath = new ArrayList<>();
        File[] files;
        files = path.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                Log.d("StandbyPlayer", path.getAbsolutePath() + "/" + files[i].getName());
                // Entries starting with "._" are ignored entirely, whether files or folders.
                if (!files[i].getName().startsWith("._"))
                    if (files[i].getName().contains(".sbp")) {
                        zipPath.add(path.getAbsolutePath() + "/" + files[i].getName());
                    } else if (files[i].isDirectory()) {
                        for (String s : findFileOnDir(files[i])) {
                            zipPath.add(s);
                        }
                    }
            }
        }
        return zipPath;
    }

    /**
     * Exposes the live queue object, not a copy; the JSON-error retry in getContentFromWeb reads
     * its size.
     */
    final GalleryItem getGalleryItemInDownload() {

        return galleryItemInDownload;
    }

    /**
     * Lazily creates the shared instance from the application context; later calls ignore their
     * context argument.
     */
    public static PlaylistManager getInstance(Context context) {
        if (playlistManager == null) {
            playlistManager = new PlaylistManager(context.getApplicationContext());
        }
        return playlistManager;
    }

    /**
     * Joins each item's JSON with "---" separators and sends them under "mediaItems"; the message
     * is dropped without error when no download manager Messenger is set.
     */
    private static void setDownloadItem(List<GalleryItem> downloadItems) {
        Message msg = Message.obtain(null, MessengerMessageTypes.MSG_PUSH_MEDIA_ITEM_TO_DOWNLOAD, 0, 0);
        Bundle b = new Bundle();
        String dManagerContent = "";

        Iterator<GalleryItem> iterator = downloadItems.iterator();

        while (iterator.hasNext()) {
            GalleryItem galleryItem = iterator.next();
            dManagerContent += "---" + galleryItem.toJSONObject();
        }

        // substring(3) strips the leading "---": items A and B build "---A---B" and send "A---B".
        // An empty list would throw here, so callers must pass at least one item, as
        // downloadProject does.
        b.putString("mediaItems", dManagerContent.substring(3));
        msg.setData(b);

        try {
            // The Messenger is a static field on MainActivity; when it is null the queue is never
            // handed over and nothing reports it.
            if (MainActivity.DownloadManagerMessenger != null)
                MainActivity.DownloadManagerMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the gallery path under key "gPath"; skipped silently when no Messenger is set.
     */
    private static void setGalleryPath(String gPath) {
        Message msg = Message.obtain(null, MessengerMessageTypes.MSG_GALLERY_PATH, 0, 0);
        Bundle b = new Bundle();
        b.putString("gPath", gPath);
        msg.setData(b);
        try {
            if (MainActivity.DownloadManagerMessenger != null)
                MainActivity.DownloadManagerMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the SBP path under key "sbpPath"; skipped silently when no Messenger is set.
     */
    private static void setSBPPath(String sbpPath) {
        Message msg = Message.obtain(null, MessengerMessageTypes.MSG_SBP_PATH, 0, 0);
        Bundle b = new Bundle();
        b.putString("sbpPath", sbpPath);
        msg.setData(b);
        try {
            if (MainActivity.DownloadManagerMessenger != null)
                MainActivity.DownloadManagerMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts every file entry of the archive into targetPath, keeping only the last path segment
     * of each name, and returns false on any I/O error. Entries "a/x.jpg" and "b/x.jpg" both write
     * targetPath/x.jpg, so the later one wins.
     */
    private boolean unpackZipCopy(String targetPath, String ZipFilePath) {
        PreferencesHelper prefs = new PreferencesHelper(context);
        InputStream is;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        String filename;
        try {
            is = new FileInputStream(ZipFilePath);

            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

        /* check for dir to which need to unzip */
            File target = new File(prefs.getSbpPath() + "/Media");

            // The folder created is always SBP/Media, not targetPath; the copyProjectFromUSB
            // caller builds targetPath from that same folder.
            if (!target.exists()) {
                try {
                    target.mkdirs();
                } catch (Exception e) {
                    Utils.writeToLog(context, this.getClass().getName(), "Zip errorMsg:" + e.toString());
                }
            }

            // A player message is broadcast for every entry, directories included, before
            // directories are skipped.
            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();
                broadcastNewPlayerMessage(context, context.getString(R.string.copying_content_file) + " " + filename + ".");

                if (ze.isDirectory()) {
                    continue;
                }

                // entries are flattened into the target folder
                filename = filename.substring(filename.lastIndexOf('/') + 1, filename.length());

                // Each output stream is closed after its entry; the finally block covers a stream
                // left open by a failed write.
                fout = new FileOutputStream(targetPath + "/" + filename);

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                Utils.writeToLog(context, this.getClass().getName(), "Unziped file:" + targetPath + "/" + filename);
                fout.close();
                zis.closeEntry();
            }

            zis.close();

        } catch (FileNotFoundException fileNotFoundException) {
            Utils.writeToLog(context, PlaylistManager.class.getName(), "Zip errorMsg:" + fileNotFoundException.toString());
            return false;
        } catch (IOException e) {
            Utils.writeToLog(context, PlaylistManager.class.getName(), "Zip errorMsg:" + e.toString());
            return false;
        } finally {
            // Closes whatever is still open, without throwing, on every exit path, including the
            // early returns above.
            IOUtils.closeQuietly(fout, zis);
        }

        return true;
    }

    /**
     * Records the current content in preferences and broadcasts its id, update time and type; the
     * type comes from the incomingContentType field, which only getContentFromWeb sets.
     */
    public void broadcastContentReadyForContent(Context context) {
        Intent broadcast = new Intent(BROADCAST_NEW_CONTENT);
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        try {
            // Both values stay 0 when the type matches neither branch or a template has no update
            // time.
            long contentId = 0, contentUpdateDate = 0;
            if (incomingContentType == ContentType.PLAYLIST.getValue()) {
                contentId = playlistItem.getId();
                contentUpdateDate = playlistItem.getUpdateTime().getMillis();
            } else if (incomingContentType == ContentType.TEMPLATE.getValue() && templateItem.getUpdate_time() != null) {
                contentId = templateItem.getId();
                contentUpdateDate = templateItem.getUpdate_time().getMillis();
            }

            // Preferences change only for a non-zero id; setting one content type zeroes the
            // other's id and date, so at most one of playlist or template is current.
            if (contentId != 0) {
                if (incomingContentType == ContentType.PLAYLIST.getValue()) {
                    preferencesHelper.setCurrentPlaylist(contentId);
                    preferencesHelper.setCurrentPlaylistUpdateDate(contentUpdateDate);
                    preferencesHelper.setCurrentTemplate(0L);
                    preferencesHelper.setCurrentTemplateUpdateDate(0L);
                } else if (incomingContentType == ContentType.TEMPLATE.getValue()) {
                    preferencesHelper.setCurrentTemplate(contentId);
                    preferencesHelper.setCurrentTemplateUpdateDate(contentUpdateDate);
                    preferencesHelper.setCurrentPlaylist(0L);
                    preferencesHelper.setCurrentPlaylistUpdateDate(0L);
                }
                preferencesHelper.setContentTypeId(incomingContentType);
                preferencesHelper.savePreferences();
            }
            // The broadcast goes out even when contentId is 0, so receivers must handle a zero id.
            broadcast.putExtra(CONTENT_ID, contentId);
            broadcast.putExtra(CONTENT_UPDATE_DATE, contentUpdateDate);
            broadcast.putExtra(CONTENT_TYPE_ID, incomingContentType);
            context.sendBroadcast(broadcast);
        } catch (Exception e) {
            Utils.writeToLog(context, PlaylistManager.class.getName(), "Broadcast Message:" + e.toString());
            Log.e("BROADCAST MESSAGE", e.toString());
        }
    }

    /**
     * Broadcasts display text under PLAYER_MESSAGE; a failure is only logged.
     */
    public void broadcastNewPlayerMessage(Context context, String msg) {
        Intent broadcast = new Intent(BROADCAST_NEW_PLAYER_MESSAGE);
        try {
            broadcast.putExtra(PLAYER_MESSAGE, msg);
            context.sendBroadcast(broadcast);
        } catch (Exception e) {
            Utils.writeToLog(context, PlaylistManager.class.getName(), "Broadcast Message:" + e.toString());
        }
    }

    /**
     * Searches for ".sbp" archives under the top-level folders built from the external storage
     * path and returns their full paths.
     */
    public List<String> checkIfUSBFileExist() {

        List<String> zipPath = new ArrayList<>();

        File extStorageDir = Environment.getExternalStorageDirectory();
        ArrayList<String> storageDirectories = new ArrayList<>();
        String rawExternalStorage = extStorageDir.getPath();
        // An empty storage path returns the empty list without searching.
        if (rawExternalStorage.length() == 0)
            return zipPath;

        // Each component of the path becomes its own top-level folder: "/storage/emulated/0" gives
        // "/storage", "/emulated" and "/0".
        String[] folders = rawExternalStorage.substring(1).split(File.separator);
        for (String folder : folders)
            storageDirectories.add(File.separator + folder);

        // Every entry FileUtils.getFiles returns for a folder is passed to findFileOnDir, and all
        // matches are gathered in one list.
        for (String storageDirectory : storageDirectories) {
            File root = new File(storageDirectory);
            File[] content = FileUtils.getFiles(1, root);
            Log.d("StandbyPlayer", storageDirectory);
            if (content != null) {
                for (int i = 0; i < content.length; i++) {
                    for (String s : findFileOnDir(content[i])) {
                        zipPath.add(s);
                    }
                }
            }
        }
        return zipPath;
    }

    /**
     * Replaces all stored content with the playlist in the archive at archivePath. Contents, files
     * and preferences are wiped on the calling thread; unpacking and parsing run on the thread
     * pool, and onPostExecute finishes on the main thread.
     */
    public void copyProjectFromUSB(String archivePath) {
        // The wipe happens before the archive is even opened, so a bad archive still leaves the
        // player empty.
        Utils.cleanAllContents(context);
        Utils.removeAllFiles(context);
        final PreferencesHelper prefs = new PreferencesHelper(context);
        prefs.restoreDefaultPreferences();

        // Runs on THREAD_POOL_EXECUTOR, so it does not wait behind other AsyncTasks on the serial
        // executor.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                PreferencesHelper preferencesHelper = new PreferencesHelper(context);
                String targetPath = preferencesHelper.getSbpPath() + "/Media";
                Utils.writeToLog(context, getClass().getName(), "File copied:" + targetPath);
                targetPath = targetPath.replace(archivePath, "");
                String json = "";
                // Only a json.txt in the top level of the target folder is read; the first
                // readable one wins.
                if (unpackZipCopy(targetPath, archivePath)) {
                    File path = new File(targetPath);
                    File[] files = path.listFiles();
                    for (int k = 0; k < files.length; k++) {
                        if (files[k].getName().equals("json.txt") && !files[k].getName().startsWith("._")) {
                            try {
                                json = Utils.readFile(files[k].getPath());
                                break;
                            } catch (IOException e) {
                                Utils.writeToLog(context, Utils.class.getName(), "copyProjectFromUSB Json errorMsg!");
                            }
                        }
                    }
                }
                // An empty json string means unpacking failed or no json.txt was found, and
                // nothing is parsed; the post-execute step still runs.
                if (0 < json.length()) {
                    try {
                        playlistItem.all.clear();
                        mediaItem.all.clear();
                        galleryItem.all.clear();
                        zoneItem.all.clear();
                        JSONObject rootObject = new JSONObject(json);
                        String mediaDir = rootObject.getString("media_dir");
                        preferencesHelper.setGalleryPath(mediaDir);

                        // Only playlist content is read from an archive; templates and zones are
                        // not parsed here.
                        playlistItem.parseJSON(json, context);

                        PlaylistItem playlistItemSaved = new PlaylistItem();
                        // Unlike downloadProject, the saved playlist is updated without comparing
                        // update times.
                        if (playlistItemSaved.localItemById(context, playlistItem.getId())) {
                            playlistItem.updateItem(context);
                        } else {
                            playlistItem.addItem(context);
                        }
                        mediaItem.parseJSONArray(json, context);
                        galleryItem.parseJSONArray(json, context);
                        // Gallery rows are added without MD5 checks or download queueing, since
                        // the files came from the archive itself.
                        for (GalleryItem g : galleryItem.all) {
                            g.addItem(context);
                        }

                    } catch (JSONException e) {
                        Utils.writeToLog(context, Utils.class.getName(), "copyProjectFromUSB Json errorMsg!");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                PreferencesHelper preferencesHelper = new PreferencesHelper(context);
                // Completeness is checked as a playlist; only a complete playlist is made current
                // and switches the player on with the USB flag set.
                if (checkIfContentIsComplete(ContentType.PLAYLIST.getValue())) {
                    preferencesHelper.setCurrentPlaylist(playlistItem.getId());
                    preferencesHelper.setCurrentPlaylistUpdateDate(playlistItem.getUpdateTime().getMillis());
                    preferencesHelper.setPlayerOn(true);
                    preferencesHelper.setUsbPlaylist(true);
                    if (Utils.spbManagerExists(context)) {
                        preferencesHelper.setSbpmanager(true);
                        try {
                            JSONObject resultObject = new JSONObject();
                            resultObject.put("pref_reboot", 1);
                            resultObject.put("pref_reboot_hour", 3);
                            resultObject.put("pref_reboot_minute", 0);
                            JSONObject response = new JSONObject();
                            response.put("result", resultObject);
                        } catch (JSONException e) {
                            Utils.writeToLog(context, PlaylistManager.class.getName(), "Error on reboot json format");
                        }
                    }
                    preferencesHelper.savePreferences();
                }
                // Sent whether or not the copy was complete, using the type last set by
                // getContentFromWeb.
                broadcastContentReadyForContent(context);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Requests current playlist or template content for this device token and, on success, passes
     * the result to downloadProject. A positive commandId also gets its success or failure
     * reported to the server; a failed response may schedule retries through delayed Handler
     * calls.
     */
    public void getContentFromWeb(final int commandId, final long incomingContentType) {
        String url = "";
        this.incomingContentType = incomingContentType;
        final PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        new PreferencesHelper(context.getApplicationContext());
        final String apiToken = preferencesHelper.getRegistrationId();
        if (incomingContentType == ContentType.PLAYLIST.getValue()) {
            // The ts query value changes with every call, so each request URL is distinct.
            url = Utils.getServerPath(context) + "/playlist/contents/" + apiToken + "?ts=" + System.currentTimeMillis();
            Log.e("UTILS", "Ask server playlist " + Utils.getServerPath(context) + "/playlist/contents/");
        } else if (incomingContentType == ContentType.TEMPLATE.getValue()) {
            url = Utils.getServerPath(context) + "/template/contents/" + apiToken + "?ts=" + System.currentTimeMillis();
            Log.e("UTILS", "Ask server template " + Utils.getServerPath(context) + "/template/contents/");
        }

        StringRequest getNewContentRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // true means the request is not repeated after the delay
                        boolean skipRetry = true;
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // A response without a success field throws JSONException and goes to
                            // the malformed-JSON branch below.
                            boolean isSuccess = jsonObject.getBoolean("success");
                            if (isSuccess) {
                                String changes = jsonObject.getString("result");
                                Log.e("New Content", changes);
                                // Runs synchronously in the listener, so downloadProject works on
                                // the Volley callback thread.
                                downloadProject(changes, incomingContentType); // Here method is called here, it needs to do all job then dispatch broadcast. .
                                Utils.writeToLog(context, context.getClass().getName(), "After downloadProject is completed - " + System.currentTimeMillis()); // log when method is completed with parsing
                                // Command results are sent only for positive ids; 0 or a negative
                                // id means the request was not tied to a server command.
                                if (0 < commandId) {
                                    Utils.sendCommandResultToServer(context, commandId, true);
                                }
                            } else {
                                // Failure path: "License Expired" sets ERROR and turns off
                                // retrying, while any other message allows a retry 30 s later.
                                final String msg = jsonObject.getString("msg");
                                if (msg.equals("License Expired")) {
                                    setStatus(PlaylistManagerStatus.ERROR, "Getting content from web has failed because license has expired! Please contact your reseller. | " + response);
                                    Log.e("Error", msg);
                                } else {
                                    // Any message other than an expired license leaves retrying
                                    // on.
                                    skipRetry = false;
                                }
                                if (0 < commandId) {
                                    Utils.sendCommandResultToServer(context, commandId, false);
                                }

                                // Copied into a final local so the delayed Runnable can read it.
                                final boolean skip = skipRetry;

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This message is tested before the retry flag: a refused
                                        // template request is retried as a playlist, and for a
                                        // playlist request it causes no retry at all.
                                        if (msg.contains("Player is not set to template mode!")) {
                                            Utils.writeToLog(context, context.getClass().getName(), "Setting up player in correct mode, wait for it...");
                                            //template content was refused, so request playlist content instead
                                            if (incomingContentType == ContentType.TEMPLATE.getValue()) {
                                                getContentFromWeb(commandId, ContentType.PLAYLIST.getValue());
                                            }
                                        } else if (!skip)
                                            getContentFromWeb(commandId, incomingContentType);
                                    }
                                }, 30000);

                            }
                        } catch (JSONException e) {
                            // Unparseable JSON sets ERROR and schedules a retry after 1000 ms.
                            setStatus(PlaylistManagerStatus.ERROR, "Getting content from web: JSON malformed! | " + response);
                            Utils.writeToLog(context, getClass().getName(), "Getting content from web: JSON malformed!: " + e.getMessage());
                            Log.e("Error", "error1");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The retry is dropped when downloads are still queued or the
                                    // status is PLAYING.
                                    if (getGalleryItemInDownload().all.size() != 0 || getStatus() == PlaylistManagerStatus.PLAYING)
                                        return;
                                    getContentFromWeb(commandId, incomingContentType);
                                }
                            }, 1000);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error empties the shared command list before anything else.
                if (CommandsArrayListSingleton.getInstance().getArrayList().size() != 0) {
                    Log.d("Commands ", "Arraylist is not empty");
                    CommandsArrayListSingleton.getInstance().getArrayList().clear();
                }

                // The error status and log are skipped when the avoid-no-response preference is
                // set; in either case no retry is scheduled from here.
                if (!preferencesHelper.getAvoidNoResponseServer()) {
                    PlaylistManager.getInstance(context).setStatus(PlaylistManagerStatus.ERROR, "New Content Error: " + Utils.checkErrorTypeForVolley(context, error));
                    Utils.writeToLog(context, context.getClass().getName(), "Get New Content: An error has occurred while getting new content | " + Utils.checkErrorTypeForVolley(context, error));
                    Log.e("Error2", "" + Utils.checkErrorTypeForVolley(context, error));
                }
            }
        });
        // The retry policy uses CustomRetryPolicy defaults and the tag "newcontent"; the request
        // is sent through AppController's shared queue.
        getNewContentRequest.setRetryPolicy(new CustomRetryPolicy(CustomRetryPolicy.DEFAULT_TIMEOUT_MS, CustomRetryPolicy.DEFAULT_MAX_RETRIES, CustomRetryPolicy.DEFAULT_BACKOFF_MULT, context, "newcontent"));
        AppController.getInstance().addToRequestQueue(getNewContentRequest);
    }

    /**
     * Returns the count last stored by setSizeOfItemsInDownload; nothing in this class sets it
     * otherwise.
     */
    public Integer getSizeOfItemsInDownload() {
        return countItemsInDownload;
    }

    public PlaylistManagerStatus getStatus() {
        return status;
    }

    public void setSizeOfItemsInDownload(int size) {
        this.countItemsInDownload = size;
    }

    /**
     * Stores the new status and sends msg through Utils.sendStatus with DO_NOT_NOTIFY_SERVER.
     */
    public void setStatus(PlaylistManagerStatus status, String msg) {
        this.status = status;
        Utils.sendStatus(context, msg, Globals.DO_NOT_NOTIFY_SERVER);
    }

    /**
     * Maps an entry name to a canonical File and throws IOException unless it is destDir itself or
     * lies below it. With destDir "/sd/update/", the entry "../x" resolves to "/sd/x" and is
     * refused.
     */
    private static File resolveZipEntry(String destDir, String entryName) throws IOException {
        File base = new File(destDir).getCanonicalFile();
        File entryFile = new File(destDir + entryName).getCanonicalFile();
        // Appending File.separator to the base stops a sibling such as "/sd/update2/x" from
        // passing a plain prefix check against "/sd/update".
        if (!entryFile.equals(base) && !entryFile.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry outside target folder: " + entryName);
        }
        return entryFile;
    }

    /**
     * Extracts path + zipname into a folder named after the archive, keeping entry subfolders, and
     * returns false on any I/O error, including an entry refused by resolveZipEntry.
     */
    public boolean unpackZip(String path, String zipname) {
        InputStream is;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        String filename, destDir;


        try {
            is = new FileInputStream(path + zipname);

            // The folder name replaces ".zip" with "/": path "/sd/" and zipname "update.zip" give
            // destDir "/sd/update/".
            destDir = path + zipname.replace(".zip", "/");


            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            /* check for dir to which need to unzip */
            File target = new File(destDir + zipname);

            if (!target.exists()) {
                try {
                    target.mkdirs();
                } catch (Exception e) {
                    Utils.writeToLog(context, this.getClass().getName(), "Zip errorMsg:" + e.toString());
                }

            }

            // Each entry name is resolved before it is used, so a refused name ends extraction at
            // once; files already written stay on disk.
            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();

                // Need to create directories if not exists, or
                // it will generate an Exception...
                File entryFile = resolveZipEntry(destDir, filename);
                // Directory entries create their folders and write nothing.
                if (ze.isDirectory()) {
                    entryFile.mkdirs();
                    continue;
                }

                // A file entry writes to the resolved path, keeping the archive's relative folders
                // under destDir.
                fout = new FileOutputStream(entryFile);
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }
                android.util.Log.i("Info", "Unziped file:" + destDir + filename);
                fout.close();
                zis.closeEntry();
            }

            zis.close();

        } catch (FileNotFoundException fileNotFoundException) {
            Utils.writeToLog(context, PlaylistManager.class.getName(), "Zip errorMsg:" + fileNotFoundException.toString());
            return false;
        } catch (IOException e) {
            Utils.writeToLog(context, PlaylistManager.class.getName(), "Zip errorMsg:" + e.toString());
            return false;
        } finally {
            // Closes the open streams quietly on every exit, including the false returns.
            IOUtils.closeQuietly(fout, zis);
        }

        return true;
    }
}
