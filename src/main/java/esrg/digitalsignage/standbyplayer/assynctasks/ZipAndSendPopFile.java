/*
 * Packages the device's proof-of-play log and uploads it to the server on a background thread.
 * doInBackground first deletes every proof-of-play row from the local table and removes the zip
 * left by the previous run. createZip then stores a fresh timestamp in the preferences and packs
 * POP/pop.txt into "<registration id>_<timestamp>.zip". The multipart upload is only queued, so
 * its two listeners run after doInBackground has returned. They report the result of a server
 * command, and a successful upload deletes pop.txt.
 */
package esrg.digitalsignage.standbyplayer.assynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import esrg.digitalsignage.standbyplayer.PlaylistManager;
import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.bean.ProofOfPlayItem;
import esrg.digitalsignage.standbyplayer.network.AppController;
import esrg.digitalsignage.standbyplayer.network.MultipartRequest;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

/**
 * The String parameters given to execute are never read by doInBackground.
 */
public class ZipAndSendPopFile extends AsyncTask<String, Void, String> {

    /**
     * The task holds the context only weakly, and each callback calls get() on it again.
     */
    private final WeakReference<Context> contextWeakReference;

    private String gcm_reg_id;
    private String finalResult;
    private File baseDir;
    /**
     * Holds the server's "success" flag from the last parsed upload response.
     */
    private Boolean sendZipIsOk;
    /**
     * A value above zero means the upload answers a server command, so its outcome is reported
     * back under this id.
     */
    private final Integer commandId;
    /**
     * Assigned at the start of doInBackground, so the helpers below may only run after that point.
     */
    private PreferencesHelper prefs;

    public ZipAndSendPopFile(Context context, Integer command_id) {
        contextWeakReference = new WeakReference<>(context);
        commandId = command_id;
    }

    /**
     * Returns false, and so no upload happens, when pop.txt is absent or when any IOException is
     * thrown.
     */
    private Boolean createZip(File baseDir) {
        byte[] buffer = new byte[1024];
        Boolean result = false;

        try{
            // The new date is saved first, so both getFilename calls below, for the zip and for
            // its entry, produce the same new name.
            savePopDate();
            File ftxt = new File(baseDir + "/" + "pop.txt");
            if(ftxt.exists()){
                File fzip = new File(baseDir + "/" + getFilename() + ".zip");
                if(!fzip.exists()){
                    fzip.createNewFile();
                }

                // Append mode is off, so any zip already at this path is overwritten from the
                // start.
                FileOutputStream fos = new FileOutputStream(fzip, false);
                ZipOutputStream zos = new ZipOutputStream(fos);
                // The single entry inside the zip shares the zip's base name, with a .txt ending.
                ZipEntry ze= new ZipEntry(getFilename() + ".txt");
                zos.putNextEntry(ze);
                FileInputStream in = new FileInputStream(baseDir + "/" + "pop.txt");

                try {
                    int len;
                    // Copies pop.txt in blocks of up to 1024 bytes until read returns -1 at end of
                    // file.
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }

                    zos.closeEntry();
                } finally {
                    in.close();
                    zos.close();
                }
                // Only reached when the copy and both closes finished without an IOException.
                result = true;
            }
        } catch(IOException ex){
            ex.printStackTrace();
        }

