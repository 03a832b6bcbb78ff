/*
 * Stores and reads the digital signage data in six SQLite tables: gallery, media, playlist,
 * proof_of_play, template and zones. open() must be called before any data method, because it
 * creates the DatabaseHelper and the writable database that every insert, query, update and delete
 * uses; close() releases that database through the helper. Each add and update method turns a bean
 * into a column map through its private create...ContentValues helper and passes it to insert or
 * update. The fetchAll methods hand raw cursors back to the caller. The ByField and ById lookups
 * map the first matching row into a new bean and return null instead of throwing. Times are stored
 * as epoch milliseconds taken from Joda DateTime and turned back into DateTime with new
 * DateTime(long).
 */
package esrg.digitalsignage.standbyplayer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.bean.GalleryItem;
import esrg.digitalsignage.standbyplayer.bean.MediaItem;
import esrg.digitalsignage.standbyplayer.bean.PlaylistItem;
import esrg.digitalsignage.standbyplayer.bean.ProofOfPlayItem;
import esrg.digitalsignage.standbyplayer.bean.TemplateItem;
import esrg.digitalsignage.standbyplayer.bean.ZoneItem;
import esrg.digitalsignage.standbyplayer.util.Utils;

import org.joda.time.DateTime;

public class DatabaseControl {
	/**
	 * Handle that every insert, query, update and delete goes through. It stays null until open()
	 * assigns it, so a data method called earlier fails with a NullPointerException, and the
	 * lookups turn that into a null result.
	 */
	private SQLiteDatabase database;
	/**
	 * Owner of the open database. close() releases the database through this helper rather than
	 * through the database field.
	 */
	private DatabaseHelper dbHelper;
	/**
	 * Used in two places: building the DatabaseHelper in open(), and giving Utils.writeToLog the
	 * context it needs when a gallery, playlist or template lookup fails.
	 */
	private Context context;

	/**
	 * Only records the context. No database work happens until open() is called.
	 */
	public DatabaseControl(Context cxt) {
		this.context = cxt;
	}

	/**
	 * Turns the gallery fields into a column-name to value map that both addGallery and
	 * updateGallery use. Renaming a key here also means changing the column lists in
	 * fetchAllGalleryItems and in the three gallery lookups.
	 */
	private ContentValues createGalleryContentValues(long id, String filename,
			String real_filename, int filesize, DateTime create_time,
			DateTime update_time, long user_id, int type,
			int download_attempts, String md5, String url) {

		ContentValues galleryItem = new ContentValues();

		// An id of zero or less leaves the id key out. An insert then gets whatever the table
		// supplies for id, and an update leaves the stored id untouched. An id of 7 is written as
		// id=7.
		if (id > 0)
			galleryItem.put("id", id);

		galleryItem.put("filename", filename);
		galleryItem.put("real_filename", real_filename);
		galleryItem.put("filesize", filesize);
		// Times are stored as epoch milliseconds, so each DateTime argument must be non-null or
		// getMillis throws. The readers turn them back into DateTime with new DateTime(long).
		galleryItem.put("create_time", create_time.getMillis());
		galleryItem.put("update_time", update_time.getMillis());
		galleryItem.put("user_id", user_id);
		galleryItem.put("type", type);
		galleryItem.put("download_attempts", download_attempts);
		galleryItem.put("md5", md5);
		galleryItem.put("url", url);

		return galleryItem;
	}

	
	/**
	 * Builds the media row map for addMedia and updateMedia. Both callers pass getter results in
	 * exactly this parameter order, so adding a column means extending this signature, both calls,
	 * and the column lists in fetchAllMediaItems, mediaItemByField and mediaItemById.
	 */
	private ContentValues createMediaContentValues(long id, long playlist_id, long template_id,
			long gallery_id, DateTime create_time, 
			DateTime update_time, int transition, DateTime playtime,
			long playtimeMS, int item, String file_name, int type,
			DateTime start_date_time, DateTime end_date_time,
			int start_date_time_enabled, int end_date_time_enabled,
			String shortcut_url, String url,  
			int play_at_time_window, DateTime play_at_start, DateTime play_at_end, 
			int days, int week_days, int month_weeks, int year_months, int run_once, DateTime run_once_datetime,
			int dsa_trigger ,int trigger_smdt_gpio,int trigger_type_id, int trigger_behaviour_id,String trigger_property,
			int trigger_priority, int trigger_blackout, int week_recurrence) {

		ContentValues mediaItem = new ContentValues();
		
		// Same positive-id rule as the gallery map: an id of zero or less is left out of the row.
		if(id > 0)
			mediaItem.put("id", id);

		mediaItem.put("playlist_id", playlist_id);
		mediaItem.put("gallery_id", gallery_id);
		mediaItem.put("template_id", template_id);
		mediaItem.put("create_time", create_time.getMillis());
		mediaItem.put("update_time", update_time.getMillis());
		mediaItem.put("transition", transition);
		// playtime is stored as the epoch milliseconds of a DateTime, while playtimeMS is stored
		// exactly as passed. Nothing here keeps the two values in step with each other.
		mediaItem.put("playtime", playtime.getMillis());
		mediaItem.put("playtimeMS", playtimeMS);
		mediaItem.put("item", item);
		mediaItem.put("file_name", file_name);
		mediaItem.put("type", type);
		// The start and end times are written even when their enabled flags are 0. Every one of
		// these DateTime arguments must therefore be non-null, whatever the flags say.
		mediaItem.put("start_date_time", start_date_time.getMillis());
		mediaItem.put("end_date_time", end_date_time.getMillis());
		mediaItem.put("start_date_time_enabled", start_date_time_enabled);
		mediaItem.put("end_date_time_enabled", end_date_time_enabled);
		mediaItem.put("shortcut_url", shortcut_url);
		mediaItem.put("url", url);
		mediaItem.put("play_at_time_window", play_at_time_window);
		// play_at_start, play_at_end and run_once_datetime follow the same rule: they are always
		// converted to milliseconds, so a null for any of them throws before the map is returned.
		mediaItem.put("play_at_start", play_at_start.getMillis());
		mediaItem.put("play_at_end", play_at_end.getMillis());	
		mediaItem.put("days", days);
		mediaItem.put("week_days", week_days);
		mediaItem.put("month_weeks", month_weeks);
		mediaItem.put("year_months", year_months);
		mediaItem.put("run_once", run_once);
		mediaItem.put("run_once_datetime", run_once_datetime.getMillis());	
		// The column key is dsatrigger, with no underscore, unlike the parameter dsa_trigger. The
		// media readers below use the same unseparated key.
		mediaItem.put("dsatrigger", dsa_trigger);	
		mediaItem.put("trigger_smdt_gpio", trigger_smdt_gpio);	
		mediaItem.put("trigger_type_id", trigger_type_id);	
		mediaItem.put("trigger_behaviour_id", trigger_behaviour_id);	
		mediaItem.put("trigger_property", trigger_property);	
		mediaItem.put("trigger_priority", trigger_priority);	
		mediaItem.put("trigger_blackout", trigger_blackout);	
		mediaItem.put("week_recurrence", week_recurrence);

		return mediaItem;
	}

