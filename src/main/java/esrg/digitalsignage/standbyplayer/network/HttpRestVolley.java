/*
 * Performs one REST call per instance against the app-wide Volley queue. A constructor fixes the
 * mode and the URL parts, addToQueue builds the matching GET, POST, PUT, DELETE or multipart
 * request, and the instance itself is the string success and error listener. Each reply or failure
 * is passed to every HttpRestListener registered at the moment it is delivered, together with path
 * and mode, so one listener can tell many calls apart.
 */
package esrg.digitalsignage.standbyplayer.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import esrg.digitalsignage.standbyplayer.network.HttpRestListener.RestMode;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class makes a Rest call using the Volley library.
 */
public class HttpRestVolley implements Response.Listener<String>, Response.ErrorListener {
    private static final String FILE_PART_NAME = "file";
    private static final String STRING_PART_NAME = "text";
    RestMode mode;
    /**
     * The app's one RequestQueue (AppController), shared by every instance.
     */
    RequestQueue queue;
    /**
     * Raw list of HttpRestListener objects, read and changed only inside synchronized methods.
     */
    private List listeners = new ArrayList();
    /**
     * Empty defaults mean unused parts add nothing to a URL; for example an empty resourceId makes
     * FETCH_ONE end in a bare "/".
     */
    String baseUrl = "";
    String path = "";
    String loginPath = "";
    String username = "";
    String password = "";
    String resourceId = "";
    String filePath = "";
    JSONObject body;

    /**
     * Every constructor accepts a Context but does not keep it, and each takes the shared queue
     * from AppController. This one carries a JSON body for ADD.
     */
    public HttpRestVolley(Context context, RestMode mode, String baseUrl, String path, JSONObject body) {
        this.mode = mode;
        this.baseUrl = baseUrl;
        this.path = path;
        this.body = body;
        queue = AppController.getInstance().getRequestQueue();
    }

    /**
     * Mode and path only, as FETCH_ALL needs.
     */
    public HttpRestVolley(Context context, RestMode mode, String baseUrl, String path) {
        this.mode = mode;
        this.baseUrl = baseUrl;
        this.path = path;
        queue = AppController.getInstance().getRequestQueue();
    }

    /**
     * LOGIN keeps its endpoint in loginPath and leaves path empty, so listeners receive "" as the
     * path for login replies.
     */
    public HttpRestVolley(Context context, String baseUrl, String path, String username, String password) {
        this.mode = RestMode.LOGIN;
        this.baseUrl = baseUrl;
        this.loginPath = path;

        this.username = username;
        this.password = password;
        queue = AppController.getInstance().getRequestQueue();
    }

    // Use FETCH_ONE
    public HttpRestVolley(Context context, RestMode mode, String baseUrl, String path, String resourceId) {
        this.mode = mode;
        this.baseUrl = baseUrl;
        this.path = path;
        this.resourceId = resourceId;
        queue = AppController.getInstance().getRequestQueue();
    }

    // Use UPDATE
    public HttpRestVolley(Context context, RestMode mode, String baseUrl, String path, JSONObject body, String resourceId) {
        this.mode = mode;
        this.baseUrl = baseUrl;
        this.path = path;
        this.body = body;
        this.resourceId = resourceId;
        queue = AppController.getInstance().getRequestQueue();
    }

    // Use UPLOAD
    public HttpRestVolley(Context context, RestMode mode, String baseUrl, String path, String resourceId, String filePath) {
        this.mode = mode;
        this.baseUrl = baseUrl;
        this.path = path;
        this.resourceId = resourceId;
        this.filePath = filePath;
        queue = AppController.getInstance().getRequestQueue();
    }

    /**
     * Failure and success fan-out run under the instance lock, the same one that guards adding and
     * removing listeners.
     */
    private synchronized void fireFailedResponseEvent(String data, String path, final RestMode mode) {
        for (Iterator it = listeners.iterator(); it.hasNext(); ) {
            HttpRestListener temp = (HttpRestListener) it.next();
            temp.onHttpFailedEvent(data, path, mode);
        }
    }

    private synchronized void fireSuccessResponseEvent(String data, String path, final RestMode mode) {
        for (Iterator it = listeners.iterator(); it.hasNext(); ) {
            HttpRestListener temp = (HttpRestListener) it.next();
            temp.onHttpResponseEvent(data, path, mode);
        }
    }

