/*
 * Parses a playlist or template description, stores it in the local database, and works out which
 * gallery media still have to be downloaded. doInBackground first clears the shared item objects
 * passed to the constructor and saves the media directory into preferences. It then updates the
 * playlist, or the template and its zones, and parses the media and gallery entries. Finally it
 * fills galleryItemInDownload with each gallery item whose file is missing under Media.
 * onPostExecute hands the result to the AsyncResponse listener, so setOnAsyncResponse must be
 * called before the task finishes.
 */
package esrg.digitalsignage.standbyplayer.assynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.PlaylistManager;
import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.bean.ContentType;
import esrg.digitalsignage.standbyplayer.bean.GalleryItem;
import esrg.digitalsignage.standbyplayer.bean.MediaItem;
import esrg.digitalsignage.standbyplayer.bean.PlaylistItem;
import esrg.digitalsignage.standbyplayer.bean.TemplateItem;
import esrg.digitalsignage.standbyplayer.bean.ZoneItem;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ObtainGalleryItemsForDownload extends AsyncTask<Object, Integer, ObtainGalleryItemsForDownload.Wrapper> {


    private final WeakReference<Context> contextWeakReference;

    public ObtainGalleryItemsForDownload(Context ctx, String content, long cType,
                                         PlaylistItem playlistItem, TemplateItem templateItem,
                                         ZoneItem zoneItem, GalleryItem galleryItem,
                                         MediaItem mediaItem, GalleryItem galleryItemInDownload) {

        contextWeakReference = new WeakReference<>(ctx);

        this.content = content;
        this.cType = cType;

        this.playlistItem = playlistItem;
        this.templateItem = templateItem;
        this.zoneItem = zoneItem;
        this.galleryItem = galleryItem;
        this.mediaItem = mediaItem;
        this.galleryItemInDownload = galleryItemInDownload;
    }

    private String content;
    private long cType;

    private String contentPath;
    /**
     * Set only when a stored template is replaced by a newer one. It is reported as
     * Wrapper.updatedContent.
     */
    private Boolean updatedTemp = false;

    private final PlaylistItem playlistItem;
    private final TemplateItem templateItem;
    private final ZoneItem zoneItem;
    private final GalleryItem galleryItem;
    private final MediaItem mediaItem;
    private final GalleryItem galleryItemInDownload;
    private AsyncResponse listener;


    @Override
    protected Wrapper doInBackground(Object... objects) {

        Wrapper wrapper = new Wrapper();

        Context context = contextWeakReference.get();

        PreferencesHelper prefs = new PreferencesHelper(context);

        // clearing the arraylists before using them again
        playlistItem.all.clear();
        templateItem.all.clear();
        zoneItem.all.clear();
        mediaItem.all.clear();
        galleryItem.all.clear();

        try {
            JSONObject jsonSettings = new JSONObject(content);
            // If content is not JSON or has no media_dir, the error status is set and contentPath
            // stays null, and that null is what gets saved as the gallery path.
            contentPath = jsonSettings.getString(
                    "media_dir");

        } catch (Exception exep) {
            PlaylistManager.getInstance(context).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR,
                    "JSON error occurred before files start to download. ");
        }

        // Saved before the template is checked, because checkTemplate passes contentPath on to the
        // zones.
        prefs.setGalleryPath(contentPath);
        prefs.savePreferences();

        // Content types other than playlist and template skip this step, but their media and
        // gallery entries are still parsed.
        if (cType == ContentType.PLAYLIST.getValue())
            checkPlaylist(context, playlistItem, content);
        else if (cType == ContentType.TEMPLATE.getValue())
            checkTemplate(context, templateItem, content);

        mediaItem.parseJSONArray(content, context);

        galleryItem.parseJSONArray(content, context);

        galleryItemInDownload.all.clear();

        for (final GalleryItem gi : galleryItem.all) {
            GalleryItem currentItem = new GalleryItem();

            String path = prefs.getSbpPath() + "/Media/" + gi.getFilename();

            boolean itemExists = currentItem.localItemById(context, gi.getId());

            boolean fileExists = Utils.checkIfFileExits(path);

            // A file already present under Media is skipped, whatever the database holds for it.
            if (fileExists)
                continue; // media exits

            // files does not exists locally and needs to be added locally and
            // updated in database.
            if (!itemExists) {
                Log.i("Playlist Manager", gi.getRealFilename()
                        + " doesn't exists in StandbyPlayer/Media.");
                // Items unknown to the database are inserted and known ones are updated. Both
                // kinds join the download list.
                gi.addItem(context);
                galleryItemInDownload.all.add(gi);
            } else {
                gi.updateItem(context);// mark the item for download
                galleryItemInDownload.all.add(gi);
            }
        }

        wrapper.updatedContent = updatedTemp;
        wrapper.g = galleryItemInDownload;

        return wrapper;
    }

    private void checkPlaylist(Context context, PlaylistItem playlistItem, String msg) {

        playlistItem.parseJSON(msg, context);

        PlaylistItem temp = new PlaylistItem();
        // The stored playlist is replaced only when its update time is older. A stored 1000 ms
        // against an incoming 2000 ms cleans the old contents and updates. A stored time that is
        // equal or newer leaves it alone, and a playlist not yet stored is added.
        if (temp.localItemById(context, playlistItem.getId())) {
            if (temp.getUpdateTime().getMillis() < playlistItem.getUpdateTime()
                    .getMillis()) {
                Utils.cleanPlayListContents(context, playlistItem.getId());
                playlistItem.updateItem(context);
            }
        } else
            playlistItem.addItem(context);
    }

    private void checkTemplate(Context context, TemplateItem templateItem, String msg) {
        templateItem.parseJSON(msg, context);

        TemplateItem temp = new TemplateItem();
        if (temp.localItemById(context, templateItem.getId())) {
            if (temp.getUpdate_time().getMillis() < templateItem
                    .getUpdate_time().getMillis()) {
                // Same rule as checkPlaylist, with updatedTemp recording that the template
                // changed.
                Utils.cleanTemplateContents(context, templateItem.getId());
                templateItem.updateItem(context);
                updatedTemp = true;
            }
        } else
            templateItem.addItem(context);


        // Zones are parsed for every template, whether new, updated or unchanged, using the media
        // directory read earlier.
        zoneItem.parseJSONArray(templateItem.getId(), contentPath, msg, context);

    }

    @Override
    protected void onPostExecute(Wrapper wrapper) {
        super.onPostExecute(wrapper);
        // Runs on the main thread and calls whatever setOnAsyncResponse stored.
        listener.processFinish(wrapper);
    }

    public synchronized void setOnAsyncResponse(AsyncResponse listener) {
        this.listener = listener;
    }

    public interface AsyncResponse {
        void processFinish(Wrapper wrapper);
    }

    /**
     * An inner class, so each Wrapper keeps a reference to the task that created it.
     */
    public class Wrapper {
        public Boolean updatedContent;
        public GalleryItem g;
    }

}
