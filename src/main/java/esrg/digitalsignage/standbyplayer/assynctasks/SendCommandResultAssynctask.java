/*
 * Reports whether a player command succeeded. It sends a PUT with the result and the registration
 * id to the server's command-status endpoint through the shared Volley queue. The registration id
 * is read in onPreExecute, and execute takes the command id (an int) and the result (a Boolean).
 * doInBackground only queues the request, so the response is handled later in the Volley
 * listeners, which update the shared pending-command list.
 */
package esrg.digitalsignage.standbyplayer.assynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import esrg.digitalsignage.standbyplayer.PlaylistManager;
import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.network.AppController;
import esrg.digitalsignage.standbyplayer.services.CustomRetryPolicy;
import esrg.digitalsignage.standbyplayer.singleton.CommandsArrayListSingleton;
import esrg.digitalsignage.standbyplayer.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendCommandResultAssynctask extends AsyncTask<Object, Integer, JSONArray> {

    private final Context context;
    private JSONArray jsonArray;
    private String regId;
    private PreferencesHelper prefs;
    private JSONObject jsonObject;

    public SendCommandResultAssynctask(Context ctx) {
        this.context = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        prefs = new PreferencesHelper(context);
        // Read before doInBackground runs, so the request body can include it.
        regId = prefs.getRegistrationId();

    }

    @Override
    protected JSONArray doInBackground(Object... objects) {

        // Cast directly from the execute arguments, so the first must be an Integer and the second
        // a Boolean.
        final int commandId = (int) objects[0];
        Boolean resultCommand = (Boolean) objects[1];

        try {
            jsonObject = new JSONObject();
            jsonObject.put("result", resultCommand);
            jsonObject.put("gcm_reg_id", regId);

            // The command id goes into the path, and the ts value makes each request URL distinct.
            String path = Utils.getServerPath(context) + "/playercommands/status/"
                    + String.valueOf(commandId)
                    + "?ts=" + System.currentTimeMillis();   // Add a timestamp to the request

            Request jsonRequest = new JsonObjectRequest(Request.Method.PUT, path, jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Boolean success = response.getBoolean("success");
                                String msg = response.optString("msg", null);
                                if (success) {
                                    // Integer.valueOf makes remove drop the matching element
                                    // rather than the element at index commandId.
                                    CommandsArrayListSingleton.getInstance().getArrayList().remove(Integer.valueOf(commandId));
                                } else if (msg != null) {
                                    Utils.writeToLog(context, getClass().getName(), "SendCommandResult Unsuccess result from server. msg - " + msg);
                                } else {
                                    Utils.writeToLog(context, getClass().getName(), "SendCommandResult Unsuccess result from server.");
                                }
                            } catch (JSONException ex) {
                                Utils.writeToLog(context, getClass().getName(), "SendCommandResult onHttpResponseEvent:" + ex.toString());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any failure of this request clears the whole pending-command list,
                            // not only this command.
                            if (CommandsArrayListSingleton.getInstance().getArrayList().size() != 0) {
                                Log.d("Commands ", "Arraylist is not empty");
                                CommandsArrayListSingleton.getInstance().getArrayList().clear();
                            }

                            // When the avoid-no-response preference is set, the failure is neither
                            // set as an error status nor logged.
                            if (!prefs.getAvoidNoResponseServer()) {
                                PlaylistManager.getInstance(context)
                                        .setStatus(PlaylistManager.PlaylistManagerStatus.ERROR,
                                                " Send command is: " + Utils.checkErrorTypeForVolley(context, error));
                                Utils.writeToLog(context, context.getClass().getName(), "An error has occurred while sending the command id of the command already executed. | " +
                                        Utils.checkErrorTypeForVolley(context, error));
                                Log.e("Error13", "" + Utils.checkErrorTypeForVolley(context, error));
                            }
                        }
                    }
            );

            // The retry policy receives the context and the endpoint path along with the default
            // timeout, retry count and backoff.
            jsonRequest.setRetryPolicy(new CustomRetryPolicy(CustomRetryPolicy.DEFAULT_TIMEOUT_MS, CustomRetryPolicy.DEFAULT_MAX_RETRIES, CustomRetryPolicy.DEFAULT_BACKOFF_MULT, context,"/playercommands/status" ));

            // Volley sends the request on its own threads and calls one of the two listeners once
            // it has a response or an error.
            AppController.getInstance().addToRequestQueue(jsonRequest);

        } catch (JSONException e) {
            Utils.writeToLog(context, Utils.class.getName(), "SendCommandResult onPostExecute:" + e.toString());
        }

        // The request may still be pending here, and nothing in this class assigns jsonArray, so
        // the task's result is null.
        return jsonArray;
    }
}
