/*
 * Defines and creates the SQLite schema for the player's local store: six tables named gallery,
 * playlist, media, proof_of_play, template and zones. Other code can use the public name constants
 * to address these tables and columns. The constructor only records the file name and version.
 * SQLiteOpenHelper opens the file lazily on the first getDatabase call, and then runs onCreate on
 * a new file or onUpgrade when the stored version is lower than DATABASE_VERSION. Each column name
 * exists both as a constant and inside a CREATE string built from it, so renaming a constant
 * renames the column only in newly created tables.
 */
package esrg.digitalsignage.standbyplayer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * File name of the database in the app's database directory; changing it makes the helper open
	 * a new, empty file and leaves the old one in place.
	 */
	public static final String STANDBYPLAYER_DB_NAME = "standbyplayer_db";
	/**
	 * Raising this number makes every existing install run onUpgrade on its next open, which wipes
	 * all tables; setting it below an installed version makes SQLiteOpenHelper call onDowngrade,
	 * whose inherited default throws.
	 */
	private static final int DATABASE_VERSION = 61;

	public static final String GALLERY_TABLE_NAME = "gallery";
	public static final String GALLERY_ID = "id";
	public static final String GALLERY_FILENAME = "filename";
	public static final String GALLERY_REAL_FILENAME = "real_filename";
	public static final String GALLERY_FILESIZE = "filesize";
	public static final String GALLERY_CREATE_TIME = "create_time";
	public static final String GALLERY_UPDATE_TIME = "update_time";
	public static final String GALLERY_USER_ID = "user_id";
	public static final String GALLERY_DOWNLOAD_ATTEMPTS = "download_attempts";
	public static final String GALLERY_TYPE = "type";
	public static final String GALLERY_MD5 = "md5";
	public static final String GALLERY_URL = "url";
	/**
	 * Concatenation yields e.g. "CREATE TABLE gallery ( id INTEGER primary key autoincrement
	 * ,filename TEXT  ,real_filename TEXT ...". The stray spaces are harmless to SQLite. NUMERIC
	 * gives the time columns numeric affinity, so text that looks like a number is stored as an
	 * integer or real.
	 */
	private static final String GALLERY_TABLE_CREATE = "CREATE TABLE "
			+ GALLERY_TABLE_NAME
			+ " ( "
			+ GALLERY_ID
			+ " INTEGER primary key autoincrement "
			+ " ,"
			+ GALLERY_FILENAME
			+ " TEXT "
			+ " ,"
			+ GALLERY_REAL_FILENAME
			+ " TEXT "
			+ " ,"
			+ GALLERY_FILESIZE
			+ " INTEGER "
			+ " ,"
			+ GALLERY_CREATE_TIME
			+ " NUMERIC "
			+ " ,"
			+ GALLERY_UPDATE_TIME
			+ " NUMERIC "
			+ " ,"
			+ GALLERY_USER_ID
			+ " INTEGER "
			+ " ,"
			+ GALLERY_DOWNLOAD_ATTEMPTS
			+ " INTEGER "
			+ " ,"
			+ GALLERY_TYPE
			+ " INTEGER "
			+ " ,"
			+ GALLERY_MD5
			+ " TEXT "
			+ " ," + GALLERY_URL + " TEXT " + " );";

	public static final String PLAYLIST_TABLE_NAME = "playlist";
	public static final String PLAYLIST_ID = "id";
	public static final String PLAYLIST_NAME = "name";
	public static final String PLAYLIST_MEDIA_DIR = "media_dir";
	public static final String PLAYLIST_CREATE_TIME = "create_time";
	public static final String PLAYLIST_UPDATE_TIME = "update_time";
	public static final String PLAYLIST_SYNC = "sync";
	/**
	 * The sync column is declared TEXT, so whatever value callers write is kept as text rather
	 * than converted to a number.
	 */
	private static final String PLAYLIST_TABLE_CREATE = "CREATE TABLE "
			+ PLAYLIST_TABLE_NAME
			+ " ( "
			+ PLAYLIST_ID
			+ " INTEGER primary key autoincrement "
			+ " ,"
			+ PLAYLIST_NAME
			+ " TEXT "
			+ " ,"
			+ PLAYLIST_MEDIA_DIR
			+ " TEXT "
			+ " ,"
			+ PLAYLIST_CREATE_TIME
			+ " NUMERIC "
			+ " ,"
			+ PLAYLIST_UPDATE_TIME
			+ " NUMERIC "
			+ " ,"
			+ PLAYLIST_SYNC + " TEXT " + " );";

	public static final String MEDIA_TABLE_NAME = "media";
	public static final String MEDIA_ID = "id";
	public static final String MEDIA_PLAYLIST_ID = "playlist_id";
	public static final String MEDIA_TEMPLATE_ID = "template_id";
	public static final String MEDIA_DAYS = "days";
	public static final String MEDIA_WEEK_DAYS = "week_days";
	public static final String MEDIA_MONTH_WEEKS = "month_weeks";
	public static final String MEDIA_YEAR_MONTHS = "year_months";
	public static final String MEDIA_GALLERY_ID = "gallery_id";
	public static final String MEDIA_CREATE_TIME = "create_time";
	public static final String MEDIA_UPDATE_TIME = "update_time";
	public static final String MEDIA_TRANSITION = "transition";
	public static final String MEDIA_PLAYTIME = "playtime";
	public static final String MEDIA_PLAYTIME_MS = "playtimeMS";
	public static final String MEDIA_ITEM = "item";
	public static final String MEDIA_FILE_NAME = "file_name";
	public static final String MEDIA_TYPE = "type";
	public static final String MEDIA_START_DATE_TIME = "start_date_time";
	public static final String MEDIA_END_DATE_TIME = "end_date_time";
	public static final String MEDIA_START_DATE_TIME_ENABLED = "start_date_time_enabled";
	public static final String MEDIA_END_DATE_TIME_ENABLED = "end_date_time_enabled";
	public static final String MEDIA_SHORTCUT_URL = "shortcut_url";
	public static final String MEDIA_URL = "url";
	public static final String MEDIA_PLAY_AT_TIME_WINDOW = "play_at_time_window";
	public static final String MEDIA_PLAY_AT_START = "play_at_start";
	public static final String MEDIA_PLAY_AT_END = "play_at_end";
	public static final String MEDIA_RUN_ONCE = "run_once";
	public static final String MEDIA_RUN_ONCE_DATETIME = "run_once_datetime";
	public static final String MEDIA_TRIGGER = "dsatrigger";
	public static final String MEDIA_TRIGGER_SMDT_GPIO = "trigger_smdt_gpio";
	public static final String MEDIA_TRIGGER_TYPE = "trigger_type_id";
	public static final String MEDIA_TRIGGER_BEHAVIOUR = "trigger_behaviour_id";
	public static final String MEDIA_TRIGGER_PROPERTY = "trigger_property";
	public static final String MEDIA_TRIGGER_PRIORITY = "trigger_priority";
	public static final String MEDIA_TRIGGER_BLACKOUT = "trigger_blackout";
	public static final String MEDIA_WEEK_RECURRENCE = "week_recurrence";
	/**
	 * The column order in this statement is not the order of the constants above. For example,
	 * days, week_days, month_weeks and year_months come after play_at_end here. Any cursor read by
	 * position must follow this statement, not the constant list.
	 */
	private static final String MEDIA_TABLE_CREATE = "CREATE TABLE "
			+ MEDIA_TABLE_NAME
			+ " ( "
			+ MEDIA_ID
			+ " INTEGER primary key autoincrement "
			+ " ,"
			+ MEDIA_PLAYLIST_ID
			+ " INTEGER "
			+ " ,"
			+ MEDIA_TEMPLATE_ID
			+ " INTEGER "
			+ " ,"
			+ MEDIA_GALLERY_ID
			+ " INTEGER "
			+ " ,"
			+ MEDIA_CREATE_TIME
			+ " NUMERIC "
			+ " ,"
			+ MEDIA_UPDATE_TIME
			+ " NUMERIC "
			+ " ,"
			+ MEDIA_TRANSITION
			+ " INTEGER "
			+ " ,"
			+ MEDIA_PLAYTIME
			+ " NUMERIC "
			+ " ,"
			+ MEDIA_PLAYTIME_MS
			+ " INTEGER "
			+ " ,"
			+ MEDIA_ITEM
			+ " INTEGER "
			+ " ,"
			+ MEDIA_FILE_NAME
			+ " TEXT "
			+ " ,"
			+ MEDIA_TYPE
			+ " INTEGER "
			+ " ,"
			+ MEDIA_START_DATE_TIME
			+ " NUMERIC "
			+ " ,"
			+ MEDIA_END_DATE_TIME
			+ " NUMERIC "
			+ " ,"
			+ MEDIA_START_DATE_TIME_ENABLED
			+ " INTEGER "
			+ " ,"
			+ MEDIA_END_DATE_TIME_ENABLED
			+ " INTEGER "
			+ " ,"
			+ MEDIA_SHORTCUT_URL
			+ " TEXT "
			+ " ,"
			+ MEDIA_URL
			+ " TEXT "
			+ " ,"
			+ MEDIA_PLAY_AT_TIME_WINDOW
			+ " INTEGER "
			+ " ,"
			+ MEDIA_PLAY_AT_START
			+ " NUMERIC "
			+ " ,"
			+ MEDIA_PLAY_AT_END
			+ " NUMERIC "
			+ " ,"
			+ MEDIA_DAYS
			+ " NUMERIC "
			+ " ,"
			+ MEDIA_WEEK_DAYS
			+ " NUMERIC "
			+ " ,"
			+ MEDIA_MONTH_WEEKS
			+ " NUMERIC "
			+ " ,"
			+ MEDIA_YEAR_MONTHS
			+ " NUMERIC "
			+ " ,"
			+ MEDIA_RUN_ONCE
			+ " NUMERIC "
			+ " ,"
			+ MEDIA_RUN_ONCE_DATETIME
			+ " NUMERIC "
			+ " ,"
			+ MEDIA_TRIGGER
			+ " INTEGER "
			+ " ,"
			+ MEDIA_TRIGGER_SMDT_GPIO
			+ " NUMERIC "
			+ " ,"
			+ MEDIA_TRIGGER_TYPE
			+ " INTEGER "
			+ " ,"
			+ MEDIA_TRIGGER_BEHAVIOUR
			+ " INTEGER "
			+ " ,"
			+ MEDIA_TRIGGER_PROPERTY
			+ " TEXT "
			+ " ,"
			+ MEDIA_TRIGGER_PRIORITY
			+ " INTEGER "
			+ " ,"
			+ MEDIA_TRIGGER_BLACKOUT
			+ " INTEGER "
			+ " ,"
			+ MEDIA_WEEK_RECURRENCE + " INTEGER " + " );";

	public static final String PROOF_OF_PLAY_TABLE_NAME = "proof_of_play";
	public static final String PROOF_OF_PLAY_ID = "id";
	public static final String PROOF_OF_PLAY_DURATION = "duration";
	public static final String PROOF_OF_PLAY_MEDIA_ID = "media_id";
	public static final String PROOF_OF_PLAY_PLAYLIST_ID = "playlist_id";
	public static final String PROOF_OF_PLAY_GALLERY_ID = "gallery_id";
	public static final String PROOF_OF_PLAY_REG_DATE = "reg_date";
	/**
	 * Media, playlist and gallery ids are plain INTEGER columns with no foreign key, so rows keep
	 * whatever ids were written even after those records are deleted.
	 */
	private static final String PROOF_OF_PLAY_TABLE_CREATE = "CREATE TABLE "
			+ PROOF_OF_PLAY_TABLE_NAME
			+ " ( "
			+ PROOF_OF_PLAY_ID
			+ " INTEGER primary key autoincrement "
			+ " ,"
			+ PROOF_OF_PLAY_DURATION
			+ " INTEGER "
			+ " ,"
			+ PROOF_OF_PLAY_MEDIA_ID
			+ " INTEGER "
			+ " ,"
			+ PROOF_OF_PLAY_PLAYLIST_ID
			+ " INTEGER "
			+ " ,"
			+ PROOF_OF_PLAY_GALLERY_ID
			+ " INTEGER "
			+ " ,"
			+ PROOF_OF_PLAY_REG_DATE + " NUMERIC " + " );";

	public static final String TEMPLATE_TABLE_NAME = "template";
	public static final String TEMPLATE_ID = "id";
	public static final String TEMPLATE_NAME = "name";
	public static final String TEMPLATE_REG_DATE = "reg_date";
	public static final String TEMPLATE_UPDATE_TIME = "update_time";
	public static final String TEMPLATE_WIDTH = "width";
	public static final String TEMPLATE_HEIGHT = "height";
	public static final String TEMPLATE_COLOR1 = "color1";
	public static final String TEMPLATE_GALLERY_ID = "gallery_id";
	public static final String TEMPLATE_MEDIA_DIR = "media_dir";
	/**
	 * Unlike the other tables, id here is INTEGER primary key without autoincrement. It becomes
	 * the rowid, so an id supplied on insert is stored as given, while an omitted id gets one more
	 * than the current maximum and may reuse a deleted highest id.
	 */
	private static final String TEMPLATE_TABLE_CREATE = "CREATE TABLE "
			+ TEMPLATE_TABLE_NAME + " ( " + TEMPLATE_ID
			+ " INTEGER primary key," + TEMPLATE_NAME + " TEXT " + ","
			+ TEMPLATE_REG_DATE + " NUMERIC " + "," + TEMPLATE_UPDATE_TIME
			+ " NUMERIC " + "," + TEMPLATE_WIDTH + " FLOAT " + ","
			+ TEMPLATE_HEIGHT + " FLOAT " + "," + TEMPLATE_COLOR1 + " TEXT "
			+ "," + TEMPLATE_GALLERY_ID + " INTEGER " + " ,"
			+ TEMPLATE_MEDIA_DIR + " TEXT " + ");";

	public static final String ZONES_TABLE_NAME = "zones";
	public static final String ZONES_ID = "id";
	public static final String ZONES_TEMPLATE_ID = "template_id";
	public static final String ZONES_WIDTH = "width";
	public static final String ZONES_HEIGHT = "height";
	public static final String ZONES_TOP_MARGIN = "top_margin";
	public static final String ZONES_LEFT_MARGIN = "left_margin";
	public static final String ZONES_LAYOUT_ID = "layout_id";
	public static final String ZONES_NAME = "name";
	public static final String ZONES_PLAYLIST_ID = "playlist_id";
	public static final String ZONES_PLAYLIST_NAME = "playlist_name";
	public static final String ZONES_CREATE_TIME = "create_time";
	public static final String ZONES_UPDATE_TIME = "update_time";
	/**
	 * Zones has no row id key of its own. Its key is the triple (id, template_id, playlist_id), so
	 * one zone id may repeat across templates or playlists, but inserting the same triple twice
	 * fails the uniqueness check. SQLite checks the template reference only when foreign key
	 * support is enabled on the connection, and nothing in this class enables it.
	 */
	private static final String ZONES_TABLE_CREATE = "CREATE TABLE "
			+ ZONES_TABLE_NAME
			+ " ( "
			+ ZONES_ID
			+ " INTEGER"
			+ " ,"
			+ ZONES_TEMPLATE_ID
			+ " INTEGER "
			+ " ,"
			+ ZONES_WIDTH
			+ " FLOAT"
			+ " ,"
			+ ZONES_HEIGHT
			+ " FLOAT"
			+ " ,"
			+ ZONES_TOP_MARGIN
			+ " FLOAT"
			+ " ,"
			+ ZONES_LEFT_MARGIN
			+ " FLOAT"
			+ " ,"
			+ ZONES_LAYOUT_ID
			+ " INTEGER "
			+ " ,"
			+ ZONES_NAME
			+ " TEXT "
			+ " ,"
			+ ZONES_PLAYLIST_ID
			+ " INTEGER "
			+ " ,"
			+ ZONES_PLAYLIST_NAME
			+ " TEXT "
			+ " ,"
			+ ZONES_CREATE_TIME
			+ " NUMERIC "
			+ " ,"
			+ ZONES_UPDATE_TIME
			+ " NUMERIC,"
			+ " PRIMARY KEY (" + ZONES_ID + "," + ZONES_TEMPLATE_ID + ","
			+ ZONES_PLAYLIST_ID + " )," + "FOREIGN KEY ("
			+ ZONES_TEMPLATE_ID + " ) REFERENCES " + TEMPLATE_TABLE_NAME
			+ " ( " + TEMPLATE_ID + "));";

	/**
	 * A null cursor factory selects the default cursor type; no file is opened or created until
	 * the first database request.
	 */
	public DatabaseHelper(Context context) {
		super(context, STANDBYPLAYER_DB_NAME, null, DATABASE_VERSION);
	}

	/**
	 * getReadableDatabase returns the helper's cached connection, which is writable unless the
	 * file can only be opened read-only. This means callers can normally write through it.
	 */
	public SQLiteDatabase getDatabase() {
		return this.getReadableDatabase();
	}

	/**
	 * Runs only when the database file has no stored version. SQLiteOpenHelper wraps it in a
	 * transaction, so if any statement fails, no table is kept and the next open tries again.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(GALLERY_TABLE_CREATE);
		database.execSQL(PLAYLIST_TABLE_CREATE);
		database.execSQL(MEDIA_TABLE_CREATE);
		database.execSQL(PROOF_OF_PLAY_TABLE_CREATE);
		database.execSQL(TEMPLATE_TABLE_CREATE);
		database.execSQL(ZONES_TABLE_CREATE);
	}

	/**
	 * Ignores oldVersion and newVersion, so every upgrade takes the same path: each table is
	 * dropped and recreated. All stored galleries, playlists, media, play records, templates and
	 * zones are lost. Keeping data would need version-specific ALTER steps here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS " + GALLERY_TABLE_NAME);
		database.execSQL(GALLERY_TABLE_CREATE);

		database.execSQL("DROP TABLE IF EXISTS " + PLAYLIST_TABLE_NAME);
		database.execSQL(PLAYLIST_TABLE_CREATE);

		database.execSQL("DROP TABLE IF EXISTS " + MEDIA_TABLE_NAME);
		database.execSQL(MEDIA_TABLE_CREATE);

		database.execSQL("DROP TABLE IF EXISTS " + PROOF_OF_PLAY_TABLE_NAME);
		database.execSQL(PROOF_OF_PLAY_TABLE_CREATE);

		database.execSQL("DROP TABLE IF EXISTS " + TEMPLATE_TABLE_NAME);
		database.execSQL(TEMPLATE_TABLE_CREATE);

		database.execSQL("DROP TABLE IF EXISTS " + ZONES_TABLE_NAME);
		database.execSQL(ZONES_TABLE_CREATE);

	}

}
