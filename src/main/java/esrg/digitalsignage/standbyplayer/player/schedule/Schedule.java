/*
 * Holds one schedule entry: media id, start and end time strings and file name, with getters,
 * setters and a JSON form. The time strings are compared as text by MakeScheduleService and
 * written to the schedule file.
 */
package esrg.digitalsignage.standbyplayer.player.schedule;

import org.json.JSONException;
import org.json.JSONObject;

public class Schedule {
    String startTime;
    String endTime;
    public Long id;
    String fileName;

    public Schedule(long mediaId, String StartTime, String EndTime, String FileName)
    {
        startTime = StartTime;
        endTime = EndTime;
        id=mediaId;
        fileName=FileName;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getFileName() {
        return fileName;
    }

    public Long getId() {
        return id;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * Puts startTime, endTime and id but not fileName. If a put throws, the partly filled object
     * is still returned.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("startTime", this.startTime);
            obj.put("endTime", this.endTime);
            obj.put("id", this.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }
}
