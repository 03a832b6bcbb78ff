/*
 * Keeps a process-wide handle to the Application object, set in onCreate, and builds one Volley
 * RequestQueue from the application context on first use. addToRequestQueue goes through
 * getRequestQueue, so the queue exists before the first request.
 */
package esrg.digitalsignage.standbyplayer.network;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application class: holds the one Volley request queue that callers without a Context use.
 */
public class AppController extends Application {

    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        // Null until onCreate has run for the application.
        return mInstance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        return mRequestQueue;
    }

    public synchronized <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
