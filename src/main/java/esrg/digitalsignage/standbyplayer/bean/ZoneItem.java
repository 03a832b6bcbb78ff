package esrg.digitalsignage.standbyplayer.bean;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import esrg.digitalsignage.standbyplayer.db.DatabaseControl;
import esrg.digitalsignage.standbyplayer.player.TemplatePlayer;
import esrg.digitalsignage.standbyplayer.player.mediaTypePlayers.CameraPlayer;
import esrg.digitalsignage.standbyplayer.player.mediaTypePlayers.ImagePlayer;
import esrg.digitalsignage.standbyplayer.player.mediaTypePlayers.VideoPlayer;
import esrg.digitalsignage.standbyplayer.player.mediaTypePlayers.VideoPlayerUpdated;
import esrg.digitalsignage.standbyplayer.player.mediaTypePlayers.WebPagePlayer;
import esrg.digitalsignage.standbyplayer.player.mediaTypePlayers.WebPlayer;
import esrg.digitalsignage.standbyplayer.services.trigger.GpioTriggerService;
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

/**
 * Class that holds the Zone Item Data and Objects
 * 
 * <p>
 * With this class we can add, update, delete a ZoneItem
 * database and when necessary transform It to a JSONObject or 
 * viceversa.
 * 
 */
public class ZoneItem
{

    /**
     * Intent action for the change broadcast; receivers must register for this same string.
     */
    public static final String                             BROADCAST_ZONES_ITEM_CHANGED = "zones_db_changed";
    private long                                           id;
    public long                                            template_id;
    private String                                         name;
    private double                                         width;
    private double                                         height;
    private double                                         top_margin;
    private double                                         left_margin;
    private long                                           layout_id;
    private long                                           playlist_id;
    private String                                         playlist_name;
    private DateTime                                       create_time;
    private DateTime                                       update_time;
    public long                                            initTime;
    public String                                          lastUrl;
    public long                                            triggerTime    = 0;
    public TemplatePlayer.TriggerReceiver                  triggerReceiver;
    public int                                             counter;
    public int                                             counterForNoMedia;

    public Runnable                                        runnable;
    public Handler                                         runOnceHandler, triggerHandler;
    public TextView                                        textViewWarningContentDescription;
    public View                                            viewWait;
    public VideoPlayer                                     videoPlayer;
    public ImagePlayer                                     imagePlayer;
    public WebPlayer                                       webPlayer;
    public WebPagePlayer                                   webPagePlayer;
    public VideoPlayerUpdated                              videoPlayerUpdated;
    public ViewFlipper                                     viewFlipper;
    public CameraPlayer                                    cameraPlayer;
    public MediaItem                                       mediaItem, itemToPlay, nextItemToPlay;
    public GpioTriggerService                              gpioTriggerService;

    public volatile int                                    nonEligible;
    public int                                             transition     = 0;
    public int                                             gpioTypeMedia  = 0;
    public Boolean                                         noContentZone;
    /**
     * Each instance owns its own list. The load and parse methods fill the list of the instance
     * they are called on, not a shared one.
     */
    public List<ZoneItem>                                 all            = new ArrayList<ZoneItem>();

    /**
     * Method to parse a JSON object into the class data
     * 
     * @param jsonObject
     * @return Zone Item
     */
    public static ZoneItem parseJSONStatic(String jsonObject, Context context)
    {
        ZoneItem item = new ZoneItem();
        // The pattern needs the literal T, three-digit milliseconds and a numeric offset such as
        // +0000.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); // Standard date format to be parsed

        try
        {
            // Fields are filled in order. If a key is missing, the fields after it keep their
            // defaults (0 or null) and the partly filled item is still returned.
            JSONObject json = new JSONObject(jsonObject);

            item.name = json.getString("name");
            // A value that does not match the pattern makes Joda throw IllegalArgumentException.
            // It is not a JSONException, so it is not caught here and reaches the caller.
            item.update_time = fmt.parseDateTime(json.getString("update_time"));
            item.width = json.getDouble("width");
            item.height = json.getDouble("height");
            item.top_margin = json.getDouble("top_margin");
            item.left_margin = json.getDouble("left_margin");
            item.playlist_id = json.getLong("playlist_id");
        }
        catch(JSONException e)
        {
            // The tag is the caller's context class name, not ZoneItem.
            Utils.writeToLog(context,context.getClass().getName(), e.toString());
            Log.i("MSG", "jsonStatic - JSONException " + e.getCause());
        }
        return item;
    }