	/**
	 * Builds the playlist row map shared by addPlaylist and updatePlaylist. sync is stored as text
	 * exactly as given, and a null name, media_dir or sync is put as a SQL null rather than left
	 * out.
	 */
	private ContentValues createPlaylistContentValues(long id, String name,
			String media_dir, DateTime create_time, DateTime update_time,
			String sync) {

		ContentValues playlistItem = new ContentValues();

		if (id > 0)
			playlistItem.put("id", id);

		playlistItem.put("name", name);
		playlistItem.put("media_dir", media_dir);
		playlistItem.put("create_time", create_time.getMillis());
		playlistItem.put("update_time", update_time.getMillis());
		playlistItem.put("sync", sync);

		return playlistItem;
	}

	/**
	 * Builds the proof_of_play row map for addProofOfPlay and updateProofOfPlay. duration is
	 * stored as an int and reg_date as epoch milliseconds.
	 */
	private ContentValues createProofOfPlayContentValues(long id, int duration,
			long media_id, long playlist_id, long gallery_id, DateTime reg_date) {

		ContentValues proofOfPlayItem = new ContentValues();

		if (id > 0)
			proofOfPlayItem.put("id", id);

		proofOfPlayItem.put("duration", duration);
		proofOfPlayItem.put("media_id", media_id);
		proofOfPlayItem.put("playlist_id", playlist_id);
		proofOfPlayItem.put("gallery_id", gallery_id);
		proofOfPlayItem.put("reg_date", reg_date.getMillis());
		proofOfPlayItem.put("gallery_id", gallery_id);

		return proofOfPlayItem;
	}

	/**
	 * Builds the template row map. width and height go in as doubles, so fractional sizes are
	 * kept, and both template lookups read them back with getDouble.
	 */
	private ContentValues createTemplateContentValues(long id, String name,
			DateTime reg_date, DateTime update_time, double width,
			double height, String color1, long gallery_id, String media_dir) {

		ContentValues templateItem = new ContentValues();

		if (id > 0)
			templateItem.put("id", id);

		templateItem.put("name", name);
		templateItem.put("reg_date", reg_date.getMillis());
		templateItem.put("update_time", update_time.getMillis());
		templateItem.put("width", width);
		templateItem.put("height", height);
		templateItem.put("color1", color1);
		templateItem.put("gallery_id", gallery_id);
		templateItem.put("media_dir", media_dir);

		return templateItem;
	}

	/**
	 * Builds the zones row map. Sizes and margins are doubles. The zone stores both playlist_id
	 * and playlist_name as given, and nothing here checks them against the playlist table.
	 */
	private ContentValues createZonesContentValues(long id, long template_id,
			double width, double height, double top_margin, double left_margin,
			long layout_id, String name, long playlist_id,
			String playlist_name, DateTime create_time, DateTime update_time) {

		ContentValues zoneItem = new ContentValues();

		if (id > 0)
			zoneItem.put("id", id);

		zoneItem.put("template_id", template_id);
		zoneItem.put("width", width);
		zoneItem.put("height", height);
		zoneItem.put("top_margin", top_margin);
		zoneItem.put("left_margin", left_margin);
		zoneItem.put("layout_id", layout_id);
		zoneItem.put("name", name);
		zoneItem.put("playlist_id", playlist_id);
		zoneItem.put("playlist_name", playlist_name);
		zoneItem.put("create_time", create_time.getMillis());
		zoneItem.put("update_time", update_time.getMillis());

		return zoneItem;
	}

	/**
	 * Inserts one gallery row and returns the new row id from SQLiteDatabase.insert, which is -1
	 * when the insert fails. A positive bean id is written into the row as well.
	 */
	public long addGallery(GalleryItem galleryItem) {

		ContentValues newGalleryItem = createGalleryContentValues(
				galleryItem.getId(), galleryItem.getFilename(),
				galleryItem.getRealFilename(), galleryItem.getFilesize(),
				galleryItem.getCreateTime(), galleryItem.getUpdateTime(),
				galleryItem.getUser_id(), galleryItem.getType(),
				galleryItem.getDownloadAttempts(), galleryItem.getMd5(),
				galleryItem.getUrl());

		return database.insert("gallery", null, newGalleryItem);
	}

	/**
	 * Copies every MediaItem getter into createMediaContentValues in parameter order, then inserts
	 * the result. A swapped pair of arguments of the same type would still compile and would store
	 * values in the wrong columns.
	 */
	public long addMedia(MediaItem mediaItem) {

		ContentValues newMediaItem = createMediaContentValues(
				mediaItem.getId(), mediaItem.getPlaylistId(),
				mediaItem.getTemplateId(), mediaItem.getGalleryId(),
				mediaItem.getCreateTime(), mediaItem.getUpdateTime(),
				mediaItem.getTransition(), mediaItem.getPlaytime(),
				mediaItem.getPlaytimeinMS(), mediaItem.getItem(),
				mediaItem.getFileName(), mediaItem.getType(),
				mediaItem.getStartDateTime(), mediaItem.getEndDateTime(),
				mediaItem.getStartDateTimeEnabled(), mediaItem.getEndDateTimeEnabled(),
				mediaItem.getShortcutUrl(), mediaItem.getUrl(),
				mediaItem.getPlayAtTimeWindow(), mediaItem.getPlayAtStart(), mediaItem.getPlayAtEnd(),
				mediaItem.getDays(), mediaItem.getWeekDays(), mediaItem.getMonthWeeks(), mediaItem.getYearMonths(),
				mediaItem.getRunOnce(), mediaItem.getRunOnceDatetime(),
				mediaItem.getdsatrigger(),mediaItem.getTrigger_smdt_gpio(),mediaItem.getTrigger_type(),
				mediaItem.getTrigger_behaviour(),mediaItem.getTrigger_property(),mediaItem.getTrigger_priority(),
				mediaItem.getTrigger_blackout(),mediaItem.getWeekRecurrence());

		return database.insert("media", null, newMediaItem);
	}

	/**
	 * Same pattern as addGallery for the playlist table: the row id on success, -1 on failure.
	 */
	public long addPlaylist(PlaylistItem playlistItem) {

		ContentValues newPlaylistItem = createPlaylistContentValues(
				playlistItem.getId(), playlistItem.getName(),
				playlistItem.getMediaDir(), playlistItem.getCreateTime(),
				playlistItem.getUpdateTime(), playlistItem.getSync());

		return database.insert("playlist", null, newPlaylistItem);
	}

	/**
	 * Inserts one proof_of_play row and returns its row id, or -1 if the insert fails.
	 */
	public long addProofOfPlay(ProofOfPlayItem proofOfPlayItem) {

		ContentValues newProofOfPlayItem = createProofOfPlayContentValues(
				proofOfPlayItem.getId(), proofOfPlayItem.getDuration(),
				proofOfPlayItem.getMediaId(), proofOfPlayItem.getPlaylistId(),
				proofOfPlayItem.getGalleryId(), proofOfPlayItem.getRegDate());

		return database.insert("proof_of_play", null, newProofOfPlayItem);
	}

	/**
	 * Inserts one template row built from the bean and returns its row id, or -1 on failure.
	 */
	public long addTemplate(TemplateItem templateItem) {

		ContentValues newTemplateItem = createTemplateContentValues(
				templateItem.getId(), templateItem.getName(),
				templateItem.getReg_date(), templateItem.getUpdate_time(),
				templateItem.getWidth(), templateItem.getHeight(),
				templateItem.getColor1(), templateItem.getGallery_id(),
				templateItem.getMediaDir());

		return database.insert("template", null, newTemplateItem);
	}

