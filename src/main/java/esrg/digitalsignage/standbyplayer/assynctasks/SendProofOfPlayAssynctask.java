/*
 * Uploads the proof-of-play records stored on the device to the server and reports the result of a
 * server command. onPreExecute loads the stored items and a flag into fields. doInBackground turns
 * the items into a JSONArray when generation is on in preferences or a positive command id was
 * given. onPostExecute starts a thread that posts the array with the registration id through the
 * shared Volley queue. On a success reply a further thread deletes the uploaded items and the
 * POP/pop.txt file, then starts a new task with the same command id while the loaded flag was
 * true.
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
import esrg.digitalsignage.standbyplayer.util.Globals;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ProofOfPlay send to server assynctask
 */
public class SendProofOfPlayAssynctask extends AsyncTask<Object, Integer, JSONArray> {

    private Context context;
    private JSONArray jsonArray;
    private PreferencesHelper prefs;
    private String regId;
    private ProofOfPlayItem proofOfPlayItem;
    /**
     * Boolean returned by loadAllLocalitems; read only after a successful upload, to decide
     * whether another task is started to send the rest.
     */
    private Boolean isThereMore;
    /**
     * Set from params[0]. A value above 0 lets the upload run even when generation is off in
     * preferences, and makes the reply, error and empty cases below report a result with
     * sendCommandResultToServer.
     */
    private int command_id;
    /**
     * Request body, built on the upload thread: the array under proof_of_play and the registration
     * id under gcm_reg_id.
     */
    private JSONObject jsonObject;

    /**
     * ProofOfPlay constructor class
     *
     * @param c
     */
    public SendProofOfPlayAssynctask(Context c) {
        this.context = c;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // onPreExecute runs on the thread that calls execute, before doInBackground, so prefs,
        // regId and the loaded items are ready when the background step reads them.
        prefs = new PreferencesHelper(context);

        // Get GCM registration ID
        regId = prefs.getRegistrationId();
        proofOfPlayItem = new ProofOfPlayItem();
        // Fills proofOfPlayItem.all with the stored items, and keeps the returned flag for the
        // success callback.
        isThereMore = proofOfPlayItem.loadAllLocalitems(context, null);
    }

    @Override
    protected JSONArray doInBackground(Object... params) {
        // The first argument must be an Integer; a missing argument or another type throws here.
        command_id = (Integer) params[0];

        // Example: execute(0) with generation off skips this branch, jsonArray stays unassigned,
        // null is returned and onPostExecute does nothing. execute(7) enters the branch whatever
        // the preference says.
        if (prefs.isProofOfPlayGen() ||
                command_id > 0) {
            // Create array to send it to server
            jsonArray = new JSONArray();

            if (proofOfPlayItem != null) {

                Utils.sendStatus(context, "POP enabled", Globals.DO_NOT_NOTIFY_SERVER);

                // Each loaded item becomes one JSON object, in list order, so the last array
                // element matches the last list element used for deletion later.
                for (ProofOfPlayItem item : proofOfPlayItem.all) {
                    jsonArray.put(item.toJSONObject());
                }

                Log.e("SendProofOfPlayFinished", proofOfPlayItem.all.size() + "");

                Utils.writeToLog(context, SendProofOfPlayAssynctask.class.getName(), "Proof of Play trying to send - " + proofOfPlayItem.all.size() + " total logs - to server");

            } else {
                Utils.sendStatus(context, "POP disabled", Globals.DO_NOT_NOTIFY_SERVER);
                Log.e("SendProofOfPlay", "ProofOfPlay is not enabled.");
                Utils.writeToLog(context, SendProofOfPlayAssynctask.class.getName(), "Request from server - ProofOfPlay is not enabled ");
            }
        }else{
            Log.e("SendProofOfPlay", "Proof of Play Inactive ");
        }
        // The array is empty when no items were loaded. It is null only when the branch above was
        // skipped.
        return jsonArray;
    }

