/*
 * Holds one media entry of a playlist: its file, its timing, its date and recurrence schedule and
 * its trigger settings, and moves it between server JSON, the local database reached through
 * DatabaseControl, and listeners in the app. parseJSONArray reads a "media" array and builds one
 * MediaItem per entry. For each entry it calls localItemById to see whether the id is already
 * stored, then calls addItem or updateItem. Every write opens and closes its own DatabaseControl
 * and then sends the BROADCAST_MEDIA_ITEM_CHANGED intent. loadAllLocalitems fills the shared list
 * all from a cursor, while localItemByField and localItemById copy one stored row into the calling
 * instance. parseJSONStatic and toJSONObject convert a single item from and to JSON.
 */
package esrg.digitalsignage.standbyplayer.bean;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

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

public class MediaItem {


    /**
     * Intent action sent after every add, update or delete below. It is also used as the log tag
     * when sending the broadcast fails.
     */
    public static final String BROADCAST_MEDIA_ITEM_CHANGED = "media_db_changed";
    /**
     * Read from the "dsatrigger" column or JSON key. Both JSON parsers default it to 0 when the
     * key is absent.
     */
    protected int dsatrigger;

    public int getdsatrigger() {
        return dsatrigger;
    }

    public void setdsatrigger(int Dsatrigger) {
        this.dsatrigger = Dsatrigger;
    }

    /**
     * Each field below is filled from a column or JSON key of matching snake_case name. The
     * exceptions are triggerType and triggerBehaviour, which come from "trigger_type_id" and
     * "trigger_behaviour_id", and playtimeInMs, which comes from "playtimeMS".
     */
    protected int triggerSmdtGpio;
    protected int triggerType;
    protected int triggerBehaviour;
    protected String triggerProperty;
    protected int triggerPriority;
    protected int triggerBlackout;
    protected int weekRecurrence;
    protected long id;
    protected long playlistId;
    protected long galleryId;
    protected long templateId;
    protected DateTime createTime;
    protected DateTime updateTime;
    protected int transition;
    /**
     * In parseJSONArray this is a time of day stored as an instant on 1970-01-01 UTC. playtimeInMs
     * holds the same duration in milliseconds.
     */
    protected DateTime playtime;
    protected long playtimeInMs;
    protected int item;
    public String fileName;
    protected int type;
    /**
     * parseJSONArray sets these to the DateTime of Long.MAX_VALUE milliseconds when the server
     * sends the all-zero date text.
     */
    protected DateTime startDateTime;
    protected DateTime endDateTime;
    protected int startDateTimeEnabled;
    protected int endDateTimeEnabled;
    protected String shortcutUrl;
    /**
     * Separate from playtimeInMs. None of the loaders or parsers here sets it, and toJSONObject
     * does not write it.
     */
    public long playTimeInMilliSeconds;
    protected int playAtTimeWindow;
    protected DateTime playAtStart;
    protected DateTime playAtEnd;
    protected int days;
    protected int weekDays;
    protected int monthWeeks;
    protected int yearMonths;
    protected int runOnce;
    protected DateTime runOnceDatetime;
    protected String url;
    /**
     * Not filled by the database lookups or the parsers, and not written by toJSONObject. Only
     * setLastUrl changes it.
     */
    public String lastUrl;