	/**
	 * Inserts one zones row and returns its row id, or -1 on failure. The method name is plural,
	 * but it handles a single ZoneItem.
	 */
	public long addZones(ZoneItem zoneItem) {

		ContentValues newZoneItem = createZonesContentValues(zoneItem.getId(),
				zoneItem.getTemplate_id(), zoneItem.getWidth(),
				zoneItem.getHeight(), zoneItem.getTop_margin(),
				zoneItem.getLeft_margin(), zoneItem.getLayout_id(),
				zoneItem.getName(), zoneItem.getPlaylist_id(),
				zoneItem.getPlaylist_name(), zoneItem.getCreate_time(),
				zoneItem.getUpdate_time());

		return database.insert("zones", null, newZoneItem);
	}

	/**
	 * Closes the database through the helper. The database field keeps its now-closed reference,
	 * so open() must be called again before any further data method.
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * Removes every proof_of_play row whose id is at most the argument. With rows 3, 8 and 12 and
	 * an argument of 8, rows 3 and 8 are removed and the result is true. With an argument of 2,
	 * nothing matches and the result is false.
	 */
	public boolean deleteAllUntilIdProofOfPlay(long id) {
		return database.delete("proof_of_play", "id<=" + id, null) > 0;
	}

	/**
	 * Deletes the gallery row with exactly this id. The where clause is built by appending the
	 * long to the text. Returns false when no row has that id.
	 */
	public boolean deleteGallery(long id) {
		return database.delete("gallery", "id=" + id, null) > 0;
	}

    /**
     * Deletes the media row with this id. Returns true only if a row was removed.
     */
    public boolean deleteMedia(long id) {
        return database.delete("media", "id=" + id, null) > 0;
    }

	/**
	 * Deletes the playlist row with this id. Media rows that point to it through playlist_id are
	 * not touched here.
	 */
	public boolean deletePlaylist(long id) {
		return database.delete("playlist", "id=" + id, null) > 0;
	}

	/**
	 * Unlike deleteAllUntilIdProofOfPlay, this removes only the row with this exact id.
	 */
	public boolean deleteProofOfPlay(long id) {
		return database.delete("proof_of_play", "id=" + id, null) > 0;
	}

	/**
	 * Deletes the template row with this id. Returns false if none exists.
	 */
	public boolean deleteTemplate(long id) {
		return database.delete("template", "id=" + id, null) > 0;
	}

	/**
	 * Deletes the zones row with this id. Returns true if a row was removed.
	 */
	public boolean deleteZones(long id) {
		return database.delete("zones", "id=" + id, null) > 0;
	}

	/**
	 * Returns a cursor over gallery rows that match the raw SQL where text, or over every row when
	 * where is null. No arguments are bound, so any literal values must already be in the text.
	 * The caller owns the cursor and must close it.
	 */
	public Cursor fetchAllGalleryItems(String where) {
		return database.query("gallery", new String[] { "id", "filename",
				"real_filename", "filesize", "create_time", "update_time",
				"user_id", "type", "download_attempts", "md5", "url" }, where,
				null, null, null, null);
	}

    /**
     * Works like the gallery fetch but sorts by item ascending, so media come back in item
     * sequence. Rows that share an item value have no defined order among themselves.
     */
    public Cursor fetchAllMediaItems(String where) {
        return database.query("media", new String[]{"id", "playlist_id", "gallery_id", "template_id", "create_time", "update_time",
                "transition", "playtime", "playtimeMS", "item", "file_name", "type", "start_date_time", "end_date_time",
                "start_date_time_enabled", "end_date_time_enabled", "shortcut_url", "url",
                "play_at_time_window", "play_at_start", "play_at_end",
                "days", "week_days", "month_weeks", "year_months",
                "run_once","run_once_datetime","dsatrigger","trigger_smdt_gpio","trigger_type_id","trigger_behaviour_id","trigger_property","trigger_priority",
				"trigger_blackout","week_recurrence"}, where, null, null, null, "item ASC");
    }

	/**
	 * Returns unordered playlist rows that match where. Closing the cursor is the caller's job.
	 */
	public Cursor fetchAllPlaylistItems(String where) {
		return database.query("playlist", new String[] { "id", "name",
				"media_dir", "create_time", "update_time", "sync" }, where,
				null, null, null, null);
	}

	/**
	 * Returns unordered proof_of_play rows that match where. reg_date comes back as a millisecond
	 * long, not a DateTime.
	 */
	public Cursor fetchAllProofOfPlayItems(String where) {
		return database.query("proof_of_play", new String[] { "id", "duration",
				"media_id", "playlist_id", "gallery_id", "reg_date" }, where, null, null, null,
				null);
	}

	/**
	 * The cursor holds only the listed columns.
	 */
	public Cursor fetchAllTemplateItems(String where) {
		// A null where returns every template row. The where text goes into the SQL unchanged.
		return database.query("template", new String[] { "id", "name",
				"reg_date", "update_time", "width", "height", "color1", "gallery_id", "media_dir" },
				where, null, null, null, null);
	}

	/**
	 * Returns unordered zones rows that match where, with the columns in the same order as
	 * createZonesContentValues writes them.
	 */
	public Cursor fetchAllZonesItem(String where) {
		return database.query("zones", new String[] { "id", "template_id",
				"width", "height", "top_margin", "left_margin", "layout_id",
				"name", "playlist_id", "playlist_name", "create_time",
				"update_time" }, where, null, null, null, null);
	}

	/**
	 * Looks up a gallery row by any column. field is placed into the SQL as a column name, and
	 * value is bound to the ? placeholder. Only the first matching row is mapped; no match or any
	 * error gives null.
	 */
	public GalleryItem galleryItemByField(String field, String value) {
		GalleryItem galleryItem = new GalleryItem();
		Cursor cursor;

		try {
			cursor = database.query(true, "gallery", new String[] { "id",
					"filename", "real_filename", "filesize", "create_time",
					"update_time", "user_id", "type", "download_attempts",
					"md5", "url" }, field + "= ? ", new String[] { value }, null,
					null, null, null);

			// A non-empty result leaves the cursor on the first row. An empty result leaves it
			// before the first row.
			if (cursor != null) {
                if (cursor.moveToFirst())
				    cursor.moveToFirst();
            }

			// With no matching row, this read throws. The generic catch logs the error and the
			// method falls through to return null.
			galleryItem.setId(cursor.getLong(cursor.getColumnIndex("id")));
			galleryItem.setFilename(cursor.getString(cursor
					.getColumnIndex("filename")));
			galleryItem.setRealFilename(cursor.getString(cursor
					.getColumnIndex("real_filename")));
			galleryItem.setFilesize(cursor.getInt(cursor
					.getColumnIndex("filesize")));
			// The millisecond columns become DateTime values again in the default time zone.
			galleryItem.setCreateTime(new DateTime(cursor.getLong(cursor
					.getColumnIndex("create_time"))));
			galleryItem.setUpdateTime(new DateTime(cursor.getLong(cursor
					.getColumnIndex("update_time"))));
			galleryItem.setUser_id(cursor.getLong(cursor
					.getColumnIndex("user_id")));
			galleryItem.setType(cursor.getInt(cursor.getColumnIndex("type")));
			galleryItem.setDownloadAttempts(cursor.getInt(cursor
					.getColumnIndex("download_attempts")));
			galleryItem.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
			galleryItem.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			
			cursor.close();
			
			return galleryItem;
		} catch (SQLiteException e) {
            // Errors go to the file log through Utils.writeToLog, prefixed with the method name.
            // SQLiteException is caught first, so its entry is marked SQL.
            Utils.writeToLog(context, DatabaseControl.class.getName(), "galleryItemByField - SQL - " + e.toString());
		} catch (Exception e) {
            Utils.writeToLog(context, DatabaseControl.class.getName(), "galleryItemByField - " + e.toString());
        }

		return null;
	}