        return result;
    }

    private void savePopDate(){
        DateTime jodatime = new DateTime(System.currentTimeMillis());
        // This pattern yields a 14-digit timestamp, from year down to second, and it becomes part
        // of every file name.
        DateTimeFormatter dtfOut = DateTimeFormat.forPattern("yyyyMMddHHmmss");
        String popDate = dtfOut.print(jodatime);
        prefs.setPopDate(popDate);
        prefs.savePreferences();
    }

    /**
     * Reads the pop date stored in the preferences, so the name is "<registration id>_<14 digits>"
     * and changes only when savePopDate runs.
     */
    private String getFilename(){
        return gcm_reg_id + "_" + prefs.getPopDate();
    }

    @Override
    protected String doInBackground(String... params) {
        Log.i("POP", "Sending POP...");
        // The context is read once here and captured by both listeners.
        final Context context = contextWeakReference.get();
        // prefs must be set before getFilename or savePopDate are used.
        prefs = new PreferencesHelper(context);
        baseDir = new File(prefs.getSbpPath() + "/POP");
        gcm_reg_id = prefs.getRegistrationId();

        // Delete content from pops table...
        ProofOfPlayItem pi = new ProofOfPlayItem();
        pi.loadAllLocalitems(context, null);
        if(pi.all.size() > 0){
            for(ProofOfPlayItem p: pi.all){
                p.deleteItem(contextWeakReference.get(), p.getId());
            }
        }

        // Delete the old zip
        if (baseDir.exists()){
            // savePopDate has not run yet at this point, so this name uses the date saved by the
            // previous run. That removes the previous zip, and the new zip gets a new timestamp.
            File oldZip = new File(baseDir, this.getFilename()+".zip");
            if(oldZip.exists()){
                Log.i("POP", "Deleting old file "+oldZip);
                oldZip.delete();
            }
        }

        // When this is false, pop.txt was missing or could not be zipped, and only a log line is
        // written.
        if(createZip(baseDir)) {
            final String file = baseDir + "/" + this.getFilename()+ ".zip";
            final File f = new File(file);
            Log.i("POP", "Sending new file "+f);
            // The registration id names the player in the path, and the current time in
            // milliseconds is appended as the ts query value.
            String url = Utils.getServerPath(context)+"/players/uploadproofofplayFile/" + gcm_reg_id + "?ts=" + System.currentTimeMillis();

            // The request is only built and queued here, and neither listener runs before
            // doInBackground returns.
            MultipartRequest multi = new MultipartRequest(url, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    finalResult = "false";
                    if(commandId > 0)
                        Utils.sendCommandResultToServer(context, commandId, false);
                    // This setting silences the status change and the logging, but the failed
                    // command result above is still sent.
                    if(!prefs.getAvoidNoResponseServer()) {
                        PlaylistManager.getInstance(context).setStatus(PlaylistManager.PlaylistManagerStatus.ERROR,
                                "Sending POP File:  " + Utils.checkErrorTypeForVolley(context, error));
                        Utils.writeToLog(context, context.getClass().getName(), "An error has occurred while sending POP file to server. | " + Utils.checkErrorTypeForVolley(context, error));
                        Log.e("Error - from POP", "" + Utils.checkErrorTypeForVolley(context, error));
                    }
                }
            }, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        sendZipIsOk = jsonObj.getBoolean("success");

                        // The command is reported as done once the response has parsed and
                        // contains "success", whatever that flag's value is.
                        if(commandId > 0)
                            Utils.sendCommandResultToServer(context, commandId, true);
                        if (sendZipIsOk)
                        {
                            Utils.writeToLog(contextWeakReference.get(), contextWeakReference.get().getClass().getName(), "Proof of Play logs have been sent successfully.");
                            PreferencesHelper prefs = new PreferencesHelper(contextWeakReference.get());
                            // Delete the sent pop.txt from the device
                            if (baseDir.exists()) {
                                File fTxt = new File(baseDir, "pop.txt");
                                if (fTxt.exists()) {
                                    Log.i("POP", "Deleting pop.txt....");
                                    fTxt.delete();
                                }
                            }

                            Log.i("POP", "New pop is sent to server");
                        }
                        else
                            Utils.writeToLog(contextWeakReference.get(), contextWeakReference.get().getClass().getName(), "Sending of Proof of Play logs has failed.");
                    }
                    catch (Exception e) {
                        // Non-JSON responses, or responses missing "success", end here with no
                        // command result and no log entry.
                        e.printStackTrace();
                    }
                }
            }, f, file);

            AppController.getInstance().addToRequestQueue(multi);
        }
        else
            Utils.writeToLog(context, context.getClass().getName(),"No Proof of Play logs to sent since last time. ");

        return finalResult;
    }
}