    /**
     * Method to broadcast the database intent state
     * 
     * @param activity
     */
    private void broadcastDBChanged(Context activity)
    {
        Intent broadcastIntent = new Intent(BROADCAST_ZONES_ITEM_CHANGED);
        try
        {
            // Any failure to send is logged and swallowed, so the database change already made by
            // the caller stands either way.
            activity.sendBroadcast(broadcastIntent);
        }
        catch(Exception e)
        {
            Utils.writeToLog(activity,ZoneItem.class.getName(), e.toString());
        }
    }

    /**
     * Method to add the new Zone Item to the database
     * 
     * @param activity
     */
    public void addItem(Context activity)
    {
        DatabaseControl control = new DatabaseControl(activity);
        control.open();
        control.addZones(this);
        control.close();

        // One broadcast per stored zone. Parsing n zones in parseJSONArray sends n broadcasts for
        // the zones plus those from the playlist writes.
        broadcastDBChanged(activity);
    }

    /**
     * Method to delete the Zone Item to the database
     * 
     * @param activity
     * @param zoneID
     */
    public void deleteItem(Context activity,long zoneID)
    {
        DatabaseControl control = new DatabaseControl(activity);
        control.open();
        control.deleteZones(zoneID);
        control.close();

        // Receivers are notified even when no row matched zoneID.
        broadcastDBChanged(activity);
    }

    /**
     * Method to obtain the list of zones
     * 
     * @return List of Zone Item
     */
    public List<ZoneItem> getAll()
    {
        return all;
    }

    /**
     * Method to obtain Zone Create DateTime
     * 
     * @return the create_time DateTime
     */
    public DateTime getCreate_time()
    {
        return create_time;
    }

    /**
     * Method to obtain Zone Height
     * 
     * @return the height
     */
    public double getHeight()
    {
        return height;
    }

    /**
     * Method to obtain Zone ID
     * 
     * @return the id
     */
    public long getId()
    {
        return id;
    }

    /**
     * Method to obtain Layout ID
     * 
     * @return the layout_id
     */
    public long getLayout_id()
    {
        return layout_id;
    }

    /**
     * Method to obtain the left margin
     * 
     * @return the left_margin
     */
    public double getLeft_margin()
    {
        return left_margin;
    }

    /**
     * Method to obtain the Zone Name
     * 
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Method to obtain the Playlist ID
     * 
     * @return the playlist_id
     */
    public long getPlaylist_id()
    {
        return playlist_id;
    }

    /**
     * Method to obtain the Playlist Name
     * 
     * @return the playlist_name
     */
    public String getPlaylist_name()
    {
        return playlist_name;
    }

    /**
     * Method to obtain the Runnable Object
     * 
     * @return the runnable
     */
    public Runnable getRunnable()
    {
        return runnable;
    }

    /**
     * Method to obtain the Template ID
     * 
     * @return the template_id
     */
    public long getTemplate_id()
    {
        return template_id;
    }

    /**
     * Method to obtain the Top Margin
     * 
     * @return the top_margin
     */
    public double getTop_margin()
    {
        return top_margin;
    }

    /**
     * Method to obtain the update DateTime
     * 
     * @return the update_time
     */
    public DateTime getUpdate_time()
    {
        return update_time;
    }

    /**
     * Method to obtain the Zone Width
     * 
     * @return the width
     */
    public double getWidth()
    {
        return width;
    }