	/**
	 * Returns the first gallery row whose filename equals the argument, or null when none matches
	 * or the query fails.
	 */
	public GalleryItem galleryItemByFilename(String filename) {		
		if(filename != "") {
            GalleryItem galleryItem = new GalleryItem();			
			Cursor cursor;

			try {
				// The filename is bound as a query argument rather than appended to the SQL text.
				cursor = database.query(true, "gallery", new String[] { "id",
						"filename", "real_filename", "filesize", "create_time",
						"update_time", "user_id", "type", "download_attempts",
						"md5", "url" }, "filename = ? ", new String[] { filename },
						null, null, null, null);
				
				// An empty result skips the mapping and reaches the final return null without
				// raising an exception.
				if(cursor.moveToFirst()){					
					galleryItem.setId(cursor.getLong(cursor.getColumnIndex("id")));
					galleryItem.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
					galleryItem.setRealFilename(cursor.getString(cursor.getColumnIndex("real_filename")));
					galleryItem.setFilesize(cursor.getInt(cursor.getColumnIndex("filesize")));
					galleryItem.setCreateTime(new DateTime(cursor.getLong(cursor.getColumnIndex("create_time"))));
					galleryItem.setUpdateTime(new DateTime(cursor.getLong(cursor.getColumnIndex("update_time"))));
					galleryItem.setUser_id(cursor.getLong(cursor.getColumnIndex("user_id")));
					galleryItem.setType(cursor.getInt(cursor.getColumnIndex("type")));
					galleryItem.setDownloadAttempts(cursor.getInt(cursor.getColumnIndex("download_attempts")));
					galleryItem.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
					galleryItem.setUrl(cursor.getString(cursor.getColumnIndex("url")));
					
					cursor.close();					
					return galleryItem;				
				}

			} catch (SQLiteException e) {
                Utils.writeToLog(context, DatabaseControl.class.getName(), "galleryItemById - SQL -" + e.toString());
			} catch (Exception e) {
                Utils.writeToLog(context, DatabaseControl.class.getName(), "galleryItemById - " + e.toString());
            }
		}
		
		return null;
	}

	/**
	 * Returns null at once for an id of zero or less, without querying. Otherwise it maps the
	 * first row whose id matches.
	 */
	public GalleryItem galleryItemById(long id) {
		if(id > 0){
			GalleryItem galleryItem = new GalleryItem();
			Cursor cursor;
	
			try {
				// The id is written into the where text inside quotes instead of being bound as an
				// argument.
				cursor = database.query(true, "gallery", new String[] { "id",
						"filename", "real_filename", "filesize", "create_time",
						"update_time", "user_id", "type", "download_attempts",
						"md5", "url" }, "id= '" + id + "' ", null, null, null,
						null, null);

				// Here an empty result returns null directly, with no exception and no log entry.
				if(cursor.moveToFirst()){					
					galleryItem.setId(cursor.getLong(cursor.getColumnIndex("id")));
					galleryItem.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
					galleryItem.setRealFilename(cursor.getString(cursor.getColumnIndex("real_filename")));
					galleryItem.setFilesize(cursor.getInt(cursor.getColumnIndex("filesize")));
					galleryItem.setCreateTime(new DateTime(cursor.getLong(cursor.getColumnIndex("create_time"))));
					galleryItem.setUpdateTime(new DateTime(cursor.getLong(cursor.getColumnIndex("update_time"))));
					galleryItem.setUser_id(cursor.getLong(cursor.getColumnIndex("user_id")));
					galleryItem.setType(cursor.getInt(cursor.getColumnIndex("type")));
					galleryItem.setDownloadAttempts(cursor.getInt(cursor.getColumnIndex("download_attempts")));
					galleryItem.setMd5(cursor.getString(cursor.getColumnIndex("md5")));
					galleryItem.setUrl(cursor.getString(cursor.getColumnIndex("url")));
					
					cursor.close();					
				}
				else 
					return null;
	
				return galleryItem;
			} catch (SQLiteException e) {
                Utils.writeToLog(context, DatabaseControl.class.getName(), "galleryItemById - SQL -" + e.toString());
			} catch (Exception e) {
                Utils.writeToLog(context, DatabaseControl.class.getName(), "galleryItemById - " + e.toString());
            }
		}
		
		return null;
	}

