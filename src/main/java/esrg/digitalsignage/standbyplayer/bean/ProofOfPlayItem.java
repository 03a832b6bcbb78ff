/*
 * Represents one proof-of-play record (a duration, media, playlist and gallery ids and a
 * registration time) and stores it through DatabaseControl. Each write opens a connection, makes
 * one call, closes it and broadcasts BROADCAST_PROOF_OF_PLAY_ITEM_CHANGED. Reads either copy one
 * row into this object or refill the all list, which loadAllLocalitems caps at 46000 rows and
 * reports whether the cap was hit. parseJSONArray upserts each element of a proof_of_play array,
 * choosing insert or update with localItemById. The date formatters here set no zone, so reg_date
 * strings are read in the device's default zone.
 */
package esrg.digitalsignage.standbyplayer.bean;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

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

public class ProofOfPlayItem {

    protected long id;
    protected int duration;
    protected long mediaId;
    protected long playlistId;
    protected long galleryId;
    protected DateTime regDate;

    /**
     * Filled by loadAllLocalitems; final, so it is cleared and refilled in place. Elements are
     * ProofOfPlayItem instances with their own empty lists.
     */
    public final List<ProofOfPlayItem> all = new ArrayList<ProofOfPlayItem>();

    /**
     * Action string broadcast after every add, update and delete, including the bulk delete.
     */
    public static final String BROADCAST_PROOF_OF_PLAY_ITEM_CHANGED = "proof_of_play_db_changed";

