/*
 * Holds one gallery file record and moves it between the server's JSON, the local database and the
 * Android broadcast system. Single records are filled in place by parseJSON or by the localItemBy…
 * lookups, and parseJSONstatic builds a new record instead. Lists go into the all field through
 * parseJSONArray or loadAllLocalitems. addItem, updateItem and deleteItem each open a
 * DatabaseControl, make one change, close it, and then broadcast BROADCAST_GALLERY_ITEM_CHANGED so
 * that listeners can reload. Server JSON with a "T" and a zone uses one time pattern, and JSON
 * with a space uses another.
 */
package esrg.digitalsignage.standbyplayer.bean;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import esrg.digitalsignage.standbyplayer.db.DatabaseControl;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryItem {
    /**
     * Action string of the broadcast sent after every add, update or delete.
     */
    public static final String BROADCAST_GALLERY_ITEM_CHANGED =
            "gallery_db_changed";

    protected long itemId;
    protected String filename;
    protected String realFilename;
    protected int filesize;
    protected DateTime createTime;
    protected DateTime updateTime;
    protected long userId;

    protected int type;
    protected int downloadAttempts;
    protected String md5;
    protected String url;

    /**
     * loadAllLocalitems replaces the contents, also when no rows exist. parseJSONArray appends
     * without clearing, so repeated parses duplicate items.
     */
    public final List<GalleryItem> all = new ArrayList<GalleryItem>();

    /**
     * Send broadcast to inform the gallery content has changed
     * @param context Application context
     */
    private void broadcastDBChanged(Context context) {
        // The intent has no extras, so receivers learn only that something changed and must query
        // the database again.
        Intent intent = new Intent(BROADCAST_GALLERY_ITEM_CHANGED);
        try {
            context.sendBroadcast(intent);

        } catch (Exception e) {
            // A failed broadcast is logged and not rethrown, so the database change already made
            // stands.
            Utils.writeToLog(context, getClass().getName(), e.toString());
        }
    }

    /**
     * Parse content data received from JSON.
     * @param s The JSON string
     * @return  GalleryItem object corresponding to that content
     */
    public static GalleryItem parseJSONstatic(String s, Context context) {
        // On a JSONException the item is still returned with the fields set before the failing
        // key. For example, if "type" is missing, itemId through userId are set, type stays 0, and
        // md5 and url stay null.
        GalleryItem item = new GalleryItem();
        // Expects times with milliseconds and a zone offset, which differs from the "yyyy-MM-dd
        // HH:mm:ss" pattern that parseJSON and parseJSONArray use.
        DateTimeFormatter dtfIn = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        try {
            JSONObject jo = new JSONObject(s);
            item.itemId = jo.getLong("id");
            item.filename = jo.getString("filename");
            item.realFilename = jo.getString("real_filename");
            item.filesize = jo.getInt("filesize");
            // A time string that does not match raises Joda's IllegalArgumentException. Only
            // JSONException is caught, so that exception reaches the caller.
            item.createTime = dtfIn.parseDateTime(jo.getString("create_time"));
            item.updateTime = dtfIn.parseDateTime(jo.getString("update_time"));
            item.userId = jo.getLong("user_id");

            item.type = jo.getInt("type");
            item.downloadAttempts = jo.getInt("download_attempts");
            // A missing md5 or url becomes an empty string, while every other key is required.
            item.md5 = jo.has("md5") ? jo.getString("md5") : "";
            item.url = jo.has("url") ? jo.getString("url") : "";

        } catch (JSONException e) {
            Utils.writeToLog(context, context.getClass().getName(), e.toString());
        }

        return item;
    }

    public void addItem(Context context) {
        DatabaseControl dbc = new DatabaseControl(context);
        dbc.open();
        dbc.addGallery(this);
        // The connection is closed before the broadcast is sent, so receivers that query at once
        // see the committed row.
        dbc.close();

        broadcastDBChanged(context);
    }

    public void deleteItem(Context context, long id) {
        DatabaseControl dbc = new DatabaseControl(context);
        dbc.open();
        // The row is chosen by the id argument and not by this object's itemId.
        dbc.deleteGallery(id);
        dbc.close();

        broadcastDBChanged(context);
    }

    public DateTime getCreateTime() {
        return createTime;
    }

    public int getDownloadAttempts() {
        return downloadAttempts;
    }

    public String getFilename() {
        return filename;
    }

    public int getFilesize() {
        return filesize;
    }

    public long getId() {
        return itemId;
    }

    public String getMd5() {
        return md5;
    }

    public String getRealFilename() {
        return realFilename;
    }

    public int getType() {
        return type;
    }

    public DateTime getUpdateTime() {
        return updateTime;
    }

    public String getUrl() {
        return url;
    }

    public long getUser_id() {
        return userId;
    }

    /**
     * Load all gallery items locally stored
     * @param context The application context
     */
    public void loadAllLocalitems(Context context, String filter) {
        DatabaseControl dbc = new DatabaseControl(context);
        dbc.open();
        // A null or non-null filter is passed on unchanged to fetchAllGalleryItems.
        final Cursor cursor = dbc.fetchAllGalleryItems(filter);
        // With no rows, all is left empty.
        all.clear();
        if (cursor.getCount() != 0) {
            // moveToFirst is needed because the do-while reads a row before it calls moveToNext.
            cursor.moveToFirst();

            do {
                // Each element is an anonymous subclass created with an instance initializer, and
                // it keeps a reference to the GalleryItem whose list is being filled.
                GalleryItem gi = new GalleryItem() {{
                    itemId = cursor.getLong(cursor.getColumnIndex("id"));
                    filename = cursor.getString(cursor.getColumnIndex("filename"));
                    realFilename = cursor.getString(cursor.getColumnIndex("real_filename"));
                    filesize = cursor.getInt(cursor.getColumnIndex("filesize"));
                    // Times are stored in the database as epoch milliseconds and are turned back
                    // into DateTime values here.
                    createTime = new DateTime(cursor.getLong(cursor.getColumnIndex("create_time")));
                    updateTime = new DateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
                    userId = cursor.getLong(cursor.getColumnIndex("user_id"));

                    type = cursor.getInt(cursor.getColumnIndex("type"));
                    downloadAttempts = cursor.getInt(cursor.getColumnIndex("download_attempts"));
                    md5 = cursor.getString(cursor.getColumnIndex("md5"));
                    url = cursor.getString(cursor.getColumnIndex("url"));

                }};

                all.add(gi);

            } while (cursor.moveToNext());
        }

        // The cursor is closed before the connection that produced it.
        cursor.close();
        dbc.close();
    }

    /**
     * Copies every field of the first match for field equal to value into this object. When
     * nothing matches, it returns false and leaves this object unchanged.
     */
    public boolean localItemByField(Context context, String field, String value) {
        Boolean result = false;
        DatabaseControl dbc = new DatabaseControl(context);
        dbc.open();
        // The field name is passed unchanged to DatabaseControl, which performs the lookup.
        GalleryItem gallery = dbc.galleryItemByField(field, value);
        if (gallery != null) {
            itemId = gallery.getId();
            filename = gallery.getFilename();
            realFilename = gallery.getRealFilename();
            filesize = gallery.getFilesize();
            createTime = gallery.getCreateTime();
            updateTime = gallery.getUpdateTime();
            userId = gallery.getUser_id();

            type = gallery.getType();
            downloadAttempts = gallery.getDownloadAttempts();
            md5 = gallery.getMd5();
            url = gallery.getUrl();

            result = true;
        }

        dbc.close();
        return result;
    }

    /**
     * Works like localItemByField but looks the row up by file name. The this qualifier below is
     * needed because the parameter hides the field.
     */
    public boolean localItemByFilename(Context context, String filename) {
        Boolean result = false;
        DatabaseControl dbc = new DatabaseControl(context);
        dbc.open();
        GalleryItem gallery = dbc.galleryItemByFilename(filename);
        if (gallery != null) {
            itemId = gallery.getId();
            this.filename = gallery.getFilename();
            realFilename = gallery.getRealFilename();
            filesize = gallery.getFilesize();
            createTime = gallery.getCreateTime();
            updateTime = gallery.getUpdateTime();
            userId = gallery.getUser_id();

            type = gallery.getType();
            downloadAttempts = gallery.getDownloadAttempts();
            md5 = gallery.getMd5();
            url = gallery.getUrl();

            result = true;
        }

        dbc.close();
        return result;
    }

    /**
     * Works like localItemByField but looks the row up by primary key, and this object keeps its
     * old values when no row has that id.
     */
    public boolean localItemById(Context context, long itemId) {
        Boolean result = false;
        DatabaseControl dbc = new DatabaseControl(context);
        dbc.open();
        GalleryItem gallery = dbc.galleryItemById(itemId);
        if (gallery != null) {
            this.itemId = gallery.getId();
            this.filename = gallery.getFilename();
            this.realFilename = gallery.getRealFilename();
            this.filesize = gallery.getFilesize();
            this.createTime = gallery.getCreateTime();
            this.updateTime = gallery.getUpdateTime();
            this.userId = gallery.getUser_id();

            this.type = gallery.getType();
            this.downloadAttempts = gallery.getDownloadAttempts();
            this.md5 = gallery.getMd5();
            this.url = gallery.getUrl();

            result = true;
        }

        dbc.close();
        return result;
    }

    /**
     * Overwrites this object in place. A JSONException leaves the fields set before the failing
     * key updated and the rest unchanged.
     */
    public void parseJSON(String s, Context context) {
        // Expects "yyyy-MM-dd HH:mm:ss" with no zone, so the parsed time is in the JVM's default
        // zone.
        DateTimeFormatter dtfIn = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        try {
            JSONObject jo = new JSONObject(s);

            // Keys are read in order, so a missing required key stops the update at that point.
            itemId = jo.getLong("id");
            filename = jo.getString("filename");
            realFilename = jo.getString("real_filename");
            filesize = jo.getInt("filesize");
            createTime = dtfIn.parseDateTime(jo.getString("create_time"));
            updateTime = dtfIn.parseDateTime(jo.getString("update_time"));
            userId = jo.getLong("user_id");

            type = jo.getInt("type");
            downloadAttempts = jo.getInt("download_attempts");
            md5 = jo.has("md5") ? jo.getString("md5") : "";
            url = jo.has("url") ? jo.getString("url") : "";

        } catch (JSONException e) {
            Utils.writeToLog(context, getClass().getName(), e.toString());
        }

    }

    /**
     * Parse objects received from JSON
     * @param s The JSON string
     */
    public void parseJSONArray(String s, final Context context) {
        // The formatter has to be effectively final because the anonymous initializers below
        // capture it.
        DateTimeFormatter dtfIn = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

        try  {
            JSONObject jo = new JSONObject(s);
            // A body that is not valid JSON, or one without a "gallery" array, is logged and
            // leaves all unchanged.
            JSONArray gallery = jo.getJSONArray("gallery");
            for(int i=0; i<gallery.length(); i++) {
                // A JSONException or a bad time format in one element skips only that element,
                // because all.add is never reached.
                try {
                    final JSONObject joi = gallery.getJSONObject(i);
                    GalleryItem item = new GalleryItem() {
                        {
                            itemId = joi.getLong("id");
                            filename = joi.getString("filename");
                            // real_filename field may not exist
                            realFilename = joi.has("real_filename") ? joi.getString("real_filename") : "";
                            // download_attempts is not read here, so items parsed from an array
                            // keep downloadAttempts at 0.
                            filesize = joi.getInt("filesize");
                            createTime = dtfIn.parseDateTime(joi.getString("create_time"));
                            updateTime = dtfIn.parseDateTime(joi.getString("update_time"));
                            userId = joi.getLong("user_id");

                            type = joi.getInt("type");
                            md5 = joi.has("md5") ? joi.getString("md5") : "";
                            url = joi.has("url") ? joi.getString("url") : "";
                        }
                    };

                    all.add(item);

                } catch (JSONException | IllegalArgumentException e1) {
                    // Also catches the IllegalArgumentException that Joda raises for a bad time,
                    // so the loop moves on to the next element.
                    Utils.writeToLog(context, getClass().getName(), e1.toString());
                }
            }

        } catch (JSONException e) {
            Utils.writeToLog(context, getClass().getName(), e.toString());
        }
    }

    public void setCreateTime(DateTime createTime) {
        this.createTime = createTime;
    }

    public void setDownloadAttempts(int downloadAttempts) {
        this.downloadAttempts = downloadAttempts;
    }

    public void setFilename(String filename) { this.filename = filename; }

    public void setFilesize(int filesize) {
        this.filesize = filesize;
    }

    public void setId(long itemId) {
        this.itemId = itemId;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setRealFilename(String realFilename) {
        this.realFilename = realFilename;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdateTime(DateTime updateTime) {
        this.updateTime = updateTime;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUser_id(long userId) {
        this.userId = userId;
    }

    /**
     * jo is created before any put, so the result is never null, though a JSONException can leave
     * it only partly filled.
     */
    public JSONObject toJSONObject() {
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.put("id", itemId);
            jo.put("filename", filename);
            jo.put("real_filename", realFilename);
            jo.put("filesize", filesize);
            // The DateTime objects are stored as they are, so their text in the serialized JSON
            // comes from DateTime.toString.
            jo.put("create_time", createTime);
            jo.put("update_time", updateTime);
            jo.put("user_id", userId);

            jo.put("type", type);
            jo.put("download_attempts", downloadAttempts);
            // A null md5 or url removes that key from the JSON, because org.json's put treats null
            // as a removal.
            jo.put("md5", md5);
            jo.put("url", url);

        } catch (JSONException e) {
            // ignore exception
        }

        return jo;
    }

    public void updateItem(Context context) {
        DatabaseControl dbc = new DatabaseControl(context);
        dbc.open();
        // Which row changes depends on how DatabaseControl.updateGallery matches this object.
        dbc.updateGallery(this);
        dbc.close();

        broadcastDBChanged(context);
    }
}