    /**
     * Queries the rows matching pWhere through DatabaseControl.fetchAllMediaItems and puts one new
     * MediaItem per row into this instance's all list. The fields of this instance itself are left
     * untouched.
     */
    public void loadAllLocalitems(Context pContext, String pWhere) {


        DatabaseControl db = new DatabaseControl(pContext);
        db.open();
        Cursor c = db.fetchAllMediaItems(pWhere);

        // moveToFirst followed by the do-while would read a row even when there is none, so the
        // loop runs only for a non-empty cursor. An empty result leaves all empty.
        all.clear();
        if (c.getCount() != 0) {

            c.moveToFirst();
            do {
                // The anonymous subclass's initializer block runs during construction, while the
                // cursor is still on the current row. The fields must therefore be read before
                // moveToNext advances it. Each new element has its own, empty all list.
                all.add(new MediaItem() {{
                    id = c.getLong(c.getColumnIndex("id"));
                    playlistId = c.getLong(c.getColumnIndex("playlist_id"));
                    galleryId = c.getLong(c.getColumnIndex("gallery_id"));
                    templateId = c.getLong(c.getColumnIndex("template_id"));
                    // Time columns hold epoch milliseconds as longs, which are wrapped back into
                    // DateTime values in the default time zone.
                    createTime = new DateTime(c.getLong(c.getColumnIndex("create_time")));
                    updateTime = new DateTime(c.getLong(c.getColumnIndex("update_time")));
                    transition = c.getInt(c.getColumnIndex("transition"));
                    playtime = new DateTime(c.getLong(c.getColumnIndex("playtime")));
                    playtimeInMs = c.getLong(c.getColumnIndex("playtimeMS"));
                    item = c.getInt(c.getColumnIndex("item"));
                    fileName = c.getString(c.getColumnIndex("file_name"));
                    type = c.getInt(c.getColumnIndex("type"));
                    startDateTime = new DateTime(c.getLong(c.getColumnIndex("start_date_time")));
                    endDateTime = new DateTime(c.getLong(c.getColumnIndex("end_date_time")));
                    startDateTimeEnabled = c.getInt(c.getColumnIndex("start_date_time_enabled"));
                    endDateTimeEnabled = c.getInt(c.getColumnIndex("end_date_time_enabled"));
                    shortcutUrl = c.getString(c.getColumnIndex("shortcut_url"));
                    url = c.getString(c.getColumnIndex("url"));
                    playAtTimeWindow = c.getInt(c.getColumnIndex("play_at_time_window"));
                    playAtStart = new DateTime(c.getLong(c.getColumnIndex("play_at_start")));
                    playAtEnd = new DateTime(c.getLong(c.getColumnIndex("play_at_end")));
                    days = c.getInt(c.getColumnIndex("days"));
                    weekDays = c.getInt(c.getColumnIndex("week_days"));
                    monthWeeks = c.getInt(c.getColumnIndex("month_weeks"));
                    yearMonths = c.getInt(c.getColumnIndex("year_months"));
                    runOnce = c.getInt(c.getColumnIndex("run_once"));
                    runOnceDatetime = new DateTime(c.getLong(c.getColumnIndex("run_once_datetime")));
                    dsatrigger = c.getInt(c.getColumnIndex("dsatrigger"));
                    triggerSmdtGpio = c.getInt(c.getColumnIndex("trigger_smdt_gpio"));
                    triggerType = c.getInt(c.getColumnIndex("trigger_type_id"));
                    triggerBehaviour = c.getInt(c.getColumnIndex("trigger_behaviour_id"));
                    triggerProperty = c.getString(c.getColumnIndex("trigger_property"));
                    triggerPriority = c.getInt(c.getColumnIndex("trigger_priority"));
                    triggerBlackout = c.getInt(c.getColumnIndex("trigger_blackout"));
                    weekRecurrence = c.getInt(c.getColumnIndex("week_recurrence"));
                }
                });
            }
            while (c.moveToNext());


        }
        // The cursor is closed before the database that produced it.
        c.close();
        db.close();

    }


    /**
     * Writes every persisted field of this object through DatabaseControl.updateMedia. The change
     * broadcast is sent only after the write returns and the database is closed.
     */
    public void updateItem(Context pContext) {
        DatabaseControl db = new DatabaseControl(pContext);
        db.open();
        db.updateMedia(this);
        db.close();

        broadcastDBChanged(pContext);
    }

    /**
     * Inserts this object through DatabaseControl.addMedia, then closes the database and
     * broadcasts the change, in the same order as updateItem.
     */
    public void addItem(Context pContext) {
        DatabaseControl db = new DatabaseControl(pContext);
        db.open();
        db.addMedia(this);
        db.close();

        broadcastDBChanged(pContext);
    }

    /**
     * Deletes the row with the given mediaid, not this object's id, then broadcasts the change.
     */
    public void deleteItem(Context pContext, long mediaid) {
        DatabaseControl db = new DatabaseControl(pContext);
        db.open();
        db.deleteMedia(mediaid);
        db.close();

        broadcastDBChanged(pContext);
    }