    /**
     * Method to load all the Zone Items from database
     * 
     * @param activity
     * @param filter
     */
    public void loadAllLocalitems(Context activity, String filter)
    {
        DatabaseControl control = new DatabaseControl(activity);

        control.open();
        Cursor objectCursor = control.fetchAllZonesItem(filter);

        // An empty result leaves the list empty.
        all.clear();
        if(objectCursor.moveToFirst())
        {
            do
            {
                ZoneItem objectItem = new ZoneItem();
                // getColumnIndex returns -1 for a column the query did not select, so every name
                // here must appear in the fetchAllZonesItem result.
                objectItem.id = objectCursor.getLong(objectCursor.getColumnIndex("id"));
                objectItem.template_id = objectCursor.getLong(objectCursor.getColumnIndex("template_id"));
                objectItem.width = objectCursor.getDouble(objectCursor.getColumnIndex("width"));
                objectItem.height = objectCursor.getDouble(objectCursor.getColumnIndex("height"));
                objectItem.top_margin = objectCursor.getDouble(objectCursor.getColumnIndex("top_margin"));
                objectItem.left_margin = objectCursor.getDouble(objectCursor.getColumnIndex("left_margin"));
                objectItem.layout_id = objectCursor.getLong(objectCursor.getColumnIndex("layout_id"));
                objectItem.name = objectCursor.getString(objectCursor.getColumnIndex("name"));
                objectItem.playlist_id = objectCursor.getLong(objectCursor.getColumnIndex("playlist_id"));
                objectItem.playlist_name = objectCursor.getString(objectCursor.getColumnIndex("playlist_name"));
                // Timestamps are stored as epoch milliseconds in a long column.
                objectItem.create_time = new DateTime(objectCursor.getLong(objectCursor.getColumnIndex("create_time")));
                objectItem.update_time = new DateTime(objectCursor.getLong(objectCursor.getColumnIndex("update_time")));
                all.add(objectItem);

            }while(objectCursor.moveToNext());
        }
        objectCursor.close();
        control.close();
    }

    /**
     * Method to load a single full-screen Zone for the specified Playlist
     * 
     * @param playlist_id
     * @param updatedTime
     */
    public void loadZoneForPlaylist(long playlist_id, DateTime updatedTime)
    {
        // This zone has no database row, so id, template_id and layout_id stay 0.
        ZoneItem zoneItem = new ZoneItem();
        // This replaces any zones already loaded, leaving exactly one.
        all.clear();
        // Width and height 100 with zero margins are the values this player uses for a single zone
        // covering the whole template.
        zoneItem.height = 100;
        zoneItem.width = 100;
        zoneItem.left_margin = 0;
        zoneItem.top_margin = 0;
        zoneItem.name = "Zone Playlist";
        zoneItem.update_time = updatedTime;
        zoneItem.playlist_id = playlist_id;
        all.add(zoneItem);
    }

    /**
     * Method to obtain a specified Zone by field name and value
     *  
     * @param activity
     * @param fieldName
     * @param fieldValue
     * @return True if exists, else False
     */
    public boolean localItemByField(Context activity, String fieldName, String fieldValue)
    {
        Boolean findItem = false;

        DatabaseControl control = new DatabaseControl(activity);
        control.open();
        
        ZoneItem item = control.zoneItemByField(fieldName, fieldValue);

        // On a miss, this object keeps its previous values and only false signals the failure.
        if(item != null)
        {
            // Only the stored columns are copied. Player objects, handlers and counters on this
            // instance are left as they were.
            id = item.getId();
            template_id = item.getTemplate_id();
            name = item.getName();
            width = item.getWidth();
            height = item.getHeight();
            top_margin = item.getTop_margin();
            left_margin = item.getLeft_margin();
            layout_id = item.getLayout_id();
            playlist_id = item.getPlaylist_id();
            playlist_name = item.getPlaylist_name();
            create_time = item.getCreate_time();
            update_time = item.getUpdate_time();
            
            findItem = true;
        }
        control.close();
        return findItem;
    }

