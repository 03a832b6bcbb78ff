/*
 * Sends stored proof-of-play records to the server in one JSON POST and reports the outcome when a
 * server command asked for it. onPreExecute reads preferences, the registration id and the stored
 * items. doInBackground builds the JSON array if generation is enabled or a positive command id
 * was passed. onPostExecute posts it through the Volley queue from a new thread. After a success
 * reply the sent items are deleted, and the task runs again with the same command id while the
 * flag from loading was true. Errors can skip the playlist error status when a preference asks for
 * it.
 */
package esrg.digitalsignage.standbyplayer.assynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import esrg.digitalsignage.standbyplayer.PlaylistManager;
import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.bean.ProofOfPlayItem;
import esrg.digitalsignage.standbyplayer.network.AppController;
import esrg.digitalsignage.standbyplayer.services.CustomRetryPolicy;
import esrg.digitalsignage.standbyplayer.singleton.CommandsArrayListSingleton;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ProofOfPlay send to server assynctask
 */
public class SendProofOfPlayAsyncTask extends AsyncTask<Object, Integer, JSONArray> {

    private Context context;
    private PreferencesHelper prefs;
    private String regId;

    /**
     * Flag returned by loadAllLocalitems; after a successful upload it chooses between starting
     * another run and logging that all logs were sent.
     */
    private Boolean isThereMore;
    /**
     * Filled from params[0] in doInBackground and read by every later step. Values above 0 force
     * the upload and cause results to be sent back for the command.
     */
    private int command_id;
    private JSONArray jsonArray;
    /**
     * Body of the POST: the records under proof_of_play and regId under gcm_reg_id.
     */
    private JSONObject jsonObject;

    private File baseDir;

    private ProofOfPlayItem proofOfPlayItem;

    /**
     * ProofOfPlay constructor class
     *
     * @param c
     */
    public SendProofOfPlayAsyncTask(Context c) {
        this.context = c;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs before doInBackground on the thread that calls execute, so the fields read by the
        // background step are set first.
        prefs = new PreferencesHelper(context);

        // Get GCM registration ID
        regId = prefs.getRegistrationId();
        proofOfPlayItem = new ProofOfPlayItem();
        // Loads the stored items into proofOfPlayItem.all. This list is both what gets sent and
        // what deletion is based on later.
        isThereMore = proofOfPlayItem.loadAllLocalitems(context, null);
    }

    @Override
    protected JSONArray doInBackground(Object... params) {
        // Expects an Integer as the first argument; anything else fails with an exception before
        // any work is done.
        command_id = (Integer) params[0];

        // Example: with generation off and command 0 the branch is skipped, jsonArray stays null
        // and onPostExecute sends nothing. Command 3 enters it regardless of the preference.
        if (prefs.isProofOfPlayGen() ||
                command_id > 0) {
            // Create array to send it to server
            jsonArray = new JSONArray();

            if (proofOfPlayItem != null) {
                // Items are added in list order, so the array's last element is the list's last
                // item.
                for (ProofOfPlayItem item : proofOfPlayItem.all) {
                    jsonArray.put(item.toJSONObject());
                }
                Log.e("SendProofOfPlayFinished", proofOfPlayItem.all.size() + "");
                Utils.writeToLog(context, SendProofOfPlayAsyncTask.class.getName(), "ProofOfPlay trying to send - " + proofOfPlayItem.all.size() + " total logs - to server");
            } else {
                Log.e("SendProofOfPlay", "ProofOfPlay is not enabled.");

                Utils.writeToLog(context, SendProofOfPlayAsyncTask.class.getName(), "Request from server - ProofOfPlay is not enabled ");
            }
        }else{
            Log.e("SendProofOfPlay", "Proof of play Inactive ");
        }

        // null means nothing was requested. An empty array means there were no stored items.
        return jsonArray;
    }