    @Override
    protected void onPostExecute(final JSONArray jsonArray) {

        // Repeats the condition from doInBackground, so a null or skipped result leads to no
        // request and no command result.
        if (jsonArray != null && (prefs.isProofOfPlayGen() ||
                command_id > 0)) {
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
                                // Logs only the size of the body in UTF-8 bytes. UTF-8 is a
                                // charset every Java platform supports, so the catch below is
                                // there only to satisfy the checked exception.
                                Log.e("Proof Size", "Bytes -" + jsonObject.toString().getBytes("UTF-8").length);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }


                            // The current time in milliseconds as ts gives each upload a different
                            // URL.
                            String URL_to_send_file = Utils.getServerPath(context) + "/players/uploadproofofplay?ts=" + System.currentTimeMillis();
                            // POSTs jsonObject as the JSON body. Exactly one of the two listeners
                            // below handles the outcome.
                            Request customRequest = new JsonObjectRequest(Request.Method.POST,
                                    URL_to_send_file,
                                    jsonObject,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject jsonObject) {
                                            try {

                                                // success is required. If it is missing,
                                                // getBoolean throws, and the catch below reports
                                                // the command as failed. A missing msg is null.
                                                Boolean success = jsonObject.getBoolean("success");
                                                String msg = jsonObject.optString("msg", null);

                                                if (success) {
                                                    // all is the same list the request was built from,
                                                    // so the deletion below covers only items that were
                                                    // sent.
                                                    if (proofOfPlayItem.all.size() != 0) {
                                                        // Deletion and the follow-up task run on yet another
                                                        // thread, so the command result below can be sent
                                                        // before deletion ends.
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Get from for loop last ProofOfPlayItem of all items succesfully saved on server
                                                                ProofOfPlayItem item = proofOfPlayItem.all.get(proofOfPlayItem.all.size() - 1);
                                                                item.deleteAllUntilIdItem(context, item.getId());
                                                                // pop.txt in the POP folder under the player path is
                                                                // removed only after a success reply, and only if
                                                                // both folder and file exist.
                                                                File popDir = new File(prefs.getSbpPath() + "/POP");
                                                                if (popDir.exists()) {
                                                                    File popFile = new File(popDir, "pop.txt");
                                                                    if (popFile.exists()) {
                                                                        popFile.delete();
                                                                    }
                                                                }
                                                                Log.v("SendProofOfPlay", "Delete complete, is there more? " + String.valueOf(isThereMore));
                                                                // The follow-up task loads the stored items again in
                                                                // its own onPreExecute and keeps the same command
                                                                // id, so the command is reported once for each
                                                                // batch.
                                                                if (isThereMore) {
                                                                    Utils.writeToLog(context, getClass().getName(), "There are Proof of Play logs left to be sent. Trying again...");
                                                                    new SendProofOfPlayAssynctask(context).execute(command_id);
                                                                } else {
                                                                    Log.v("SendProofOfPlay", "SendProofOfPlay, No more Logs!");
                                                                    Utils.writeToLog(context, getClass().getName(), "All Proof of Play logs have been sent.");
                                                                }
                                                            }
                                                        }).start();
                                                    } else {
                                                        Utils.writeToLog(context, getClass().getName(), "Proof of Play: Failed: Proof of Play array is empty.");
                                                    }
                                                    // For a command, success is reported as soon as the
                                                    // server says success, whatever the outcome of the
                                                    // deletion thread.
                                                    if (command_id > 0) {
                                                        Utils.sendCommandResultToServer(context, command_id, true);
                                                    }
                                                } else {
                                                    // A reply with success false keeps all stored items,
                                                    // so a later run sends them again. msg is added to
                                                    // the log only when the server gave one.
                                                    if (msg != null) {
                                                        Utils.writeToLog(context, getClass().getName(), "Proof of Play: Failed: result from server. msg - " + msg);
                                                    } else {
                                                        Utils.writeToLog(context, getClass().getName(), "Proof of Play: Failed: result from server.");
                                                    }
                                                    if (command_id > 0) {
                                                        Utils.sendCommandResultToServer(context, command_id, false);
                                                    }
                                                }

                                            } catch (JSONException e) {
                                                // Reached when the reply has no success field, or
                                                // one that cannot be read as a boolean. The items
                                                // stay stored and a command is reported as failed.
                                                Utils.writeToLog(context, getClass().getName(), "Proof of Play: Failed: onHttpResponseEvent:" + e.toString());
                                                if (command_id > 0) {
                                                    Utils.sendCommandResultToServer(context, command_id, false);
                                                }
                                            }

                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError volleyError) {
                                            // Network or HTTP errors: the command fails, the
                                            // pending command list is emptied, and the playlist
                                            // manager is set to ERROR with the text from
                                            // checkErrorTypeForVolley. Stored items are not
                                            // deleted.
                                            if (command_id > 0) {
                                                Utils.sendCommandResultToServer(context, command_id, false);
                                            }
                                            if(CommandsArrayListSingleton.getInstance().getArrayList().size() != 0){
                                                Log.d("Commands ", "Arraylist is not empty");
                                                CommandsArrayListSingleton.getInstance().getArrayList().clear();
                                            }
                                            PlaylistManager.getInstance(context)
                                                    .setStatus(PlaylistManager.PlaylistManagerStatus.ERROR, " Proof of Play "+ Utils.checkErrorTypeForVolley(context, volleyError));
                                            Utils.writeToLog(context, context.getClass().getName(), "An error has occurred while executing Proof of Play. | " + Utils.checkErrorTypeForVolley(context, volleyError));
                                            Log.e("Error9", "" + Utils.checkErrorTypeForVolley(context, volleyError));
                                        }
                                    }

                            );

                            // Passes 40 * 1000 = 40000 ms for both time values, Volley's default
                            // backoff multiplier, the context and the endpoint path.
                            customRequest.setRetryPolicy(new CustomRetryPolicy(40 * 1000, 40 * 1000,
                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT, context, "/players/uploadproofofplay"));

                            // Adding request to volley request queue
                            AppController.getInstance().addToRequestQueue(customRequest);

                        } catch (JSONException e) {
                            // If building the body throws, only a log line is written. No request
                            // is queued and no command result is sent.
                            Utils.writeToLog(context, Utils.class.getName(), "Proof of play onPostExecute:" + e.toString());
                            Log.e("SendProofOfPlay", "less than 0 ");
                        }
                    }
                }).start();
            } else {
                // An empty array with a command counts as success with nothing uploaded. Example:
                // execute(5) with no stored items reports true for command 5.
                if (command_id > 0) {
                    Utils.sendCommandResultToServer(context, command_id, true);
                }
            }
        }
    }

}