    /**
     * Duplicates are not checked, so a listener added twice is notified twice.
     */
    public synchronized void addHttpResponseEvent(HttpRestListener listener) {

        listeners.add(listener);

    }


    /**
     * Each call builds and queues a new request for the current mode, so calling it twice sends
     * the call twice.
     */
    public void addToQueue() {
        StringRequest req;
        switch (mode) {
            case LOGIN:

                // Login posts {"username", "password"} as JSON; the JSON reply is turned back into
                // a string for listeners.
                JSONObject loginInfo = buildLoginJson();
                JsonObjectRequest postRequest = new JsonObjectRequest(
                        Request.Method.POST,
                        this.baseUrl + loginPath,
                        loginInfo,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                // response
                                fireSuccessResponseEvent(response.toString(), path, mode);

                            }
                        },
                        this
                );
                queue.add(postRequest);
                break;
            // String-based modes use this instance as both listeners, so their replies go through
            // onResponse(String) and onErrorResponse.
            case FETCH_ALL:
                req = new StringRequest(
                        Request.Method.GET,
                        this.baseUrl + path,
                        this,
                        this
                );
                queue.add(req);
                break;
            // FETCH_ONE, UPDATE and DELETE append "/" and resourceId; for example path "/players"
            // and id "7" give baseUrl + "/players/7".
            case FETCH_ONE:
                req = new StringRequest(
                        Request.Method.GET,
                        this.baseUrl + path + "/" + resourceId,
                        this,
                        this
                );
                queue.add(req);
                break;
            case ADD:

                JsonObjectRequest postNewReq = new JsonObjectRequest(
                        Request.Method.POST,
                        this.baseUrl + path,
                        this.body,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                // response
                                fireSuccessResponseEvent(response.toString(), path, mode);

                            }
                        },
                        this
                );
                // set the timeout to 10 minutes
                postNewReq.setRetryPolicy(new DefaultRetryPolicy(
                        600000,
                        1,
                        1f));

                // DefaultRetryPolicy allows one retry, and Volley adds timeout × multiplier on a
                // retry, so the second try waits up to 1,200,000 ms.
                queue.add(postNewReq);

                break;
            case UPDATE:

                JsonObjectRequest putReq = new JsonObjectRequest(
                        Request.Method.PUT,
                        this.baseUrl + path + "/" + resourceId,
                        this.body,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                // response
                                fireSuccessResponseEvent(response.toString(), path, mode);

                            }
                        },
                        this
                );
                queue.add(putReq);
                break;
            case DELETE:
                req = new StringRequest(
                        Request.Method.DELETE,
                        this.baseUrl + path + "/" + resourceId,
                        this,
                        this
                );
                queue.add(req);
                break;
            case UPLOAD:

                File file = new File(filePath);
                // Sent to baseUrl + path + "/" + resourceId with the file at filePath, which only
                // the UPLOAD constructor sets, and "" as the last argument.
                MultipartRequest multipartRequest = new MultipartRequest(baseUrl + path + "/" + resourceId, this, this, file, "");
                queue.add(multipartRequest);

                break;

        }


    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {

        // Every Volley failure reaches listeners as the fixed text "canceled"; the actual error is
        // only written to Logcat.
        Log.e("HttpRestVolley", volleyError.toString());
        fireFailedResponseEvent("canceled", path, mode);


    }

    public synchronized void removeHttpResponseEvent(HttpRestListener listener) {
        listeners.remove(listener);
    }

    /**
     * If a put throws, the object built so far is returned; the log call is given a null context.
     */
    JSONObject buildLoginJson() {
        JSONObject loginJson = null;
        try {
            loginJson = new JSONObject();
            loginJson.put("username", this.username);
            loginJson.put("password", this.password);
        } catch (JSONException e) {
            Utils.writeToLog(null, HttpRestVolley.class.getName(), e.toString());
        }
        return loginJson;
    }


    /**
     * Success path for the string-based modes: the raw body is passed on with path and mode.
     */
    @Override
    public void onResponse(String s) {
        fireSuccessResponseEvent(s, path, mode);
    }
}