    /**
     * Sends an intent whose only content is the action string. Any exception from sendBroadcast is
     * logged and not rethrown, so the database write already done by the caller stands.
     */
    private void broadcastDBChanged(Context pContext) {
        Intent intent = new Intent(BROADCAST_MEDIA_ITEM_CHANGED);
        try {
            pContext.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(BROADCAST_MEDIA_ITEM_CHANGED, e.getMessage());
        }
    }


    /**
     * Looks up one stored item by a column name and value through
     * DatabaseControl.mediaItemByField. On a hit, every persisted field is copied into this
     * instance and the method returns true. On a miss, the instance is unchanged and the method
     * returns false. lastUrl, playTimeInMilliSeconds and all are never copied.
     */
    public boolean localItemByField(Context pContext, String pField, String pValue) {
        Boolean vret = false;

        DatabaseControl db = new DatabaseControl(pContext);
        db.open();
        MediaItem li = db.mediaItemByField(pField, pValue);
        if (li != null) {
            id = li.getId();
            playlistId = li.getPlaylistId();
            galleryId = li.getGalleryId();
            templateId = li.getTemplateId();
            createTime = li.getCreateTime();
            updateTime = li.getUpdateTime();
            transition = li.getTransition();
            playtime = li.getPlaytime();
            playtimeInMs = li.getPlaytimeinMS();
            item = li.getItem();
            fileName = li.getFileName();
            type = li.getType();
            startDateTime = li.getStartDateTime();
            endDateTime = li.getEndDateTime();
            startDateTimeEnabled = li.getStartDateTimeEnabled();
            endDateTimeEnabled = li.getEndDateTimeEnabled();
            shortcutUrl = li.getShortcutUrl();
            url = li.getUrl();
            playAtTimeWindow = li.getPlayAtTimeWindow();
            playAtStart = li.getPlayAtStart();
            playAtEnd = li.getPlayAtEnd();
            days = li.getDays();
            weekDays = li.getWeekDays();
            monthWeeks = li.getMonthWeeks();
            yearMonths = li.getYearMonths();
            runOnce = li.getRunOnce();
            runOnceDatetime = li.getRunOnceDatetime();
            dsatrigger = li.getdsatrigger();
            triggerSmdtGpio = li.getTrigger_smdt_gpio();
            triggerType= li.getTrigger_type();
            triggerBehaviour = li.getTrigger_behaviour();
            triggerProperty= li.getTrigger_property();
            triggerPriority = li.getTrigger_priority();
            triggerBlackout = li.getTrigger_blackout();
            weekRecurrence = li.getWeekRecurrence();

            vret = true;
        }

        db.close();
        return vret;

    }

    /**
     * Same copy-on-hit behaviour as localItemByField, but keyed by id. parseJSONArray uses it as
     * the existence check that chooses between insert and update.
     */
    public boolean localItemById(Context pContext, long pId) {
        Boolean vret = false;

        DatabaseControl db = new DatabaseControl(pContext);
        db.open();

        MediaItem li = db.mediaItemById(pId);
        if (li != null) {
            id = li.getId();
            playlistId = li.getPlaylistId();
            galleryId = li.getGalleryId();
            templateId = li.getTemplateId();
            createTime = li.getCreateTime();
            updateTime = li.getUpdateTime();
            transition = li.getTransition();
            playtime = li.getPlaytime();
            playtimeInMs = li.getPlaytimeinMS();
            item = li.getItem();
            fileName = li.getFileName();
            type = li.getType();
            startDateTime = li.getStartDateTime();
            endDateTime = li.getEndDateTime();
            startDateTimeEnabled = li.getStartDateTimeEnabled();
            endDateTimeEnabled = li.getEndDateTimeEnabled();
            shortcutUrl = li.getShortcutUrl();
            url = li.getUrl();
            playAtTimeWindow = li.getPlayAtTimeWindow();
            playAtStart = li.getPlayAtStart();
            playAtEnd = li.getPlayAtEnd();
            days = li.getDays();
            weekDays = li.getWeekDays();
            monthWeeks = li.getMonthWeeks();
            yearMonths = li.getYearMonths();
            runOnce = li.getRunOnce();
            runOnceDatetime = li.getRunOnceDatetime();
            dsatrigger = li.getdsatrigger();
            triggerSmdtGpio = li.getTrigger_smdt_gpio();
            triggerType= li.getTrigger_type();
            triggerBehaviour = li.getTrigger_behaviour();
            triggerProperty= li.getTrigger_property();
            triggerPriority = li.getTrigger_priority();
            triggerBlackout = li.getTrigger_blackout();
            weekRecurrence = li.getWeekRecurrence();
            vret = true;
        }

        db.close();
        return vret;

    }