    /**
     * Method to obtain specified id Zone 
     * 
     * @param activity
     * @param zoneID
     * @return True if exists, else false
     */
    public boolean localItemById(Context activity, long zoneID)
    {
        Boolean findItem = false;

        DatabaseControl control = new DatabaseControl(activity);
        control.open();
        
        ZoneItem item = control.zoneItemById(zoneID);
        if(item != null)
        {
            // Same copy as localItemByField; the runtime player fields are not touched.
            id = item.getId();
            template_id = item.getTemplate_id();
            name = item.getName();
            width = item.getWidth();
            height = item.getHeight();
            top_margin = item.getTop_margin();
            left_margin = item.getLeft_margin();
            layout_id = item.getLayout_id();
            playlist_id = item.getPlaylist_id();
            playlist_name = item.getPlaylist_name();
            create_time = item.getCreate_time();
            update_time = item.getUpdate_time();
            
            findItem = true;
        }
        
        control.close();
        return findItem;
    }

    /**
     * Method to parse a JSONArray into the class data
     * 
     * @param template_id
     * @param folder
     * @param jsonObject
     * @param activity
     */
    public void parseJSONArray(long template_id, String folder, String jsonObject, Context activity)
    {

        // This format expects a space between date and time with no milliseconds or offset, unlike
        // the ISO pattern in parseJSONStatic.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC); // Standard date format to be parsed
        
        PlaylistItem playlistFromJson = new PlaylistItem();

        try
        {
            // objItem, folder and fmt are read inside the anonymous PlaylistItem initializer, so
            // they must stay final or effectively final or this will not compile.
            final JSONObject json = new JSONObject(jsonObject);
            final JSONArray zones = json.getJSONArray("zones");

            for(int i = 0; i < zones.length(); i++)
            {
                try
                {
                    final JSONObject objItem = zones.getJSONObject(i);

                    final ZoneItem item = new ZoneItem();
                    item.id = objItem.getLong("id");
                    item.name = objItem.getString("name");
                    item.create_time = fmt.parseDateTime(objItem.getString("create_time"));
                    item.update_time = fmt.parseDateTime(objItem.getString("update_time"));
                    item.width = objItem.getDouble("width");
                    item.height = objItem.getDouble("height");
                    item.top_margin = objItem.getDouble("top_margin");
                    item.left_margin = objItem.getDouble("left_margin");
                    item.layout_id = objItem.getLong("layout_id");
                    item.playlist_id = objItem.getLong("playlist_id");
                    item.playlist_name = objItem.getString("playlist_name");
                    // template_id comes from the caller, not from the JSON.
                    item.template_id = template_id;
                    
                    final PlaylistItem zonePlaylist = new PlaylistItem()
                    {
                        {
                            id = objItem.getLong("playlist_id");
                            name = objItem.getString("playlist_name");
                            mediaDir = folder;
                            // The playlist's create and update times are copied from the zone's
                            // own timestamps; the JSON carries no separate playlist times.
                            createTime = fmt.parseDateTime(objItem.getString("create_time"));
                            updateTime = fmt.parseDateTime(objItem.getString("update_time"));
                        }
                    };

                    // This lookup runs on this object, not on item. When the row exists it
                    // overwrites this object's own fields with the stored values. item keeps the
                    // values parsed from JSON and is what gets written.
                    if(localItemById(activity, item.getId()) == false)
                    {
                        item.addItem(activity);
                    }
                    else
                    {
                        item.updateItem(activity);
                    }
                    playlistFromJson.all.add(zonePlaylist);

                }
                catch(JSONException | IllegalArgumentException e)
                {
                    Utils.writeToLog(activity,getClass().getName(), e.toString());
                }
            }

            // Playlists are written only after every zone has been processed, one add or update
            // per zone that parsed.
            for(int playlistItemIndex = 0; playlistItemIndex < playlistFromJson.all.size(); playlistItemIndex++)
            {
                if(playlistFromJson.localItemById(activity, playlistFromJson.all.get(playlistItemIndex).getId()) == false)
                {
                    playlistFromJson.all.get(playlistItemIndex).addItem(activity);
                }
                else
                {
                    playlistFromJson.all.get(playlistItemIndex).updateItem(activity);
                }
            }
            // Nothing in this method fills all. It holds whatever an earlier loadAllLocalitems or
            // loadZoneForPlaylist left there, and each entry goes through addItem with no
            // existence check.
            for(int i = 0; i < all.size(); i++)
            {
                all.get(i).addItem(activity);
            }
        }
        catch(JSONException e)
        {
            Utils.writeToLog(activity,ZoneItem.class.getName(), e.toString());
        }
    }
    /**
     * Method to set the Zone create time date
     * 
     * @param create_time the create_time to set
     */

