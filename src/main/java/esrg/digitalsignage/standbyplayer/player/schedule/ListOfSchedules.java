package esrg.digitalsignage.standbyplayer.player.schedule;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for holding
 * the list of schedules
 */

public class ListOfSchedules {

    public final List<Schedule> all = new ArrayList<>();
    public static ListOfSchedules listOfSchedulesInstance;
    public List<Schedule> scheduleList = new ArrayList<Schedule>();
    public static boolean isFinished;

    /**
     * Instance of ListOfSchedules
     *
     * @param context app context
     * @return ListOfSchedules handler object
     */
    public static ListOfSchedules getInstance(
            @SuppressWarnings("UnusedParameters") Context context) {
        if (listOfSchedulesInstance == null) {
            listOfSchedulesInstance = new ListOfSchedules();
        }

        return listOfSchedulesInstance;
    }

    /**
     * Constructor method for the ListOfSchedules handler class
     */
    private ListOfSchedules() {
        super();
    }

    /**
     * getter method for schedule
     *
     * @return Schedule object
     */
    public List<Schedule> getList() {
        return this.scheduleList;
    }

    /**
     * setter method for schedule
     *
     * @param myScheduleList scheduleList object
     */
    public void setList(List<Schedule> myScheduleList) {
        this.scheduleList = myScheduleList;
    }


}