	/**
	 * Maps the first media row where field equals value into a MediaItem. Each setter needs its
	 * column in the projection, because getColumnIndex returns -1 for a column that was not
	 * selected, and reading index -1 throws.
	 */
	public MediaItem mediaItemByField(String field, String value) {
        MediaItem mediaItem = new MediaItem();
        Cursor cursor;

		try {
			cursor = database.query(true, "media", new String[] { "id",
					"playlist_id", "gallery_id", "template_id","create_time",
					"update_time", "transition", "playtime", "playtimeMS",
					"item", "file_name", "type", "start_date_time",
					"end_date_time", "start_date_time_enabled", "end_date_time_enabled",
					"shortcut_url", "url", "play_at_time_window", "play_at_start", "play_at_end",
					"days", "week_days", "month_weeks", "year_months",
					"run_once","run_once_datetime","dsatrigger","trigger_smdt_gpio",
					"trigger_type_id","trigger_behaviour_id","trigger_property","trigger_priority",
					"trigger_blackout","week_recurrence"}, field + "= ? ", new String[] { value }, null,
					null, null, null);

			// The result of moveToFirst is ignored. On an empty result the first getLong throws,
			// and the method returns null through the catch.
			cursor.moveToFirst();

            mediaItem.setId(cursor.getLong(cursor.getColumnIndex("id")));
            mediaItem.setPlaylistId(cursor.getLong(cursor.getColumnIndex("playlist_id")));
			mediaItem.setGalleryId(cursor.getLong(cursor.getColumnIndex("gallery_id")));
            mediaItem.setTemplateId(cursor.getLong(cursor.getColumnIndex("template_id")));
            mediaItem.setGalleryId(cursor.getLong(cursor.getColumnIndex("gallery_id")));
			mediaItem.setCreateTime(new DateTime(cursor.getLong(cursor.getColumnIndex("create_time"))));
			mediaItem.setUpdateTime(new DateTime(cursor.getLong(cursor.getColumnIndex("update_time"))));
			mediaItem.setTransition(cursor.getInt(cursor.getColumnIndex("transition")));
			mediaItem.setPlaytime(new DateTime(cursor.getLong(cursor.getColumnIndex("playtime"))));
			// playtimeMS is read as a plain long, while playtime just above is turned back into a
			// DateTime, matching how createMediaContentValues stores the two.
			mediaItem.setPlaytimeinMS(cursor.getLong(cursor.getColumnIndex("playtimeMS")));
			mediaItem.setItem(cursor.getInt(cursor.getColumnIndex("item")));
			mediaItem.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
			mediaItem.setType(cursor.getInt(cursor.getColumnIndex("type")));
			mediaItem.setStartDateTime(new DateTime(cursor.getLong(cursor.getColumnIndex("start_date_time"))));
			mediaItem.setEndDateTime(new DateTime(cursor.getLong(cursor.getColumnIndex("end_date_time"))));
			mediaItem.setStartDateTimeEnabled(cursor.getInt(cursor.getColumnIndex("start_date_time_enabled")));
			mediaItem.setEndDateTimeEnabled(cursor.getInt(cursor.getColumnIndex("end_date_time_enabled")));
			mediaItem.setShortcutUrl(cursor.getString(cursor.getColumnIndex("shortcut_url")));
			mediaItem.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			mediaItem.setPlayAtTimeWindow(cursor.getInt(cursor.getColumnIndex("play_at_time_window")));
			mediaItem.setPlayAtStart(new DateTime(cursor.getLong(cursor.getColumnIndex("play_at_start"))));
			mediaItem.setPlayAtEnd(new DateTime(cursor.getLong(cursor.getColumnIndex("play_at_end"))));
			mediaItem.setDays(cursor.getInt(cursor.getColumnIndex("days")));
			mediaItem.setWeekDays(cursor.getInt(cursor.getColumnIndex("week_days")));
			mediaItem.setMonthWeeks(cursor.getInt(cursor.getColumnIndex("month_weeks")));		
			mediaItem.setYearMonths(cursor.getInt(cursor.getColumnIndex("year_months")));
			mediaItem.setRunOnce(cursor.getInt(cursor.getColumnIndex("run_once")));
			mediaItem.setRunOnceDatetime(new DateTime(cursor.getLong(cursor.getColumnIndex("run_once_datetime"))));
			mediaItem.setdsatrigger(cursor.getInt(cursor.getColumnIndex("dsatrigger")));
			mediaItem.setTrigger_smdt_gpio(cursor.getInt(cursor.getColumnIndex("trigger_smdt_gpio")));
			mediaItem.setTrigger_type(cursor.getInt(cursor.getColumnIndex("trigger_type_id")));
			mediaItem.setTrigger_behaviour(cursor.getInt(cursor.getColumnIndex("trigger_behaviour_id")));
			mediaItem.setTrigger_property(cursor.getString(cursor.getColumnIndex("trigger_property")));
			mediaItem.setTrigger_priority(cursor.getInt(cursor.getColumnIndex("trigger_priority")));
			mediaItem.setTrigger_blackout(cursor.getInt(cursor.getColumnIndex("trigger_blackout")));
			mediaItem.setWeekRecurrence(cursor.getInt(cursor.getColumnIndex("week_recurrence")));
			cursor.close();

			return mediaItem;
		} catch (SQLiteException e) {
			// Unlike the gallery and playlist lookups, failures here go only to logcat under the
			// tags SQL and DB, not to the file log.
			Log.e("SQL", e.toString());
		} catch (Exception e) {
			Log.e("DB", e.toString());
		}

		return null;
	}

	/**
	 * Same mapping as mediaItemByField, but keyed on id and with no guard for ids of zero or less.
	 * An id with no row gives null through the exception path.
	 */
	public MediaItem mediaItemById(long id) {
		MediaItem mediaItem = new MediaItem();
		Cursor cursor;

		try {
			cursor = database.query(true, "media", new String[] { "id",
					"playlist_id", "gallery_id", "template_id", "create_time",
					"update_time", "transition", "playtime", "playtimeMS",
					"item", "file_name", "type", "start_date_time",
					"end_date_time", "start_date_time_enabled", "end_date_time_enabled",
					"shortcut_url", "url", "play_at_time_window", "play_at_start", "play_at_end",
					"days", "week_days", "month_weeks", "year_months",
					"run_once","run_once_datetime","dsatrigger","trigger_smdt_gpio","trigger_type_id",
					"trigger_behaviour_id","trigger_property","trigger_priority",
					"trigger_blackout","week_recurrence"}, "id= '" + id + "' ", null, null,
					null, null, null);

			cursor.moveToFirst();

			mediaItem.setId(cursor.getLong(cursor.getColumnIndex("id")));
			mediaItem.setPlaylistId(cursor.getLong(cursor.getColumnIndex("playlist_id")));
			mediaItem.setTemplateId(cursor.getLong(cursor.getColumnIndex("template_id")));
			mediaItem.setGalleryId(cursor.getLong(cursor.getColumnIndex("gallery_id")));
			mediaItem.setCreateTime(new DateTime(cursor.getLong(cursor.getColumnIndex("create_time"))));
			mediaItem.setUpdateTime(new DateTime(cursor.getLong(cursor.getColumnIndex("update_time"))));
			mediaItem.setTransition(cursor.getInt(cursor.getColumnIndex("transition")));
			mediaItem.setPlaytime(new DateTime(cursor.getLong(cursor.getColumnIndex("playtime"))));
			mediaItem.setPlaytimeinMS(cursor.getLong(cursor.getColumnIndex("playtimeMS")));
			mediaItem.setItem(cursor.getInt(cursor.getColumnIndex("item")));
			mediaItem.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
			mediaItem.setType(cursor.getInt(cursor.getColumnIndex("type")));
			mediaItem.setStartDateTime(new DateTime(cursor.getLong(cursor.getColumnIndex("start_date_time"))));
			mediaItem.setEndDateTime(new DateTime(cursor.getLong(cursor.getColumnIndex("end_date_time"))));
			mediaItem.setStartDateTimeEnabled(cursor.getInt(cursor.getColumnIndex("start_date_time_enabled")));
			mediaItem.setEndDateTimeEnabled(cursor.getInt(cursor.getColumnIndex("end_date_time_enabled")));
			mediaItem.setShortcutUrl(cursor.getString(cursor.getColumnIndex("shortcut_url")));
			mediaItem.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			mediaItem.setPlayAtTimeWindow(cursor.getInt(cursor.getColumnIndex("play_at_time_window")));
			mediaItem.setPlayAtStart(new DateTime(cursor.getLong(cursor.getColumnIndex("play_at_start"))));
			mediaItem.setPlayAtEnd(new DateTime(cursor.getLong(cursor.getColumnIndex("play_at_end"))));
			mediaItem.setDays(cursor.getInt(cursor.getColumnIndex("days")));
			mediaItem.setWeekDays(cursor.getInt(cursor.getColumnIndex("week_days")));
			mediaItem.setMonthWeeks(cursor.getInt(cursor.getColumnIndex("month_weeks")));		
			mediaItem.setYearMonths(cursor.getInt(cursor.getColumnIndex("year_months")));	
			mediaItem.setRunOnce(cursor.getInt(cursor.getColumnIndex("run_once")));
			mediaItem.setRunOnceDatetime(new DateTime(cursor.getLong(cursor.getColumnIndex("run_once_datetime"))));
			mediaItem.setdsatrigger(cursor.getInt(cursor.getColumnIndex("dsatrigger")));
			mediaItem.setTrigger_smdt_gpio(cursor.getInt(cursor.getColumnIndex("trigger_smdt_gpio")));
			mediaItem.setTrigger_type(cursor.getInt(cursor.getColumnIndex("trigger_type_id")));
			mediaItem.setTrigger_behaviour(cursor.getInt(cursor.getColumnIndex("trigger_behaviour_id")));
			mediaItem.setTrigger_property(cursor.getString(cursor.getColumnIndex("trigger_property")));
			mediaItem.setTrigger_priority(cursor.getInt(cursor.getColumnIndex("trigger_priority")));
			mediaItem.setTrigger_blackout(cursor.getInt(cursor.getColumnIndex("trigger_blackout")));
			mediaItem.setWeekRecurrence(cursor.getInt(cursor.getColumnIndex("week_recurrence")));
			cursor.close();

			return mediaItem;
		} catch (SQLiteException e) {
			Log.e("SQL", e.toString());
		} catch (Exception e) {
			Log.e("DB", e.toString());
		}

		return null;
	}