    public void setCreate_time(DateTime create_time)
    {
        this.create_time = create_time;
    }

    /**
     * Method to set the Zone Height
     * 
     * @param height the height to set
     */
    public void setHeight(double height)
    {
        this.height = height;
    }

    /**
     * Method to set the Zone id
     * 
     * @param id the id to set
     */
    public void setId(long id)
    {
        this.id = id;
    }

    /**
     * Method to set the Zone Layout id
     * 
     * @param layout_id the layout_id to set
     */
    public void setLayout_id(long layout_id)
    {
        this.layout_id = layout_id;
    }

    /**
     * Method to set the left Margin
     * 
     * @param left_margin the left_margin to set
     */
    public void setLeft_margin(double left_margin)
    {
        this.left_margin = left_margin;
    }

    /**
     * Method to set the Zone name
     * 
     * @param name the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Method to set the Zone playlist id
     * 
     * @param playlist_id the playlist_id to set
     */
    public void setPlaylist_id(long playlist_id)
    {
        this.playlist_id = playlist_id;
    }

    /**
     * Method to set the Zone playlist name
     * 
     * @param playlist_name the playlist_name to set
     */
    public void setPlaylist_name(String playlist_name)
    {
        this.playlist_name = playlist_name;
    }

    /**
     * Method to set the Zone Runnable
     * 
     * @param runnable
     */
    public void setRunnable(Runnable runnable)
    {
        this.runnable = runnable;
    }

    /**
     * Method to set the Zone template id
     * 
     * @param template_id the template_id to set
     */
    public void setTemplate_id(long template_id)
    {
        this.template_id = template_id;
    }

    /**
     * Method to set the top Margin 
     * 
     * @param top_margin the top_margin to set
     */
    public void setTop_margin(double top_margin)
    {
        this.top_margin = top_margin;
    }

    /**
     * Method to set the Zone update time date
     * 
     * @param update_time the update_time to set
     */
    public void setUpdate_time(DateTime update_time)
    {
        this.update_time = update_time;
    }

    /**
     * Method to set the Zone width
     * 
     * @param width the width to set
     */
    public void setWidth(double width)
    {
        this.width = width;
    }

    /**
     * Method to transform ZoneItem into JSONObject
     * 
     * @return Json Object
     */
    public JSONObject toJSONObject()
    {

        // The object is created before any put can throw. The result is therefore never null, but
        // a put that fails (a NaN or infinite width, for example) leaves the later keys out.
        JSONObject jsonObject = null;
        try
        {
            jsonObject = new JSONObject();

            jsonObject.put("id", id);
            jsonObject.put("name", name);
            // DateTime is stored as an object, so its text form is only produced when the JSON is
            // serialised.
            jsonObject.put("create_time", create_time);
            jsonObject.put("update_time", update_time);
            jsonObject.put("width", width);
            jsonObject.put("height", height);
            jsonObject.put("top_margin", top_margin);
            jsonObject.put("left_margin", left_margin);
            jsonObject.put("layout_id", layout_id);
            jsonObject.put("playlist_id", playlist_id);
            jsonObject.put("playlist_name", playlist_name);
        }
        catch(JSONException e)
        {
            // Json exception
        }
        return jsonObject;
    }

    /**
     * Method to update the Zone to the Database
     * 
     * @param activity
     */
    public void updateItem(Context activity)
    {
        DatabaseControl control = new DatabaseControl(activity);
        control.open();
        control.updateZones(this);
        control.close();

        // Sent after close, so listeners that reread the table see the updated row.
        broadcastDBChanged(activity);
    }
}
