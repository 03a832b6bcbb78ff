/*
 * Represents one playlist row and keeps it in step with the local database through
 * DatabaseControl. Each write (addItem, updateItem, deleteItem) opens a connection, makes one
 * call, closes it and then broadcasts BROADCAST_PLAYLIST_ITEM_CHANGED. Reads either copy a single
 * row into this object's fields (localItemById, localItemByField) or refill the all list from a
 * filtered cursor. parseJSONArray takes a JSON document holding a playlist array and upserts each
 * element, using localItemById to choose between insert and update. Date strings are parsed as UTC
 * in the pattern yyyy-MM-dd HH:mm:ss and kept as Joda DateTime values.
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
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistItem {

    protected long id;
    protected String name;
    protected String mediaDir;
    protected DateTime createTime;
    protected DateTime updateTime;
    protected String sync;

    /**
     * Result list of loadAllLocalitems. It is final, so it is cleared and refilled in place, and a
     * caller holding a reference sees the new contents. Each element is itself a PlaylistItem with
     * its own empty all list.
     */
    public final List<PlaylistItem> all = new ArrayList<PlaylistItem>();

    /**
     * Action string of the broadcast sent after every add, update and delete, so receivers
     * registered for it can reload playlists.
     */
    public static final String BROADCAST_PLAYLIST_ITEM_CHANGED = "playlist_db_changed";

    /**
     * A failed sendBroadcast is only logged, so the database write that came before it is never
     * reported as failed to the caller.
     */
    private void broadcastDBChanged(Context context) {
        Intent intent = new Intent(BROADCAST_PLAYLIST_ITEM_CHANGED);
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Utils.writeToLog(context, this.getClass().getName(), e.toString());
        }
    }

    /**
     * Inserts this object's current field values through DatabaseControl.addPlaylist; the
     * connection is closed before the broadcast is sent.
     */
    public void addItem(Context context) {
        DatabaseControl dc = new DatabaseControl(context);
        dc.open();
        dc.addPlaylist(this);
        dc.close();
        broadcastDBChanged(context);
    }

    /**
     * Deletes by the id argument, not by this object's id field, so it can be called on any
     * instance.
     */
    public void deleteItem(Context context, long id) {
        DatabaseControl dc = new DatabaseControl(context);
        dc.open();
        dc.deletePlaylist(id);
        dc.close();
        broadcastDBChanged(context);
    }

    public DateTime getCreateTime() {
        return createTime;
    }

    public long getId() {
        return id;
    }

    public String getMediaDir() {
        return mediaDir;
    }

    public String getName() {
        return name;
    }

    public String getSync() {
        return sync;
    }

    public DateTime getUpdateTime() {
        return updateTime;
    }

    /**
     * Replaces the contents of all with every row that matches filter. When no row matches, all is
     * left empty.
     */
    public void loadAllLocalitems(Context context, String filter) {
        DatabaseControl dc = new DatabaseControl(context);
        dc.open();
        Cursor cursor = dc.fetchAllPlaylistItems(filter);
        all.clear();
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                // Each row becomes an anonymous subclass whose instance initializer reads the
                // cursor's current row while add is being called, so construction must stay before
                // moveToNext in the loop.
                all.add(new PlaylistItem() {
                    {
                        id = cursor.getLong(cursor.getColumnIndex("id"));
                        name = cursor.getString(cursor.getColumnIndex("name"));
                        mediaDir = cursor.getString(cursor.getColumnIndex("media_dir"));
                        // Stored times are read as epoch milliseconds and wrapped in a DateTime in
                        // the device's default zone.
                        createTime = new DateTime(cursor.getLong(cursor
                                .getColumnIndex("create_time")));
                        updateTime = new DateTime(cursor.getLong(cursor
                                .getColumnIndex("update_time")));
                        sync = cursor.getString(cursor.getColumnIndex("sync"));
                    }
                });
            } while (cursor.moveToNext());
        }
        cursor.close();
        dc.close();
    }

    /**
     * On a match, copies every field of the row returned by DatabaseControl.playlistItemByField
     * into this object and returns true; with no match this object is left as it was and false is
     * returned.
     */
    public boolean localItemByField(Context context, String field, String value) {
        Boolean flag = false;
        DatabaseControl dc = new DatabaseControl(context);
        dc.open();
        PlaylistItem loadedItem = dc.playlistItemByField(field, value);
        if (loadedItem != null) {
            flag = true;
            this.id = loadedItem.getId();
            this.name = loadedItem.getName();
            this.mediaDir = loadedItem.getMediaDir();
            this.createTime = loadedItem.getCreateTime();
            this.updateTime = loadedItem.getUpdateTime();
            this.sync = loadedItem.getSync();
        }
        dc.close();
        return flag;
    }

    /**
     * Same copy-on-match contract as localItemByField, keyed on id. parseJSONArray uses the result
     * to choose update or insert, and on a match this object's fields are overwritten as a side
     * effect.
     */
    public boolean localItemById(Context context, long id) {
        Boolean flag = false;
        DatabaseControl dc = new DatabaseControl(context);
        dc.open();
        PlaylistItem loadedItem = dc.playlistItemById(id);
        if (loadedItem != null) {
            flag = true;
            this.id = loadedItem.getId();
            this.name = loadedItem.getName();
            this.mediaDir = loadedItem.getMediaDir();
            this.createTime = loadedItem.getCreateTime();
            this.updateTime = loadedItem.getUpdateTime();
            this.sync = loadedItem.getSync();
        }
        dc.close();
        return flag;
    }

    /**
     * Fills this object from one flat JSON object. Only JSONException is caught: fields assigned
     * before a missing key keep their new values, and a date that does not fit the pattern throws
     * IllegalArgumentException out to the caller.
     */
    public void parseJSON(String jsonItem, Context context) {
        // Date strings are read as UTC wall-clock times, not in the device zone.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC);
        try {
            JSONObject jsonObject = new JSONObject(jsonItem);
            this.id = jsonObject.getLong("id");
            this.name = jsonObject.getString("name");
            this.mediaDir = jsonObject.getString("media_dir");
            this.createTime = formatter.parseDateTime(jsonObject.getString("create_time"));
            this.updateTime = formatter.parseDateTime(jsonObject.getString("update_time"));
            this.sync = jsonObject.getString("sync");
        } catch (JSONException e) {
            Utils.writeToLog(context, this.getClass().getName(), e.toString());
        }
    }

    public void parseJSONArray(final String json, final Context context) {
        final DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC);
        try {
            // The outer object must hold the array under playlist; if that key is missing or the
            // text is not JSON, nothing is written and the error is logged.
            JSONArray jsonArray = new JSONObject(json).getJSONArray("playlist");
            for(int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jsonObject;
                try {
                    jsonObject = jsonArray.getJSONObject(i);
                    // JSONException or a bad date string (IllegalArgumentException) thrown in the
                    // initializer reaches the inner catch, so only this element is lost.
                    PlaylistItem playItem = new PlaylistItem() {
                         {
                            id = jsonObject.getLong("id");
                            name = jsonObject.getString("name");
                            mediaDir = jsonObject.getString("media_dir");
                            createTime = format.parseDateTime(jsonObject.getString("create_time"));
                            updateTime = format.parseDateTime(jsonObject.getString("update_time"));
                            sync = jsonObject.getString("sync");
                        }
                    };
                    // Upsert: an id with no local row is inserted, an existing one is updated.
                    // Every element opens and closes its own connections and sends its own
                    // broadcast.
                    if (!this.localItemById(context, playItem.getId())) {
                        playItem.addItem(context);
                    } else {
                        playItem.updateItem(context);
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    Utils.writeToLog(context, this.getClass().getName(), e.toString());
                }
            }
        } catch (JSONException e) {
            Utils.writeToLog(context, this.getClass().getName(), e.toString());
        }
    }

    public void setCreateTime(DateTime createTime) {
        this.createTime = createTime;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMediaDir(String mediaDir) {
        this.mediaDir = mediaDir;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSync(String sync) {
        this.sync = sync;
    }

    public void setUpdateTime(DateTime updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * The JSONObject exists before any put, so a failing put returns a partly filled object rather
     * than null.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("id", this.id);
            jsonObject.put("name", this.name);
            jsonObject.put("media_dir", this.mediaDir);
            jsonObject.put("create_time", this.createTime);
            jsonObject.put("update_time", this.updateTime);
            jsonObject.put("sync", this.sync);
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    /**
     * Writes this object's fields through DatabaseControl.updatePlaylist, which picks the row to
     * change, then broadcasts like addItem.
     */
    public void updateItem(Context context) {
        DatabaseControl dc = new DatabaseControl(context);
        dc.open();
        dc.updatePlaylist(this);
        dc.close();
        broadcastDBChanged(context);
    }
}