	/**
	 * Must run before any other data method. It creates a new helper and asks it for a writable
	 * database, which can throw if the database cannot be opened; this method does not catch that.
	 * Returning this lets a caller write new DatabaseControl(ctx).open().
	 */
	public DatabaseControl open() {
		dbHelper = new DatabaseHelper(this.context);
		database = dbHelper.getWritableDatabase();

		return this;
	}

	/**
	 * Returns the first playlist row where field equals value. When nothing matches, the read of
	 * the first column throws and is caught, so the result is null, as it is for any other error.
	 */
	public PlaylistItem playlistItemByField(String field, String value) {
		PlaylistItem playlistItem = new PlaylistItem();
		Cursor cursor;

		try {
			cursor = database.query(true, "playlist", new String[] { "id",
					"name", "media_dir", "create_time", "update_time", "sync" },
					field + "= ? ", new String[] { value }, null, null, null, null);

			cursor.moveToFirst();

			playlistItem.setId(cursor.getLong(cursor.getColumnIndex("id")));
			playlistItem.setName(cursor.getString(cursor.getColumnIndex("name")));
			playlistItem.setMediaDir(cursor.getString(cursor.getColumnIndex("media_dir")));
			playlistItem.setCreateTime(new DateTime(cursor.getLong(cursor.getColumnIndex("create_time"))));
			playlistItem.setUpdateTime(new DateTime(cursor.getLong(cursor.getColumnIndex("update_time"))));
			playlistItem.setSync(cursor.getString(cursor.getColumnIndex("sync")));
			cursor.close();

			return playlistItem;
		} catch (SQLiteException e) {
            Utils.writeToLog(context, DatabaseControl.class.getName(), "playlistItemByField - SQL - " + e.toString());
		} catch (Exception e) {
            Utils.writeToLog(context, DatabaseControl.class.getName(), "playlistItemByField - " + e.toString());
        }

		return null;
	}

	/**
	 * Returns null for an id of zero or less. It also checks the result of moveToFirst, so an
	 * unknown id gives null without an exception or a log entry.
	 */
	public PlaylistItem playlistItemById(long id) {
		if (id > 0) {
			PlaylistItem playlistItem = new PlaylistItem();
			Cursor cursor;

			try {
				cursor = database.query(true, "playlist", new String[] { "id",
						"name", "media_dir", "create_time", "update_time",
						"sync" }, "id= '" + id + "' ", null, null, null, null,
						null);

                if (cursor.moveToFirst()) {
                    playlistItem.setId(cursor.getLong(cursor.getColumnIndex("id")));
                    playlistItem.setName(cursor.getString(cursor.getColumnIndex("name")));
                    playlistItem.setMediaDir(cursor.getString(cursor.getColumnIndex("media_dir")));
                    playlistItem.setCreateTime(new DateTime(cursor.getLong(cursor.getColumnIndex("create_time"))));
                    playlistItem.setUpdateTime(new DateTime(cursor.getLong(cursor.getColumnIndex("update_time"))));
                    playlistItem.setSync(cursor.getString(cursor.getColumnIndex("sync")));

                    cursor.close();

                    return playlistItem;
                } else
                    return null;
            } catch (SQLiteException e) {
                Utils.writeToLog(context, DatabaseControl.class.getName(), "playlistItemById - SQL - " + e.toString());
            } catch (Exception e) {
                Utils.writeToLog(context, DatabaseControl.class.getName(), "playlistItemById - " + e.toString());
            }
        }

		return null;
	}

	/**
	 * Returns the first proof_of_play row that matches field and value. Failures go to logcat
	 * only, and the method returns null.
	 */
	public ProofOfPlayItem proofOfPlayItemByField(String field, String value) {
		ProofOfPlayItem proofOfPlayItem = new ProofOfPlayItem();
		Cursor cursor;

		try {
			cursor = database.query(true, "proof_of_play", new String[] { "id",
					"duration", "media_id", "playlist_id", "gallery_id", "reg_date" }, field
					+ "= ? ", new String[] { value }, null, null, null, null);
			cursor.moveToFirst();

			proofOfPlayItem.setId(cursor.getLong(cursor.getColumnIndex("id")));
			proofOfPlayItem.setDuration(cursor.getInt(cursor
					.getColumnIndex("duration")));
			proofOfPlayItem.setMediaId(cursor.getLong(cursor
					.getColumnIndex("media_id")));
			proofOfPlayItem.setPlaylistId(cursor.getLong(cursor
					.getColumnIndex("playlist_id")));
			proofOfPlayItem.setGalleryId(cursor.getLong(cursor
					.getColumnIndex("gallery_id")));
			proofOfPlayItem.setRegDate(new DateTime(cursor.getLong(cursor
					.getColumnIndex("reg_date"))));
			proofOfPlayItem.setGalleryId(cursor.getLong(cursor
					.getColumnIndex("gallery_id")));

			cursor.close();

			return proofOfPlayItem;
		} catch (SQLiteException e) {
			Log.e("SQL", e.toString());
		} catch (Exception e) {
			Log.e("DB", e.toString());
		}

		return null;
	}

	/**
	 * Id lookup with no positive-id guard. An id with no row gives null through the caught
	 * exception and leaves a logcat entry.
	 */
	public ProofOfPlayItem proofOfPlayItemById(long id) {
		ProofOfPlayItem proofOfPlayItem = new ProofOfPlayItem();
		Cursor cursor;

		try {
			cursor = database.query(true, "proof_of_play", new String[] { "id",
					"duration", "media_id", "playlist_id", "gallery_id", "reg_date" }, "id= '"
					+ id + "' ", null, null, null, null, null);
			cursor.moveToFirst();

			proofOfPlayItem.setId(cursor.getLong(cursor.getColumnIndex("id")));
			proofOfPlayItem.setDuration(cursor.getInt(cursor
					.getColumnIndex("duration")));
			proofOfPlayItem.setMediaId(cursor.getLong(cursor
					.getColumnIndex("media_id")));
			proofOfPlayItem.setPlaylistId(cursor.getLong(cursor
					.getColumnIndex("playlist_id")));
			proofOfPlayItem.setGalleryId(cursor.getLong(cursor
					.getColumnIndex("gallery_id")));
			proofOfPlayItem.setRegDate(new DateTime(cursor.getLong(cursor
					.getColumnIndex("reg_date"))));
			proofOfPlayItem.setGalleryId(cursor.getLong(cursor
					.getColumnIndex("gallery_id")));

			cursor.close();

			return proofOfPlayItem;
		} catch (SQLiteException e) {
			Log.e("SQL", e.toString());
		} catch (Exception e) {
			Log.e("DB", e.toString());
		}

		return null;
	}