    @Override
    protected void onPostExecute(final JSONArray jsonArray) {

        // Same condition as doInBackground; it also keeps a null result from being read.
        if (jsonArray != null && (prefs.isProofOfPlayGen() ||
                this.command_id > 0)) {
            Log.e("SendProofOfPlay", "onPostExecute ");
            // Kepp all Proof of play json objects into a JSONArray to send to server
            if (jsonArray.length() > 0) {


                // Build and queue the upload request off the main thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            jsonObject = new JSONObject();
                            jsonObject.put("proof_of_play", jsonArray);
                            jsonObject.put("gcm_reg_id", regId);
                            try {
                                // The UTF-8 size of the body is only logged. UTF-8 is always
                                // available in Java, so the catch is needed only for the checked
                                // exception.
                                Log.e("Proof Size", "Bytes -" + jsonObject.toString().getBytes("UTF-8").length);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            // ts is the current time in milliseconds, so no two uploads share a
                            // URL.
                            String URL_to_send_file = Utils.getServerPath(context) + "/players/uploadproofofplay?ts=" + System.currentTimeMillis();
                            // POST with jsonObject as its JSON body; the reply goes to one of the
                            // listeners below.
                            Request customRequest = new JsonObjectRequest(Request.Method.POST,
                                    URL_to_send_file,
                                    jsonObject,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject jsonObject) {
                                            try {

                                                // success must be present. A missing one throws
                                                // JSONException, and the command is reported as
                                                // failed. A missing msg is null.
                                                Boolean success  = jsonObject.getBoolean("success");
                                                String msg = jsonObject.optString("msg", null);

                                                if (success) {
                                                    // Refers to the list loaded in onPreExecute, which
                                                    // is the list this request was built from.
                                                    if (proofOfPlayItem.all.size() != 0) {
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Get from for loop last ProofOfPlayItem of all items succesfully saved on server
                                                                ProofOfPlayItem item = proofOfPlayItem.all.get(proofOfPlayItem.all.size()-1);
                                                                item.deleteAllUntilIdItem(context, item.getId());

                                                                Log.v("SendProofOfPlay", "Delete complete, is there more? " + String.valueOf(isThereMore));
                                                                // A true flag starts a new task with the same
                                                                // command id. That task loads what is still stored
                                                                // and repeats this cycle.
                                                                if (isThereMore) {
                                                                    Utils.writeToLog(context, getClass().getName(), "Proof of Play:  There are more logs left to be sent! Starting Again");
                                                                    new SendProofOfPlayAsyncTask(context).execute(command_id);
                                                                } else {
                                                                    Log.v("SendProofOfPlay", "SendProofOfPlay, No more Logs!");
                                                                    Utils.writeToLog(context, getClass().getName(), "Proof of Play: All logs have been sent!");
                                                                }
                                                            }
                                                        }).start();
                                                    } else {
                                                        Utils.writeToLog(context, getClass().getName(), "ProofOfPlay Unsuccess proofOfPlayItem array is empty.");
                                                    }
                                                    // The command is reported as succeeded right away,
                                                    // without waiting for the deletion thread.
                                                    if(command_id > 0){
                                                        Utils.sendCommandResultToServer(context, command_id, true);
                                                    }
                                                } else {
                                                    // With success false nothing is deleted, so the same
                                                    // records go out on the next run. msg is logged only
                                                    // when present.
                                                    if(msg != null){
                                                        Utils.writeToLog(context, getClass().getName(), "ProofOfPlay Unsuccess result from server. msg - " + msg);
                                                    }else{
                                                        Utils.writeToLog(context, getClass().getName(), "ProofOfPlay Unsuccess result from server.");
                                                    }
                                                    if(command_id > 0){
                                                        Utils.sendCommandResultToServer(context, command_id, false);
                                                    }
                                                }

                                            } catch (JSONException e) {
                                                // Covers a reply without a readable success field.
                                                // The records stay stored and a command gets a
                                                // failure result.
                                                Utils.writeToLog(context, getClass().getName(), "Proof of play onHttpResponseEvent:" + e.toString());
                                                if(command_id > 0){
                                                    Utils.sendCommandResultToServer(context, command_id, false);
                                                }
                                            }

                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError volleyError) {
                                            // Any Volley error fails the command and empties the
                                            // pending command list. Stored records are kept.
                                            if(command_id > 0){
                                                Utils.sendCommandResultToServer(context, command_id, false);
                                            }
                                            if(CommandsArrayListSingleton.getInstance().getArrayList().size() != 0){
                                                Log.d("Commands ", "Arraylist is not empty");
                                                CommandsArrayListSingleton.getInstance().getArrayList().clear();
                                            }
                                            // When getAvoidNoResponseServer is true, only a
                                            // generic line is logged and the playlist manager
                                            // status stays as it is.
                                            if(!prefs.getAvoidNoResponseServer()) {
                                                PlaylistManager.getInstance(context)
                                                        .setStatus(PlaylistManager.PlaylistManagerStatus.ERROR, " Proof of Play " + Utils.checkErrorTypeForVolley(context, volleyError));
                                                Utils.writeToLog(context, context.getClass().getName(), "An errorMsg has occurred while executing Proof of Play. | " + Utils.checkErrorTypeForVolley(context, volleyError));
                                                Log.e("Error9", "" + Utils.checkErrorTypeForVolley(context, volleyError));
                                            }else{
                                                Utils.writeToLog(context, context.getClass().getName(), " The server encountered an unexpected condition that prevented it from fulfilling the Proof of Play request");
                                            }

                                        }
                                    }

                            );

                            // 40000 ms for both time arguments, Volley's default backoff
                            // multiplier, and the endpoint path for the custom policy.
                            customRequest.setRetryPolicy(new CustomRetryPolicy(40 * 1000, 40 * 1000,
                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT, context, "/players/uploadproofofplay"));

                            // Adding request to volley request queue
                            AppController.getInstance().addToRequestQueue(customRequest);

                        } catch (JSONException e) {
                            // A failure while building the body ends this attempt with a log line
                            // only; no command result is sent.
                            Utils.writeToLog(context, Utils.class.getName(), "Proof of play onPostExecute:" + e.toString());
                            Log.e("SendProofOfPlay", "less than 0 ");
                        }
                    }
                }).start();
            } else {
                // Nothing to send: a command is still reported as succeeded. Example: execute(2)
                // with an empty store reports true for command 2.
                if (command_id > 0) {
                    Utils.sendCommandResultToServer(context, command_id, true);
                }
            }
        }
    }

}