    /**
     * Parses a JSON object whose "media" array holds server entries, builds a MediaItem for each,
     * and stores it with addItem or updateItem. Each stored entry sends its own change broadcast.
     */
    public void parseJSONArray(String pJSON, Context pContext) {
        try {
            // Neither formatter has a zone set, so both parse in the default time zone. fmt2 gives
            // a time of day on 1970-01-01.
            final DateTimeFormatter fmt1 = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            final DateTimeFormatter fmt2 = DateTimeFormat.forPattern("HH:mm:ss");
            // If the root text is not a JSON object or has no "media" array, the outer catch logs
            // the error and nothing is stored.
            JSONArray jArray = new JSONObject(pJSON).getJSONArray("media");

            for (int i = 0; i < jArray.length(); i++) {
                // a faulty entry is logged and skipped, the rest are still stored
                try {

                    final JSONObject jsonItem = jArray.getJSONObject(i);

                    MediaItem li = new MediaItem() {
                        {
                            id = jsonItem.getLong("id");
                            playlistId = jsonItem.getLong("playlist_id");
                            galleryId = jsonItem.getLong("gallery_id");
                            if(jsonItem.has("template_id")){
                                templateId = jsonItem.getLong("template_id");
                            } else {
                                templateId = 0;
                            }

                            createTime = fmt1.parseDateTime(jsonItem.getString("create_time"));
                            updateTime = fmt1.parseDateTime(jsonItem.getString("update_time"));
                            transition = jsonItem.getInt("transition");

                            String time = jsonItem.getString("playtime");

                            // The UTC zone makes the hour, minute and second read below equal the
                            // digits in the text, with no zone shift.
                            DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC);

                            playtime = fmt.parseDateTime("1970-01-01 " + time);

                            // Converts the parsed time of day to milliseconds. For example,
                            // "00:01:30" gives 0 + 1*60000 + 30*1000 = 90000. The largest hour,
                            // 23, gives 82800000, which still fits in int arithmetic.
                            long time_in_ms = playtime.getHourOfDay()*1000*60*60;
                            time_in_ms += playtime.getMinuteOfHour()*1000*60;
                            time_in_ms += playtime.getSecondOfMinute()*1000;
                            playtimeInMs = time_in_ms;
                            Log.e("playTime","in ms "+playtimeInMs);

                            item = jsonItem.getInt("item");

                            String startDateTimeStr = jsonItem.getString("start_date_time");

                            // The all-zero date has no valid month or day, so the formatter would
                            // reject it. It is replaced by the latest representable instant
                            // instead of being parsed.
                            if(startDateTimeStr.contains("0000-00-00 00:00:00")){
                                startDateTime  = new DateTime(Long.MAX_VALUE);
                            }else{
                                startDateTime = fmt1.parseDateTime(jsonItem.getString("start_date_time"));
                            }

                            String endDateTimeStr = jsonItem.getString("end_date_time");
                            if(endDateTimeStr.contains("0000-00-00 00:00:00")){
                                endDateTime = new DateTime(Long.MAX_VALUE);
                            }else{
                                endDateTime = fmt1.parseDateTime(jsonItem.getString("end_date_time"));
                            }



                            startDateTimeEnabled = jsonItem.getInt("start_date_time_enabled");
                            endDateTimeEnabled = jsonItem.getInt("end_date_time_enabled");

                            // Optional text keys become empty strings when absent, so the stored
                            // values are never null on this path.
                            shortcutUrl = (!jsonItem.has("shortcut_url")) ? "" : jsonItem.getString("shortcut_url");
                            url = (!jsonItem.has("url")) ? "" : jsonItem.getString("url");

                            playAtTimeWindow = (!jsonItem.has("play_at_time_window")) ? 0 : jsonItem.getInt("play_at_time_window");
                            // A missing play window boundary becomes midnight on 1970-01-01 in the
                            // default zone, as parsed by fmt2.
                            playAtStart = (!jsonItem.has("play_at_start")) ? fmt2.parseDateTime("00:00:00") : fmt2.parseDateTime(jsonItem.getString("play_at_start"));

                            playAtEnd = (!jsonItem.has("play_at_end")) ? fmt2.parseDateTime("00:00:00") : fmt2.parseDateTime(jsonItem.getString("play_at_end"));

                            // Missing schedule keys fall back to fixed defaults. parseJSONStatic
                            // uses the same defaults.
                            days = (!jsonItem.has("days")) ? Integer.MAX_VALUE : jsonItem.getInt("days");
                            weekDays = (!jsonItem.has("week_days")) ? 0x0FF : jsonItem.getInt("week_days");
                            monthWeeks = (!jsonItem.has("month_weeks")) ? 0x07F : jsonItem.getInt("month_weeks");
                            yearMonths = (!jsonItem.has("year_months")) ? 0xFFF : jsonItem.getInt("year_months");
                            runOnce = (!jsonItem.has("run_once")) ? 0 : jsonItem.getInt("run_once");

                            // A missing run-once time becomes midnight on 1970-01-01 in the
                            // default zone, which is not necessarily epoch 0.
                            runOnceDatetime = (!jsonItem.has("run_once_datetime")) ? fmt1.parseDateTime("1970-01-01 00:00:00") : fmt1.parseDateTime(jsonItem.getString("run_once_datetime"));
                            dsatrigger = (!jsonItem.has("dsatrigger")) ? 0 : jsonItem.getInt("dsatrigger");
                            triggerSmdtGpio = (!jsonItem.has("trigger_smdt_gpio")) ? 0 : jsonItem.getInt("trigger_smdt_gpio");
                            triggerType = (!jsonItem.has("trigger_type_id")) ? 0 : jsonItem.getInt("trigger_type_id");
                            triggerBehaviour = (!jsonItem.has("trigger_behaviour_id")) ? 0 : jsonItem.getInt("trigger_behaviour_id");
                            triggerProperty = (!jsonItem.has("trigger_property")) ? "" : jsonItem.getString("trigger_property");
                            // Unlike the other trigger fields, a missing priority defaults to 5
                            // and a missing week recurrence defaults to 1.
                            triggerPriority = (!jsonItem.has("trigger_priority")) ? 5 : jsonItem.getInt("trigger_priority");
                            triggerBlackout = (!jsonItem.has("trigger_blackout")) ? 0 : jsonItem.getInt("trigger_blackout");
                            weekRecurrence = (!jsonItem.has("week_recurrence")) ? 1 : jsonItem.getInt("week_recurrence");
                        }
                    };

                    // localItemById also copies the stored row into this parser instance. After
                    // the loop, this object holds the old stored values of the last entry that
                    // already existed. For example, with new id 5 followed by existing id 7, item
                    // 5 is added, item 7 is updated, and this object holds row 7's previous
                    // fields.
                    if (!localItemById(pContext, li.getId())) {
                        li.addItem(pContext);
                    } else {
                        li.updateItem(pContext);
                    }

                } catch (JSONException | IllegalArgumentException je) {
                    // A missing key or a date string the formatters reject is logged with this
                    // class name. The loop then continues with the next entry.
                    Utils.writeToLog(pContext, this.getClass().getName(), je.toString());
                }
            }

        } catch (JSONException je) {
            // Reached only when the root object or its "media" array cannot be read.
            Utils.writeToLog(pContext, this.getClass().getName(), je.toString());
        }
    }


    /**
     * Builds a single MediaItem from one JSON object. Every date field uses an ISO-like pattern
     * with a 'T' separator, milliseconds and a numeric offset, unlike the space-separated patterns
     * in parseJSONArray.
     */
    public static MediaItem parseJSONStatic(String pJSON, Context pContext) {
        final DateTimeFormatter fmt1 = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        fmt1.withZone(DateTimeZone.UTC);
        MediaItem vRef = new MediaItem();

        try {

            JSONObject item = new JSONObject(pJSON);
            // The keys from id through play_at_end are required, and a missing one throws
            // JSONException.
            vRef.id = item.getLong("id");
            vRef.playlistId = item.getLong("playlist_id");
            vRef.galleryId = item.getLong("gallery_id");
            vRef.templateId = item.getLong("template_id");
            vRef.createTime = fmt1.parseDateTime(item.getString("create_time"));
            vRef.updateTime = fmt1.parseDateTime(item.getString("update_time"));
            vRef.transition = item.getInt("transition");
            vRef.playtime = fmt1.parseDateTime(item.getString("playtime"));
            vRef.playtimeInMs = item.getLong("playtimeMS");
            vRef.item = item.getInt("item");
            vRef.fileName = item.getString("file_name");
            vRef.type = item.getInt("type");
            vRef.startDateTime = fmt1.parseDateTime(item.getString("start_date_time"));
            vRef.endDateTime = fmt1.parseDateTime(item.getString("end_date_time"));
            vRef.startDateTimeEnabled = item.getInt("start_date_time_enabled");
            vRef.endDateTimeEnabled = item.getInt("end_date_time_enabled");
            vRef.shortcutUrl = item.getString("shortcut_url");
            vRef.url = item.getString("url");
            vRef.playAtTimeWindow = item.getInt("play_at_time_window");
            vRef.playAtStart = fmt1.parseDateTime(item.getString("play_at_start"));
            vRef.playAtEnd = fmt1.parseDateTime(item.getString("play_at_end"));
            // Optional keys take the same defaults as in parseJSONArray.
            vRef.days = (!item.has("days")) ? Integer.MAX_VALUE : item.getInt("days");
            vRef.weekDays = (!item.has("week_days")) ? 0x0FF : item.getInt("week_days");
            vRef.monthWeeks = (!item.has("month_weeks")) ? 0x07F : item.getInt("month_weeks");
            vRef.yearMonths = (!item.has("year_months")) ? 0xFFF : item.getInt("year_months");
            vRef.runOnce = (!item.has("run_once")) ? 0 : item.getInt("run_once");

            // The default text carries an explicit Z offset, so it always parses to the epoch
            // instant, whatever the default zone.
            vRef.runOnceDatetime = (!item.has("run_once_datetime")) ? fmt1.parseDateTime("1970-01-01T00:00:00.000Z") : fmt1.parseDateTime(item.getString("run_once_datetime"));
            vRef.dsatrigger = (!item.has("dsatrigger")) ? 0 : item.getInt("dsatrigger");
            vRef.triggerSmdtGpio = (!item.has("trigger_smdt_gpio")) ? 0 : item.getInt("trigger_smdt_gpio");

            vRef.triggerType = (!item.has("trigger_type_id")) ? 0 : item.getInt("trigger_type_id");
            vRef.triggerBehaviour = (!item.has("trigger_behaviour_id")) ? 0 : item.getInt("trigger_behaviour_id");
            vRef.triggerProperty = (!item.has("trigger_property")) ? "" : item.getString("trigger_property");
            vRef.triggerPriority = (!item.has("trigger_priority")) ? 5 : item.getInt("trigger_priority");
            vRef.triggerBlackout = (!item.has("trigger_blackout")) ? 0 : item.getInt("trigger_blackout");
            vRef.weekRecurrence = (!item.has("week_recurrence")) ? 1 : item.getInt("week_recurrence");

        } catch (JSONException je) {
            // After a JSONException, the fields set before the failing key keep their values and
            // the partly filled object is still returned. An IllegalArgumentException from
            // parseDateTime is not caught here and reaches the caller.
            je.printStackTrace();

        }

        return vRef;

    }

    /**
     * Writes the persisted fields under the same keys parseJSONStatic reads. DateTime values are
     * put as objects rather than preformatted strings. lastUrl, playTimeInMilliSeconds and all are
     * not written.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("id", this.id);
            obj.put("playlist_id", this.playlistId);
            obj.put("gallery_id", this.galleryId);
            obj.put("template_id", this.templateId);
            obj.put("create_time", this.createTime);
            obj.put("update_time", this.updateTime);
            obj.put("transition", this.transition);
            obj.put("playtime", this.playtime);
            obj.put("playtimeMS", this.playtimeInMs);
            obj.put("item", this.item);
            obj.put("file_name", this.fileName);
            obj.put("type", this.type);
            obj.put("start_date_time", this.startDateTime);
            obj.put("end_date_time", this.endDateTime);
            obj.put("start_date_time_enabled", this.startDateTimeEnabled);
            obj.put("end_date_time_enabled", this.endDateTimeEnabled);
            obj.put("shortcut_url", this.shortcutUrl);
            obj.put("url", this.url);
            obj.put("play_at_time_window", this.playAtTimeWindow);
            obj.put("play_at_start", this.playAtStart);
            obj.put("play_at_end", this.playAtEnd);
            obj.put("days", this.days);
            obj.put("week_days", this.weekDays);
            obj.put("month_weeks", this.monthWeeks);
            obj.put("year_months", this.yearMonths);
            obj.put("run_once", this.runOnce);
            obj.put("run_once_datetime", this.runOnceDatetime);
            obj.put("dsatrigger", this.dsatrigger);
            obj.put("trigger_smdt_gpio", this.triggerSmdtGpio);
            obj.put("trigger_type_id", this.triggerType);
            obj.put("trigger_behaviour_id", this.triggerBehaviour);
            obj.put("trigger_property", this.triggerProperty);
            obj.put("trigger_priority", this.triggerPriority);
            obj.put("trigger_blackout", this.triggerBlackout);
            obj.put("week_recurrence", this.weekRecurrence);

        } catch (JSONException je) {
            je.printStackTrace();
        }

        // obj is created before any put, so after a JSONException the returned object is partly
        // filled rather than null.
        return obj;
    }


    public long getId() {
        return id;
    }

    public void setId(long pId) {
        id = pId;
    }


    public long getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(long pPlaylistId) {
        playlistId = pPlaylistId;
    }

    public long getGalleryId() {
        return galleryId;
    }

    public void setGalleryId(long pGalleryId) {
        galleryId = pGalleryId;

    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long pTemplateId) {
        templateId = pTemplateId;
    }


    public DateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(DateTime pCreateTime) {
        createTime = pCreateTime;
    }


    public DateTime getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(DateTime pUpdateTime) {
        updateTime = pUpdateTime;
    }

    public int getTransition() {
        return transition;
    }

    public void setTransition(int pTransition) {
        transition = pTransition;
    }

    public DateTime getPlaytime() {
        return playtime;
    }

    public void setPlaytime(DateTime pPlaytime) {
        playtime = pPlaytime;
    }

    /**
     * Accessors for playtimeInMs, the value read from "playtimeMS" or computed in parseJSONArray.
     * They are distinct from the PlayTimeInMilliSeconds accessors further down.
     */
    public void setPlaytimeinMS(long pPlaytimeinMS) {
        playtimeInMs = pPlaytimeinMS;

    }

    public long getPlaytimeinMS() {
        return playtimeInMs;
    }

    public int getItem() {
        return item;
    }

    public void setItem(int pItem) {
        item = pItem;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String pFileName) {
        fileName = pFileName;
    }

    public int getType() {
        return type;
    }

    public void setType(int pType) {
        type = pType;
    }

    public DateTime getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(DateTime pStartDateTime) {
        startDateTime = pStartDateTime;
    }

    public DateTime getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(DateTime pEndDateTime) {
        endDateTime = pEndDateTime;
    }

    public int getStartDateTimeEnabled() {
        return startDateTimeEnabled;
    }

    public void setStartDateTimeEnabled(int pStartDateTimeEnabled) {
        startDateTimeEnabled = pStartDateTimeEnabled;
    }

    public int getEndDateTimeEnabled() {
        return endDateTimeEnabled;
    }

    public void setEndDateTimeEnabled(int pEndDateTimeEnabled) {
        endDateTimeEnabled = pEndDateTimeEnabled;
    }


    /**
     * Result holder for loadAllLocalitems. The reference is final, and its contents are cleared
     * and refilled on each load.
     */
    public final List<MediaItem> all = new ArrayList<MediaItem>();

    public int getTrigger_smdt_gpio() {
        return triggerSmdtGpio;
    }

    public void setTrigger_smdt_gpio(int pTriggerSmdtGpio) {
        this.triggerSmdtGpio = pTriggerSmdtGpio;
    }

    public int getTrigger_type() {
        return triggerType;
    }

    public void setTrigger_type(int pTriggerType) {
        this.triggerType = pTriggerType;
    }

    public int getTrigger_behaviour() {
        return triggerBehaviour;
    }

    public void setTrigger_behaviour(int pTriggerBehaviour) {
        this.triggerBehaviour = pTriggerBehaviour;
    }

    public String getTrigger_property() {
        return triggerProperty;
    }

    public void setTrigger_property(String pTriggerProperty) {
        this.triggerProperty = pTriggerProperty;
    }

    public int getTrigger_priority() {
        return triggerPriority;
    }

    public void setTrigger_priority(int pTriggerPriority) {
        this.triggerPriority = pTriggerPriority;
    }

    public int getTrigger_blackout() {
        return triggerBlackout;
    }

    public void setTrigger_blackout(int pTriggerBlackout) {
        this.triggerBlackout = pTriggerBlackout;
    }

    public int getWeekRecurrence() {
        return weekRecurrence;
    }

    public void setWeekRecurrence(int pWeekRecurrence) {
        this.weekRecurrence = pWeekRecurrence;
    }

    /**
     * Only setLastUrl assigns lastUrl. No database or JSON method in this class reads or writes
     * it.
     */
    public String getLastUrl() {
        return lastUrl;
    }

    public void setLastUrl(String mediaLastUrl) {
        this.lastUrl = mediaLastUrl;
    }

    public String getShortcutUrl() {
        return shortcutUrl;
    }

    public void setShortcutUrl(String pShortcutUrl) {
        shortcutUrl = pShortcutUrl;
    }

    /**
     * Stores playTimeInMilliSeconds only. It does not change playtimeInMs or playtime.
     */
    public void setPlayTimeInMilliSeconds(long playTimeInLong) {
        playTimeInMilliSeconds = playTimeInLong;
    }

    public long getPlayTimeInMilliSeconds() {
        return playTimeInMilliSeconds;
    }

    public int getPlayAtTimeWindow() {
        return playAtTimeWindow;
    }

    public void setPlayAtTimeWindow(int playAtTimeWindow) {
        this.playAtTimeWindow = playAtTimeWindow;
    }

    /**
     * After parseJSONArray this is a time of day on 1970-01-01, which is midnight when the key was
     * absent.
     */
    public DateTime getPlayAtStart() {
        return playAtStart;
    }

    public void setPlayAtStart(DateTime playAtStart) {
        this.playAtStart = playAtStart;
    }

    public DateTime getPlayAtEnd() {
        return playAtEnd;
    }

    public void setPlayAtEnd(DateTime playAtEnd) {
        this.playAtEnd = playAtEnd;
    }

    /**
     * Integer.MAX_VALUE when the JSON had no "days" key.
     */
    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getWeekDays() {
        return weekDays;
    }

    public void setWeekDays(int weekDays) {
        this.weekDays = weekDays;
    }

    public int getMonthWeeks() {
        return monthWeeks;
    }

    public void setMonthWeeks(int monthWeeks) {
        this.monthWeeks = monthWeeks;
    }

    public int getYearMonths() {
        return yearMonths;
    }

    public void setYearMonths(int yearMonths) {
        this.yearMonths = yearMonths;
    }

    public int getRunOnce() {
        return runOnce;
    }

    public void setRunOnce(int runOnce) {
        this.runOnce = runOnce;
    }

    /**
     * Defaults to midnight on 1970-01-01 when the JSON had no "run_once_datetime" key. That
     * midnight is in the default zone for parseJSONArray and is the epoch instant for
     * parseJSONStatic.
     */
    public DateTime getRunOnceDatetime() {
        return runOnceDatetime;
    }

    public void setRunOnceDatetime(DateTime runOnceDatetime) {
        this.runOnceDatetime = runOnceDatetime;
    }

    /**
     * parseJSONArray stores an empty string here when "url" is absent, while parseJSONStatic
     * requires the key.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


}
