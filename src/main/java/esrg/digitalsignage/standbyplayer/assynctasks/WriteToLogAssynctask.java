/*
 * Appends one timestamped line for a class name and message to Log/log.txt under the player path
 * from preferences. onPreExecute runs before doInBackground and makes sure the folder and file
 * exist. doInBackground then appends the line.
 */
package esrg.digitalsignage.standbyplayer.assynctasks;

import android.content.Context;
import android.os.AsyncTask;

import esrg.digitalsignage.standbyplayer.PreferencesHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WriteToLogAssynctask extends AsyncTask<String, String, String> {

    private Context context;
    private File logFile;
    private Calendar calendar;

    private PreferencesHelper prefs;

    public WriteToLogAssynctask(Context c) {
        this.context = c;
    }

    @Override
    protected String doInBackground(String... strings) {

        // Expects at least two strings: the class name first, then the message. Fewer throws
        // before anything is written.
        String classname = strings[0];
        String message = strings[1];

        try {

            // 24-hour time with UK locale, seconds precision.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);

            Date now = new Date(System.currentTimeMillis());
            String dateString = sdf.format(now);

            // true opens the file in append mode, so earlier lines are kept.
            FileWriter fileWriter = new FileWriter(logFile.getAbsoluteFile(), true);

            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

            // The finally closes the writer even if write throws, and the IOException still goes
            // to the catch below.
            try {
                bufferedWriter.write(dateString + ":\t" + classname + ":\t" + message + "\n");
            } finally {
                bufferedWriter.close();
            }

        } catch (IOException e) {
            // Write failures are only printed, and the task returns null either way.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        prefs = new PreferencesHelper(context);
        calendar = Calendar.getInstance();

        // The folder path is built from getSbpPath plus /Log. It is created with any missing
        // parents if it does not exist.
        File logFolder = new File(prefs.getSbpPath() + "/Log");

        if (!logFolder.exists()) {
            try {
                logFolder.mkdirs();
            } catch (Exception e) {

            }
        }

        // logFile is set here on every run, and doInBackground relies on it.
        logFile = new File(logFolder, "log.txt");

        // An empty file is created if needed. If that fails the error is only printed, and the
        // append in doInBackground tries to open the file anyway.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