    /**
     * Failures go to logcat with the action string as tag, not to Utils.writeToLog; SuppressLint
     * silences lint's warning about tags longer than 23 characters.
     */
    @SuppressLint("LongLogTag")
    private void broadcastDBChanged(Context context) {
        Intent intent = new Intent(BROADCAST_PROOF_OF_PLAY_ITEM_CHANGED);
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(BROADCAST_PROOF_OF_PLAY_ITEM_CHANGED, e.getMessage());
        }
    }

    /**
     * Inserts this object's fields through DatabaseControl.addProofOfPlay, closes the connection
     * and then broadcasts.
     */
    public void addItem(Context context) {
        DatabaseControl dc = new DatabaseControl(context);
        dc.open();
        dc.addProofOfPlay(this);
        dc.close();
        broadcastDBChanged(context);
    }

    /**
     * Bulk delete handed to DatabaseControl.deleteAllUntilIdProofOfPlay with the given id as the
     * boundary; which rows fall on which side is decided there. One broadcast follows the whole
     * delete.
     */
    public void deleteAllUntilIdItem(Context context, long id) {
        DatabaseControl dc = new DatabaseControl(context);
        dc.open();
        dc.deleteAllUntilIdProofOfPlay(id);
        dc.close();
        broadcastDBChanged(context);
    }

    /**
     * Deletes the row with the given id argument, independent of this object's own id.
     */
    public void deleteItem(Context context, long id) {
        DatabaseControl dc = new DatabaseControl(context);
        dc.open();
        dc.deleteProofOfPlay(id);
        dc.close();
        broadcastDBChanged(context);
    }

    public int getDuration() {
        return duration;
    }

    public long getGalleryId() {
        return galleryId;
    }

    public long getId() {
        return id;
    }

    public long getMediaId() {
        return mediaId;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public DateTime getRegDate() {
        return regDate;
    }

    /**
     * Loads at most 46000 items; returns true when that limit was reached.
     */
    public Boolean loadAllLocalitems(Context context, String filter) {
        // flag starts true and is cleared only by the check on i after the cursor is closed.
        Boolean flag = true;
        DatabaseControl dc = new DatabaseControl(context);
        dc.open();
        Cursor cursor = dc.fetchAllProofOfPlayItems(filter);
        // i is the number of rows already added plus one, so after n rows it equals n + 1.
        int i = 1;
        all.clear();
        // With no matching rows, all is left empty, i stays 1 and false is returned.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                // Each row becomes an anonymous subclass whose initializer reads the cursor's
                // current row during construction, so it must run before moveToNext.
                all.add(new ProofOfPlayItem() {

                    {
                        id = cursor.getLong(cursor.getColumnIndex("id"));
                        duration = cursor.getInt(cursor.getColumnIndex("duration"));
                        mediaId = cursor.getLong(cursor.getColumnIndex("media_id"));
                        playlistId = cursor.getLong(cursor.getColumnIndex("playlist_id"));
                        galleryId = cursor.getLong(cursor.getColumnIndex("gallery_id"));
                        // reg_date is stored as epoch milliseconds; the DateTime is built in the
                        // default zone.
                        regDate = new DateTime(cursor.getLong(cursor.getColumnIndex("reg_date")));
                    }

                });
                i++;
            } while ((cursor.moveToNext() != false) && (i <= 46000));
        }
        cursor.close();
        dc.close();
        // Worked through: 46000 rows leave i at 46001 and return true, while 45999 rows leave i at
        // 46000 and return false.
        if (i <= 46000) flag = false;
        return flag;
    }

    /**
     * On a match, copies every field of the row from DatabaseControl.proofOfPlayItemByField into
     * this object and returns true; otherwise this object keeps its values and false is returned.
     */
    public boolean localItemByField(Context context, String field, String value) {
        Boolean flag = false;
        DatabaseControl dc = new DatabaseControl(context);
        dc.open();
        ProofOfPlayItem loadedItem = dc.proofOfPlayItemByField(field, value);
        if (loadedItem != null) {
            flag = true;
            this.id = loadedItem.getId();
            this.duration = loadedItem.getDuration();
            this.mediaId = loadedItem.getMediaId();
            this.playlistId = loadedItem.getPlaylistId();
            this.galleryId = loadedItem.getGalleryId();
            this.regDate = loadedItem.getRegDate();
        }
        dc.close();
        return flag;
    }

    /**
     * Same copy-on-match contract, keyed on id. parseJSONArray calls this on itself, so every
     * lookup that finds a row overwrites the receiver's fields with that row.
     */
    public boolean localItemById(Context context, long id) {
        Boolean flag = false;
        DatabaseControl dc = new DatabaseControl(context);
        dc.open();
        ProofOfPlayItem loadedItem = dc.proofOfPlayItemById(id);
        if (loadedItem != null) {
            flag = true;
            this.id = loadedItem.getId();
            this.duration = loadedItem.getDuration();
            this.mediaId = loadedItem.getMediaId();
            this.playlistId = loadedItem.getPlaylistId();
            this.galleryId = loadedItem.getGalleryId();
            this.regDate = loadedItem.getRegDate();
        }
        dc.close();
        return flag;
    }

    /**
     * Fills this object from one flat JSON object. A JSONException is only printed to stderr, and
     * fields assigned before the failing key keep their values; a reg_date that does not fit the
     * pattern throws IllegalArgumentException to the caller.
     */
    public void parseJSON(String jsonItem, Context context) {
        // No zone is set, so the parsed time is taken in the device's default zone.
        DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        try {
            JSONObject jsonObject = new JSONObject(jsonItem);
            this.id = jsonObject.getLong("id");
            duration = jsonObject.getInt("duration");
            mediaId = jsonObject.getLong("media_id");
            playlistId = jsonObject.getLong("playlist_id");
            galleryId = jsonObject.getLong("gallery_id");
            regDate = format.parseDateTime(jsonObject.getString("reg_date"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void parseJSONArray(final String json, final Context context) {
        final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        try {
            // The outer object must hold the array under proof_of_play; otherwise nothing is
            // stored and the error is logged.
            JSONArray jsonArray = new JSONObject(json).getJSONArray("proof_of_play");
            // The length is read once before the loop; the array is not changed inside it.
            int size = jsonArray.length();
            for(int i = 0; i < size; i++) {
                final JSONObject jsonObject;
                try {
                    jsonObject = jsonArray.getJSONObject(i);
                    // A missing key or a bad reg_date thrown in the initializer is caught below,
                    // so only this element is skipped and the loop goes on.
                    ProofOfPlayItem proofItem = new ProofOfPlayItem() {
                         {
                            id = jsonObject.getLong("id");
                            duration = jsonObject.getInt("duration");
                            mediaId = jsonObject.getLong("media_id");
                            playlistId = jsonObject.getLong("playlist_id");
                            galleryId = jsonObject.getLong("gallery_id");
                            regDate = formatter.parseDateTime(jsonObject.getString("reg_date"));
                        }
                    };
                    // Upsert by id: absent rows are inserted, present rows updated, each with its
                    // own connection and broadcast.
                    if (!localItemById(context, proofItem.getId())) {
                        proofItem.addItem(context);
                    } else {
                        proofItem.updateItem(context);
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    Utils.writeToLog(context, this.getClass().getName(), e.toString());
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            Utils.writeToLog(context, this.getClass().getName(), e.toString());
            e.printStackTrace();
        }
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setGalleryId(long galleryId) {
        this.galleryId = galleryId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

    public void setRegDate(DateTime regDate) {
        this.regDate = regDate;
    }

    /**
     * Unlike the other fields, reg_date is written as epoch milliseconds through getMillis, so
     * regDate must be set before calling. The object exists before any put, so a failing put
     * returns a partial object.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("id", this.id);
            jsonObject.put("duration", this.duration);
            jsonObject.put("media_id", this.mediaId);
            jsonObject.put("playlist_id", this.playlistId);
            jsonObject.put("gallery_id", this.galleryId);
            jsonObject.put("reg_date", this.regDate.getMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;

    }

    /**
     * Writes this object's fields through DatabaseControl.updateProofOfPlay, which picks the row,
     * then broadcasts like addItem.
     */
    public void updateItem(Context context) {
        DatabaseControl dc = new DatabaseControl(context);
        dc.open();
        dc.updateProofOfPlay(this);
        dc.close();
        broadcastDBChanged(context);
    }

}
