package esrg.digitalsignage.standbyplayer.assynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.util.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Create internet date assynctask class
 */
public class WriteDateInfoAssynctask extends AsyncTask<String, String, String> {

    private Context context;

    /**
     * Constructor
     *
     * @param c
     */
    public WriteDateInfoAssynctask(Context c) {
        this.context = c;
    }

    @Override
    protected String doInBackground(String... args) {
        Date localTime = new Date();
        // 12-hour clock with an AM/PM marker and the time zone, formatted with UK locale rules.
        String localDate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a, z", Locale.UK).format(localTime);

        Utils.writeToLog(context, Utils.class.getName(), "System Datetime - " + localDate);

        String dateStr = null;
        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            // Only the reply headers matter here; the Date header is the server's clock.
            HttpGet httpget = new HttpGet("https://google.com/");
            HttpResponse response = httpclient.execute(httpget);

            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                dateStr = response.getFirstHeader("Date").getValue();
                Utils.writeToLog(context, Utils.class.getName(), "Internet Datetime - " + dateStr);
            } else {
                // Closes the reply body before throwing, so the connection is not left open. The
                // reason phrase becomes the exception message.
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }
        } catch (IOException e) {
            // Both network failures and non-200 replies land here; dateStr is still null, so null
            // is returned.
            Utils.writeToLog(context, Utils.class.getName(), e.getMessage() + ", Check Internet Connection");
            Log.e("Get Internet Date Error", e.getMessage() + ", Check Internet Connection");
        }
        return dateStr;
    }
}
