package esrg.digitalsignage.standbyplayer.player.schedule;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.bean.GalleryItem;
import esrg.digitalsignage.standbyplayer.bean.MediaItem;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

class CreateSchedule {

    private static Context appContext;
    private static ScheduleMakingTask scheduleMakingTask;

    static long creationTimeMillis;
    static boolean scheduleReady;

    static long startMillis;
    static long endMillis;
    private static DateTimeFormatter sdf = DateTimeFormat.forPattern("HH:mm:ss.SSS"); // HH = 24H format

    static void cancelScheduleCreation() {
        Log.e("Info", "Cancel create schedule.");
        if (scheduleMakingTask != null) {
            scheduleMakingTask.cancel(true);
        }
    }

    /**
     * Checks if the complete schedule is ready to use
     *
     * @return true, if the schedule is completed
     */
    static boolean isScheduleReady() {
        return scheduleReady && ListOfSchedules.getInstance(appContext).getList().size() > 0;
    }

    /**
     * Creates a list of schedules with the whole player schedule
     *
     * @param myMediaItemArrayList mediaList
     */
    static void createSchedule(Context context, final ArrayList<MediaItem> myMediaItemArrayList, final int rebootHour, final int rebootMin) {
        appContext = context;
        creationTimeMillis = System.currentTimeMillis();
        Log.e("rebootHour ", " " + rebootHour);
        Log.e("rebootMin ", " " + rebootMin);

        // get current date time in the default time zone
        DateTime myBaseDateTime = new DateTime();
        Log.i("CreateSchedule", "Today: " + myBaseDateTime);
        // get tomorrows date time
        DateTime myTomorrow = new DateTime().plusDays(1);
        Log.i("CreateSchedule", "Tomorrow: " + myTomorrow);
        // format myBaseDateTime to display easy readable time
        DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy/MM/dd");
        String currentDateAsStr = new DateTime(myBaseDateTime).toString(dateFormatter);
        // format myTomorrow to display easy readable time
        String tomorrowDateAsStr = new DateTime(myTomorrow).toString(dateFormatter);

        Log.i("CreateSchedule", "Today as string: " + currentDateAsStr);
        Log.i("CreateSchedule", "Tomorrow as string: " + tomorrowDateAsStr);

        // append the reboot time to today's and tomorrow's date
        // HH = 24H format
        String todayStartTime = currentDateAsStr + String.format(" %02d:%02d:00.000", rebootHour, rebootMin);
        String tomorrowStartTime = tomorrowDateAsStr + String.format(" %02d:%02d:00.000", rebootHour, rebootMin);

        Log.e("today ", " " + todayStartTime);
        Log.e("tomorrow ", " " + tomorrowStartTime);

        // create DateTimes
        DateTime todayDateTime = new DateTime();
        DateTime tomorrowDateTime = new DateTime();
        // create a DateTimeFormatter for the given pattern
        DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss.SSS");

        // convert strings todayStartTime and tomorrowStartTime to datetime
        // with the help of our formatter
        todayDateTime = dtf.parseDateTime(todayStartTime);
        tomorrowDateTime = dtf.parseDateTime(tomorrowStartTime);

        // making date time string to long
        startMillis = todayDateTime.getMillis();
        endMillis = tomorrowDateTime.getMillis();

        Log.e("MSG", "Start time in millis: " + startMillis);
        Log.e("MSG", "End time in millis: " + endMillis);
        Log.e("MSG", "Timezone " + TimeZone.getDefault().getDisplayName());

        // wait for two seconds before making schedule
        Handler makeSchedule = new Handler();

        makeSchedule.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (myMediaItemArrayList.size() > 0) {
                    scheduleMakingTask = new ScheduleMakingTask();
                    scheduleMakingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myMediaItemArrayList);
                } else {
                    Log.e("Info", "myList is 0");
                }
            }
        }, 2000);
    }

    /**
     * Checks if media will be scheduled or not
     *
     * @param singleMediaItem single media item
     * @param time            time in millis
     * @return returns true if media is scheduled or not
     */
    static boolean isMediaScheduledAt(MediaItem singleMediaItem, Long time) {
        // when Run Once flag is set then return false
        if (singleMediaItem.getRunOnce() > 0) return false;

        // when DSA trigger is set then return false
        if (singleMediaItem.getdsatrigger() > 0) {
            if (singleMediaItem.getTrigger_smdt_gpio() > 0) return false;
        }

        Calendar c = new GregorianCalendar(TimeZone.getDefault());
        c.setTimeInMillis(time);

        // check if the day of month matches
        int daysBitMask = 1;
        if (singleMediaItem.getDays() > 0) {
            int day = c.get(Calendar.DAY_OF_MONTH) - 1;
            daysBitMask = (int) Math.pow(2.0, day) & singleMediaItem.getDays();
        }

        int dayOfWeekBitMask = 1;
        if (singleMediaItem.getWeekDays() > 0) {
            int dow = c.get(Calendar.DAY_OF_WEEK) - 1;
            dayOfWeekBitMask = (int) Math.pow(2.0, dow) & singleMediaItem.getWeekDays();
        }

        int monthBitMask = 1;
        if (singleMediaItem.getYearMonths() > 0) {
            int mon = c.get(Calendar.MONTH);
            monthBitMask = (int) Math.pow(2.0, mon) & singleMediaItem.getYearMonths();
        }

        int weekBitMask = 0;
        if (singleMediaItem.getStartDateTimeEnabled() == 1) {
            Calendar c2 = new GregorianCalendar(TimeZone.getDefault());
            c2.setTimeInMillis(singleMediaItem.getStartDateTime().getMillis());
            int week = c.get(Calendar.WEEK_OF_YEAR) + (c.get(Calendar.YEAR) - c2.get(Calendar.YEAR)) * 52 - c2.get(Calendar.WEEK_OF_YEAR);
            weekBitMask = week % singleMediaItem.getWeekRecurrence();
        }

        // check if schedule config is correct
        boolean correctDay = daysBitMask > 0 && dayOfWeekBitMask > 0 && weekBitMask == 0 && monthBitMask > 0;
        // check if it's between start and end
        boolean betweenDates = false;
        if (correctDay) {
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTimeInMillis(time);

            // check if current Date is after start date
            boolean afterStart = true;
            if (singleMediaItem.getStartDateTimeEnabled() == 1) {
                if (currentDate.getTimeInMillis() <= singleMediaItem.getStartDateTime().getMillis())
                    afterStart = false;
            }
            // check if current date is before end date
            boolean beforeEnd = true;
            if (singleMediaItem.getEndDateTimeEnabled() == 1) {
                if (currentDate.getTimeInMillis() >= singleMediaItem.getEndDateTime().getMillis())
                    beforeEnd = false;
            }

            // check if current date is right
            betweenDates = afterStart && beforeEnd;
        }
        // if the day is right then the play at handling
        boolean afterStartTime = true;
        if (correctDay) {
            if (singleMediaItem.getPlayAtTimeWindow() == 1) {

                // check if the current time lies inside the play at time window
                Calendar currentDate = Calendar.getInstance();
                currentDate.setTimeInMillis(time);

                // Extract HH:mm of current time
                String currentDateTime = currentDate.getTime().toString();
                String hourStr = currentDateTime.substring(11, 13);
                String minuteStr = currentDateTime.substring(14, 16);
                // convert to integer (ignore seconds)
                long currentTimeInMin = Integer.parseInt(hourStr) * 60 + Integer.parseInt(minuteStr);

                // create start time minute and end time min according to Play at config
                int startTimeMin = singleMediaItem.getPlayAtStart().getHourOfDay() * 60 + singleMediaItem.getPlayAtStart().getMinuteOfHour();
                int endTimeMin = singleMediaItem.getPlayAtEnd().getHourOfDay() * 60 + singleMediaItem.getPlayAtEnd().getMinuteOfHour();
                if (startTimeMin <= endTimeMin) {
                    afterStartTime = (currentTimeInMin >= startTimeMin && currentTimeInMin < endTimeMin);
                } else {
                    // window spans midnight
                    afterStartTime = currentTimeInMin >= startTimeMin || currentTimeInMin < endTimeMin;
                }
            }
        }
        // now the media items will added to the schedule
        return betweenDates && afterStartTime;
    }


    /**
     * ScheduleMakingTask for creating single scheduleList items
     */
    static class ScheduleMakingTask extends AsyncTask<ArrayList<MediaItem>, Integer, List<Schedule>> {
        List<Schedule> schedules;
        Schedule mySchedule;
        int count = 0;

        @SafeVarargs
        @Override
        protected final List<Schedule> doInBackground(ArrayList<MediaItem>... mediaToScheduleList) {
            if (isCancelled()) return null;
            Log.e("Info", "Do in background");

            // initialise calendar instance to deliver date time objects
            Calendar c = new GregorianCalendar(TimeZone.getDefault());
            // create array to store the relevant media items
            ArrayList<MediaItem> mediaItemToPlayAtDay = new ArrayList<MediaItem>();

            for (MediaItem singleMediaItem : mediaToScheduleList[0]) {
                // check if current Date is after start date
                boolean afterStart = true;
                // get current time from startTime
                Calendar currentDate = Calendar.getInstance();
                currentDate.setTimeInMillis(startMillis);
                // when startDateTime enabled then
                if (singleMediaItem.getStartDateTimeEnabled() == 1) {
                    //when current date is less than or equal to single media item start date then
                    if (currentDate.getTimeInMillis() <= singleMediaItem.getStartDateTime().getMillis())
                        afterStart = false;
                }
                // check if current date is before end date
                boolean beforeEnd = true;
                // when EndDateTime enabled then
                if (singleMediaItem.getEndDateTimeEnabled() == 1) {
                    //when current date is greater than or equal to single media item end date then
                    if (currentDate.getTimeInMillis() >= singleMediaItem.getEndDateTime().getMillis())
                        beforeEnd = false;
                }

                // check if current date is right
                boolean rightOfFromDate = afterStart && beforeEnd;
                if (rightOfFromDate) {
                    // check if the day of month matches
                    int daysBitMask = 1;

                    // getDays property is available (greater than 0) then
                    if (singleMediaItem.getDays() > 0) {
                        //get day of month
                        int day = c.get(Calendar.DAY_OF_MONTH) - 1;
                        //bit of this day
                        daysBitMask = (int) Math.pow(2, day) & singleMediaItem.getDays();
                    }

                    int dayOfWeekBitMask = 1;
                    // getWeekDays property is available (greater than 0) then
                    // day of week condition is true
                    if (singleMediaItem.getWeekDays() > 0) {
                        //get day of week (0-6)
                        int dow = c.get(Calendar.DAY_OF_WEEK) - 1;
                        //bit of this day of week
                        dayOfWeekBitMask = (int) Math.pow(2, dow) & singleMediaItem.getWeekDays();
                    }
                    int monthBitMask = 1;
                    // getYearMonth property is available (greater than 0) then
                    // year month condition is true of month
                    if (singleMediaItem.getYearMonths() > 0) {
                        //get month
                        int mon = c.get(Calendar.MONTH);
                        //bit of this month
                        monthBitMask = (int) Math.pow(2, mon) & singleMediaItem.getYearMonths();
                    }
                    int weekBitMask = 0;
                    // week recurrence is only checked when a start date is enabled
                    if (singleMediaItem.getStartDateTimeEnabled() == 1) {
                        Calendar c2 = new GregorianCalendar(TimeZone.getDefault());
                        c2.setTimeInMillis(singleMediaItem.getStartDateTime().getMillis());
                        int week = c.get(Calendar.WEEK_OF_YEAR) + (c.get(Calendar.YEAR) - c2.get(Calendar.YEAR)) * 52 - c2.get(Calendar.WEEK_OF_YEAR);
                        weekBitMask = week % singleMediaItem.getWeekRecurrence();
                    }

                    // check if schedule config is correct
                    boolean correctDay = daysBitMask > 0 && dayOfWeekBitMask > 0 && weekBitMask == 0 && monthBitMask > 0;
                    // if every schedule condition is right then
                    if (correctDay) {
                        mediaItemToPlayAtDay.add(singleMediaItem);
                    }
                }
            }


            // fill the schedule with the relevant media items until the end time is reached
            while (startMillis < endMillis && !isCancelled()) {
                int countBefore = count;
                for (MediaItem singleMediaItem : mediaItemToPlayAtDay) {
                    GalleryItem galleryItem = new GalleryItem();
                    galleryItem.localItemById(appContext, singleMediaItem.getGalleryId());

                    // now the media items will added to the schedule
                    if (isMediaScheduledAt(singleMediaItem, startMillis)) {
                        long tempStartMillis = startMillis + singleMediaItem.getPlaytimeinMS();
                        //display startMillis time in HH:mm:ss.SSS format
                        String endTimeAsString = new DateTime(tempStartMillis).toString(sdf);
                        String itemTimeAsString = new DateTime(startMillis).toString(sdf);

                        //now create schedule with item into list of schedules
                        mySchedule = new Schedule(singleMediaItem.getId(), itemTimeAsString, endTimeAsString,
                                galleryItem.getRealFilename());
                        // add next item
                        schedules.add(count, mySchedule);

                        startMillis = tempStartMillis;
                        count++;
                    }
                }
                // no media item is due at this time: go on at the next minute
                if (count == countBefore) startMillis += 60000 - startMillis % 60000;
                ListOfSchedules.isFinished = true;
            }
            Log.e("MSG", " in background size of schedule list " + schedules.size());
            // return the whole created scheduleList for post execute()
            return schedules;
        }

        @Override
        protected void onPreExecute() {
            // get the whole scheduleList
            schedules = ListOfSchedules.getInstance(appContext).getList();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Schedule> myScheduleList) {
            Log.e("MSG", "create schedule post execute");
            super.onPostExecute(myScheduleList);
            if (myScheduleList != null) {
                Log.e("MSG", "size of schedule list " + myScheduleList.size());
                // the schedule is completed
                scheduleReady = true;
                Utils.writeToLog(appContext, appContext.getClass().getName(), "End of schedule making process.");
                // notify the service that the schedule is finished
                MakeScheduleService.finishedSchedule();
            }
        }
    }
}