	/**
	 * Uses the non-distinct query overload and checks moveToFirst, so a missing row gives null
	 * directly, without logging.
	 */
	public TemplateItem templateItemByField(String field, String value) {
		TemplateItem templateItem = new TemplateItem();
		Cursor cursor;

		try {
			cursor = database.query("template", new String[] { "id", "name",
					"reg_date", "update_time", "width", "height", "color1", "gallery_id",
					"media_dir" }, field + "= ? ", new String[] { value }, null,
					null, null, null);

            if (cursor.moveToFirst()) {
                templateItem.setId(cursor.getLong(cursor.getColumnIndex("id")));
                templateItem.setName(cursor.getString(cursor.getColumnIndex("name")));
                templateItem.setReg_date(new DateTime(cursor.getLong(cursor.getColumnIndex("reg_date"))));
                templateItem.setUpdate_time(new DateTime(cursor.getLong(cursor.getColumnIndex("update_time"))));
                templateItem.setWidth(cursor.getDouble(cursor.getColumnIndex("width")));
                templateItem.setHeight(cursor.getDouble(cursor.getColumnIndex("height")));
                templateItem.setColor1(cursor.getString(cursor.getColumnIndex("color1")));
                templateItem.setGallery_id(cursor.getLong(cursor.getColumnIndex("gallery_id")));
                templateItem.setMediaDir(cursor.getString(cursor.getColumnIndex("media_dir")));

                cursor.close();

                return templateItem;
            }
            else
                return null;
        } catch (SQLException e) {
            Utils.writeToLog(context, DatabaseControl.class.getName(), "templateItemById - SQL - " + e.toString());
        } catch (Exception e) {
            Utils.writeToLog(context, DatabaseControl.class.getName(), "templateItemById - " + e.toString());
        }

		return null;
	}

	/**
	 * Returns null for an id of zero or less and for an id with no row. Otherwise it builds the
	 * TemplateItem from the first row.
	 */
	public TemplateItem templateItemById(long id) {
		if (id > 0) {
			TemplateItem templateItem = new TemplateItem();
			Cursor cursor;

			try {
				cursor = database.query("template", new String[] { "id", "name",
						"reg_date", "update_time", "width", "height", "color1",
						"gallery_id", "media_dir" }, "id= '" + id + "' ",
						null, null, null, null, null);

                if (cursor.moveToFirst()) {
                    templateItem.setId(cursor.getLong(cursor.getColumnIndex("id")));
                    templateItem.setName(cursor.getString(cursor.getColumnIndex("name")));
                    templateItem.setReg_date(new DateTime(cursor.getLong(cursor.getColumnIndex("reg_date"))));
                    templateItem.setUpdate_time(new DateTime(cursor
                            .getLong(cursor.getColumnIndex("update_time"))));
                    templateItem.setWidth(cursor.getDouble(cursor.getColumnIndex("width")));
                    templateItem.setHeight(cursor.getDouble(cursor.getColumnIndex("height")));
                    templateItem.setColor1(cursor.getString(cursor.getColumnIndex("color1")));
                    templateItem.setGallery_id(cursor.getLong(cursor.getColumnIndex("gallery_id")));
                    templateItem.setMediaDir(cursor.getString(cursor.getColumnIndex("media_dir")));

                    cursor.close();

                    return templateItem;
                } else
                    return null;
            } catch (SQLException e) {
                Utils.writeToLog(context, DatabaseControl.class.getName(), "templateItemById - SQL - " + e.toString());
            } catch (Exception e) {
                Utils.writeToLog(context, DatabaseControl.class.getName(), "templateItemById - " + e.toString());
            }
        }

		return null;
	}

	/**
	 * Rewrites the gallery columns of the row whose id equals the bean's id. true means at least
	 * one row changed; false means no row has that id.
	 */
	public boolean updateGallery(GalleryItem galleryItem) {
		ContentValues updateGalleryItem = createGalleryContentValues(
				galleryItem.getId(), galleryItem.getFilename(),
				galleryItem.getRealFilename(), galleryItem.getFilesize(),
				galleryItem.getCreateTime(), galleryItem.getUpdateTime(),
				galleryItem.getUser_id(), galleryItem.getType(),
				galleryItem.getDownloadAttempts(), galleryItem.getMd5(),
				galleryItem.getUrl());

		// With a bean id of zero or less, the map has no id key and the where clause becomes, for
		// example, id=0, so only a row stored with that exact id would change.
		return database.update("gallery", updateGalleryItem, "id=" + galleryItem.getId(), null) > 0;
	}

    /**
     * Rewrites every media column of the row that matches the bean's id. Because the map comes
     * from createMediaContentValues, every DateTime getter must return non-null, even for schedule
     * fields that are switched off.
     */
    public boolean updateMedia(MediaItem mediaItem) {
        ContentValues updateMediaItem = createMediaContentValues(
                mediaItem.getId(), mediaItem.getPlaylistId(), mediaItem.getTemplateId(),
                mediaItem.getGalleryId(), mediaItem.getCreateTime(), mediaItem.getUpdateTime(),
                mediaItem.getTransition(), mediaItem.getPlaytime(), mediaItem.getPlaytimeinMS(),
                mediaItem.getItem(), mediaItem.getFileName(), mediaItem.getType(),
                mediaItem.getStartDateTime(), mediaItem.getEndDateTime(),
                mediaItem.getStartDateTimeEnabled(), mediaItem.getEndDateTimeEnabled(),
                mediaItem.getShortcutUrl(), mediaItem.getUrl(),
                mediaItem.getPlayAtTimeWindow(), mediaItem.getPlayAtStart(), mediaItem.getPlayAtEnd(),
                mediaItem.getDays(), mediaItem.getWeekDays(), mediaItem.getMonthWeeks(), mediaItem.getYearMonths(),
                mediaItem.getRunOnce(), mediaItem.getRunOnceDatetime(),
                mediaItem.getdsatrigger(),mediaItem.getTrigger_smdt_gpio(),mediaItem.getTrigger_type(),
                mediaItem.getTrigger_behaviour(),mediaItem.getTrigger_property(),mediaItem.getTrigger_priority(),
				mediaItem.getTrigger_blackout(),mediaItem.getWeekRecurrence());

        return database.update("media", updateMediaItem, "id=" + mediaItem.getId(), null) > 0;
    }

	/**
	 * Rewrites name, media_dir, the times and sync of the playlist row with the bean's id. Returns
	 * false when that id is absent.
	 */
	public boolean updatePlaylist(PlaylistItem playlistItem) {
		ContentValues updatePlaylistItem = createPlaylistContentValues(
				playlistItem.getId(), playlistItem.getName(),
				playlistItem.getMediaDir(), playlistItem.getCreateTime(),
				playlistItem.getUpdateTime(), playlistItem.getSync());

		return database.update("playlist", updatePlaylistItem, "id=" + playlistItem.getId(), null) > 0;
	}

