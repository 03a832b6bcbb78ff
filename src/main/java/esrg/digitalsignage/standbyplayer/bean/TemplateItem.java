/*
 * Represents one template record (name, two times, width and height as doubles, color1, a gallery
 * id and a media directory) and keeps it in step with the local database through DatabaseControl.
 * Each write opens a connection, makes one call, closes it and broadcasts
 * BROADCAST_TEMPLATE_ITEM_CHANGED. Reads copy one row into this object or refill the all list from
 * a filtered cursor. Two JSON shapes are accepted: parseJSON reads a record nested under template
 * with media_dir beside it, while parseJSONArray reads a template array whose elements carry
 * media_dir themselves, upserting each by id. Date strings are parsed as UTC.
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

public class TemplateItem {

    protected long id;
    protected String name;
    protected DateTime regDate;
    protected DateTime updateTime;
    protected double width;
    protected double height;
    protected String color1;
    protected long galleryId;
    protected String mediaDir;

    /**
     * Result list of loadAllLocalItems; final, so it is cleared and refilled in place rather than
     * replaced.
     */
    public final List<TemplateItem> all = new ArrayList<TemplateItem>();

    /**
     * Action string broadcast after every add, update and delete so receivers can reload
     * templates.
     */
    public static final String BROADCAST_TEMPLATE_ITEM_CHANGED = "template_db_changed";

    /**
     * A failed sendBroadcast is logged and not rethrown, so the preceding database write still
     * counts as done.
     */
    private void broadcastDBChanged(Context context) {
        Intent intent = new Intent(BROADCAST_TEMPLATE_ITEM_CHANGED);
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Utils.writeToLog(context, this.getClass().getName(), e.toString());
        }
    }

    /**
     * Inserts this object's fields through DatabaseControl.addTemplate; the connection is closed
     * before the broadcast.
     */
    public void addItem(Context context) {
        DatabaseControl dc = new DatabaseControl(context);
        dc.open();
        dc.addTemplate(this);
        dc.close();
        broadcastDBChanged(context);
    }

    /**
     * Deletes by the id argument, not by this object's id field.
     */
    public void deleteItem(Context context, long id) {
        DatabaseControl dc = new DatabaseControl(context);
        dc.open();
        dc.deleteTemplate(id);
        dc.close();
        broadcastDBChanged(context);
    }

    public String getColor1() {
        return color1;
    }

    /**
     * The copy methods below call these snake_case accessors, so renaming one means updating those
     * calls too.
     */
    public long getGallery_id() {
        return galleryId;
    }

    public double getHeight() {
        return height;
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

    public DateTime getReg_date() {
        return regDate;
    }

    public DateTime getUpdate_time() {
        return updateTime;
    }

    public double getWidth() {
        return width;
    }

    /**
     * Replaces all with the rows matching filter. When none match, all is left empty.
     */
    public void loadAllLocalItems(Context context, String filter) {
        DatabaseControl dc = new DatabaseControl(context);
        dc.open();
        Cursor cursor = dc.fetchAllTemplateItems(filter);
        all.clear();
        // With no matching rows the loop is skipped, since moveToFirst would have no row to read.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                // Each row becomes an anonymous subclass whose initializer reads the cursor's
                // current row during construction, so it must run before moveToNext.
                all.add(new TemplateItem() {
                    {
                        id = cursor.getLong(cursor.getColumnIndex("id"));
                        name = cursor.getString(cursor.getColumnIndex("name"));
                        // Both times are stored as epoch milliseconds and rebuilt as DateTime
                        // values in the device's default zone.
                        regDate = new DateTime(cursor.getLong(cursor.getColumnIndex("reg_date")));
                        updateTime = new DateTime(cursor.getLong(cursor
                                .getColumnIndex("update_time")));
                        // Width and height are read as doubles, matching the getDouble calls in
                        // the JSON parsers.
                        width = cursor.getDouble(cursor.getColumnIndex("width"));
                        height = cursor.getDouble(cursor.getColumnIndex("height"));
                        color1 = cursor.getString(cursor.getColumnIndex("color1"));
                        galleryId = cursor.getLong(cursor.getColumnIndex("gallery_id"));
                        mediaDir = cursor.getString(cursor.getColumnIndex("media_dir"));
                    }
                });
            } while (cursor.moveToNext());
        }
        cursor.close();
        dc.close();
    }

    /**
     * On a match, copies all nine fields from the row returned by
     * DatabaseControl.templateItemByField and returns true; otherwise this object keeps its values
     * and false is returned.
     */
    public boolean localItemByField(Context context, String field, String value) {
        Boolean flag = false;
        DatabaseControl dc = new DatabaseControl(context);
        dc.open();
        TemplateItem loadedItem = dc.templateItemByField(field, value);
        if (loadedItem != null) {
            flag = true;
            this.id = loadedItem.getId();
            this.name = loadedItem.getName();
            this.regDate = loadedItem.getReg_date();
            this.updateTime = loadedItem.getUpdate_time();
            this.width = loadedItem.getWidth();
            this.height = loadedItem.getHeight();
            this.color1 = loadedItem.getColor1();
            this.galleryId = loadedItem.getGallery_id();
            this.mediaDir = loadedItem.getMediaDir();
        }
        dc.close();
        return flag;
    }

    /**
     * Same copy-on-match contract, keyed on id. parseJSONArray calls it on itself, so each found
     * row also overwrites the receiver's fields.
     */
    public boolean localItemById(Context context, long id) {
        Boolean flag = false;
        DatabaseControl dc = new DatabaseControl(context);
        dc.open();
        TemplateItem loadedItem = dc.templateItemById(id);
        if (loadedItem != null) {
            flag = true;
            this.id = loadedItem.getId();
            this.name = loadedItem.getName();
            this.regDate = loadedItem.getReg_date();
            this.updateTime = loadedItem.getUpdate_time();
            this.width = loadedItem.getWidth();
            this.height = loadedItem.getHeight();
            this.color1 = loadedItem.getColor1();
            this.galleryId = loadedItem.getGallery_id();
            this.mediaDir = loadedItem.getMediaDir();
        }
        dc.close();
        return flag;
    }

    /**
     * Expects the record nested under template and media_dir beside it in the outer object, as in
     * {"template":{...},"media_dir":"..."}. Only JSONException is caught, so a missing outer
     * media_dir leaves every other field already set, and a bad date throws
     * IllegalArgumentException to the caller.
     */
    public void parseJSON(String jsonItem, Context context) {
        // Date strings are read as UTC wall-clock times, not in the device zone.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC);
        try {
            JSONObject jsonItemContainer = new JSONObject(jsonItem);
            JSONObject jsonObject = jsonItemContainer.getJSONObject("template");
            this.id = jsonObject.getLong("id");
            this.name = jsonObject.getString("name");
            this.regDate = formatter.parseDateTime(jsonObject.getString("reg_date"));
            this.updateTime = formatter.parseDateTime(jsonObject.getString("update_time"));
            this.width = jsonObject.getDouble("width");
            this.height = jsonObject.getDouble("height");
            this.color1 = jsonObject.getString("color1");
            // isNull is true both for an absent key and for an explicit JSON null, so either gives
            // 0; any other value must be numeric or getLong throws.
            if (!jsonObject.isNull("gallery_id")) {
                this.galleryId = jsonObject.getLong("gallery_id");
            } else {
                this.galleryId = 0;
            }
            // media_dir comes from the outer container, not from the template object.
            this.mediaDir = jsonItemContainer.getString("media_dir");
        } catch (JSONException e) {
            Utils.writeToLog(context, this.getClass().getName(), e.toString());
        }
    }

    public void parseJSONArray(final String json, final Context context) {
        final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC);
        try {
            // The outer object must hold the array under template; otherwise nothing is stored and
            // the error is logged.
            JSONArray jsonArray = new JSONObject(json).getJSONArray("template");
            for(int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jsonObject;
                try {
                    jsonObject = jsonArray.getJSONObject(i);
                    // The initializer reads the final local jsonObject, which is assigned just
                    // before the anonymous subclass is built.
                    TemplateItem templateItem = new TemplateItem() {

                         {
                            id = jsonObject.getLong("id");
                            name = jsonObject.getString("name");
                            regDate = formatter.parseDateTime(jsonObject.getString("reg_date"));
                            updateTime = formatter.parseDateTime(jsonObject.getString("update_time"));
                            width = jsonObject.getDouble("width");
                            height = jsonObject.getDouble("height");
                            color1 = jsonObject.getString("color1");
                            // A JSON null gallery_id is stored as 0, as in parseJSON.
                            galleryId = jsonObject.isNull("gallery_id") ? 0 : jsonObject.getLong("gallery_id");
                            // Here media_dir is read from each element itself, not from an outer
                            // object as in parseJSON.
                            mediaDir = jsonObject.getString("media_dir");
                        }
                    };
                    // Upsert by id: an absent row is inserted, a present one updated, each with
                    // its own connection and broadcast.
                    if (!localItemById(context, templateItem.getId())) {
                        templateItem.addItem(context);
                    } else {
                        templateItem.updateItem(context);
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    Utils.writeToLog(context, this.getClass().getName(), e.toString());
                }
            }
        } catch (JSONException e) {
            Utils.writeToLog(context, this.getClass().getName(), e.toString());
        }
    }

    public void setColor1(String color1) {
        this.color1 = color1;
    }

    public void setGallery_id(long galleryId) {
        this.galleryId = galleryId;
    }

    public void setHeight(double height) {
        this.height = height;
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

    public void setReg_date(DateTime regDate) {
        this.regDate = regDate;
    }

    public void setUpdate_time(DateTime updateTime) {
        this.updateTime = updateTime;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    /**
     * A galleryId of 0 is written as the number 0, not as JSON null. The object exists before any
     * put, so a failing put returns a partial object rather than null.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("id", this.id);
            jsonObject.put("name", this.name);
            jsonObject.put("reg_date", this.regDate);
            jsonObject.put("update_time", this.updateTime);
            jsonObject.put("width", this.width);
            jsonObject.put("height", this.height);
            jsonObject.put("color1", this.color1);
            jsonObject.put("gallery_id", this.galleryId);
            jsonObject.put("media_dir", this.mediaDir);
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    /**
     * Writes this object's fields through DatabaseControl.updateTemplate, which picks the row,
     * then broadcasts like addItem.
     */
    public void updateItem(Context context) {
        DatabaseControl dc = new DatabaseControl(context);
        dc.open();
        dc.updateTemplate(this);
        dc.close();
        broadcastDBChanged(context);
    }
}