	/**
	 * Rewrites the proof_of_play row with the bean's id. true if a row changed.
	 */
	public boolean updateProofOfPlay(ProofOfPlayItem proofOfPlayItem) {
		ContentValues updateProofOfPlayItem = createProofOfPlayContentValues(
				proofOfPlayItem.getId(), proofOfPlayItem.getDuration(),
				proofOfPlayItem.getMediaId(), proofOfPlayItem.getPlaylistId(),
				proofOfPlayItem.getGalleryId(), proofOfPlayItem.getRegDate());

		return database.update("proof_of_play", updateProofOfPlayItem, "id="
				+ proofOfPlayItem.getId(), null) > 0;
	}

	/**
	 * Rewrites the template row with the bean's id, including width and height as doubles. false
	 * if no row matched.
	 */
	public boolean updateTemplate(TemplateItem templateItem) {
		ContentValues updateTemplateItem = createTemplateContentValues(
				templateItem.getId(), templateItem.getName(),
				templateItem.getReg_date(), templateItem.getUpdate_time(),
				templateItem.getWidth(), templateItem.getHeight(),
				templateItem.getColor1(), templateItem.getGallery_id(),
				templateItem.getMediaDir());

		return database.update("template", updateTemplateItem, "id="
				+ templateItem.getId(), null) > 0;
	}

	/**
	 * Rewrites the zones row with the bean's id, including its playlist_id and playlist_name.
	 * false when no row has that id.
	 */
	public boolean updateZones(ZoneItem zoneItem) {
		ContentValues updateZoneItem = createZonesContentValues(
				zoneItem.getId(), zoneItem.getTemplate_id(),
				zoneItem.getWidth(), zoneItem.getHeight(),
				zoneItem.getTop_margin(), zoneItem.getLeft_margin(),
				zoneItem.getLayout_id(), zoneItem.getName(),
				zoneItem.getPlaylist_id(), zoneItem.getPlaylist_name(),
				zoneItem.getCreate_time(), zoneItem.getUpdate_time());

		return database.update("zones", updateZoneItem,
				"id=" + zoneItem.getId(), null) > 0;
	}

	/**
	 * Returns the first zones row where field equals value. Sizes and margins are read with
	 * getDouble to match how createZonesContentValues stores them.
	 */
	public ZoneItem zoneItemByField(String field, String value) {
		ZoneItem zoneItem = new ZoneItem();
		Cursor cursor;

		try {
			cursor = database.query(true, "zones", new String[] { "id",
					"template_id", "width", "height", "top_margin",
					"left_margin", "layout_id", "name", "playlist_id",
					"playlist_name", "create_time", "update_time" }, field
					+ "= ? ", new String[] { value }, null, null, null, null);
			cursor.moveToFirst();

			zoneItem.setId(cursor.getLong(cursor.getColumnIndex("id")));
			zoneItem.setTemplate_id(cursor.getLong(cursor
					.getColumnIndex("template_id")));
			zoneItem.setWidth(cursor.getDouble(cursor.getColumnIndex("width")));
			zoneItem.setHeight(cursor.getDouble(cursor.getColumnIndex("height")));
			zoneItem.setTop_margin(cursor.getDouble(cursor
					.getColumnIndex("top_margin")));
			zoneItem.setLeft_margin(cursor.getDouble(cursor
					.getColumnIndex("left_margin")));
			zoneItem.setLayout_id(cursor.getLong(cursor
					.getColumnIndex("layout_id")));
			zoneItem.setName(cursor.getString(cursor.getColumnIndex("name")));
			zoneItem.setPlaylist_id(cursor.getLong(cursor
					.getColumnIndex("playlist_id")));
			zoneItem.setPlaylist_name(cursor.getString(cursor
					.getColumnIndex("playlist_name")));
			zoneItem.setCreate_time(new DateTime(cursor.getLong(cursor
					.getColumnIndex("create_time"))));
			zoneItem.setUpdate_time(new DateTime(cursor.getLong(cursor
					.getColumnIndex("update_time"))));

			cursor.close();

			return zoneItem;
		} catch (SQLiteException e) {
			Log.e("SQL", e.toString());
		} catch (Exception e) {
			Log.e("DB", e.toString());
		}

		return null;
	}

	/**
	 * Id lookup with no positive-id guard. A missing row and a failure both give null after a
	 * logcat entry.
	 */
	public ZoneItem zoneItemById(long id) {
		ZoneItem zoneItem = new ZoneItem();
		Cursor cursor;

		try {
			cursor = database.query(true, "zones", new String[] { "id",
					"template_id", "width", "height", "top_margin",
					"left_margin", "layout_id", "name", "playlist_id",
					"playlist_name", "create_time", "update_time" }, "id= '"
					+ id + "' ", null, null, null, null, null);

			cursor.moveToFirst();

			zoneItem.setId(cursor.getLong(cursor.getColumnIndex("id")));
			zoneItem.setTemplate_id(cursor.getLong(cursor
					.getColumnIndex("template_id")));
			zoneItem.setWidth(cursor.getDouble(cursor.getColumnIndex("width")));
			zoneItem.setHeight(cursor.getDouble(cursor
					.getColumnIndex("height")));
			zoneItem.setTop_margin(cursor.getDouble(cursor
					.getColumnIndex("top_margin")));
			zoneItem.setLeft_margin(cursor.getDouble(cursor
					.getColumnIndex("left_margin")));
			zoneItem.setLayout_id(cursor.getLong(cursor
					.getColumnIndex("layout_id")));
			zoneItem.setName(cursor.getString(cursor.getColumnIndex("name")));
			zoneItem.setPlaylist_id(cursor.getLong(cursor
					.getColumnIndex("playlist_id")));
			zoneItem.setPlaylist_name(cursor.getString(cursor
					.getColumnIndex("playlist_name")));
			zoneItem.setCreate_time(new DateTime(cursor.getLong(cursor
					.getColumnIndex("create_time"))));
			zoneItem.setUpdate_time(new DateTime(cursor.getLong(cursor
					.getColumnIndex("update_time"))));

			cursor.close();

			return zoneItem;
		} catch (SQLiteException e) {
			Log.e("SQL", e.toString());
		} catch (Exception e) {
			Log.e("DB", e.toString());
		}

		return null;
	}

	/**
	 * No-argument overload: a null where clause removes every gallery row. Returns true only if
	 * the table held at least one row.
	 */
	public boolean deleteGallery() {
		return database.delete("gallery", null, null) > 0;
	}

    /**
     * Removes every media row. Returns false when the table was already empty.
     */
    public boolean deleteMedia() {
        return database.delete("media", null, null) > 0;
    }

    /**
     * Removes every playlist row. Returns true if any were deleted.
     */
    public boolean deletePlaylist() {
        return database.delete("playlist", null, null) > 0;
    }

    /**
     * Removes every template row. Zones that refer to those templates through template_id are not
     * removed here.
     */
    public boolean deleteTemplate() {
        return database.delete("template", null, null) > 0;
    }

}
