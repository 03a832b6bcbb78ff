/*
 * Copies the children of a source folder into a destination folder off the main thread, recording
 * true or false for each child. When no copy failed, it tells ActivityHandler the download is
 * ready to play and then deletes the source folder. The caller passes the source File and the
 * destination File as the first two execute arguments.
 */
package esrg.digitalsignage.standbyplayer.assynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import esrg.digitalsignage.standbyplayer.downloadModule.ActivityHandler;
import esrg.digitalsignage.standbyplayer.downloadModule.MessengerMessageTypes;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class MediaCopyAsync extends AsyncTask<Object, Integer, ArrayList<Boolean>> {

    private final WeakReference<Context> contextWeakReference;
    /**
     * Set in doInBackground so that onPostExecute can delete the same folder.
     */
    private File source;

    public MediaCopyAsync(Context ctx) {
        contextWeakReference = new WeakReference<>(ctx);
    }

    @Override
    protected ArrayList<Boolean> doInBackground(Object... objects) {

        Context context = contextWeakReference.get();

        ArrayList<Boolean> fileStatus = new ArrayList<>();

        source = (File) objects[0];
        File destination = (File) objects[1];

        File temp;

        String[] children = source.list();
        for (int i = 0; i < source.listFiles().length; i++) {

            try {
                temp = new File(source, children[i]);

                // When a child is a directory, FileUtils copies the whole source tree into
                // destination, not only that child.
                if (temp.isDirectory()) {
                    FileUtils.copyDirectory(source, destination);
                } else
                    FileUtils.copyFile(new File(source, children[i]), new File(destination, children[i]));

                fileStatus.add(true);
            } catch (Exception e) {
                e.printStackTrace();
                fileStatus.add(false);
                Utils.writeToLog(context, context.getClass().getName(), "MediaCopyAsync doInBackground catch error - " + e.getMessage());
            }
        }

        return fileStatus;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    private void deleteTempDownloadFolder(File source) {
        Utils.deleteDir(source);
    }

    @Override
    protected void onPostExecute(ArrayList<Boolean> fileStatus) {

        Context context = contextWeakReference.get();

        // An empty source gives an empty list, which holds no false, so the ready message is still
        // sent and the source is deleted. If any copy failed, nothing is sent and the source stays
        // in place.
        if (!fileStatus.contains(false)) {
            // The message goes to a new ActivityHandler built on the application context.
            Messenger messenger = new Messenger(new ActivityHandler(context.getApplicationContext()));
            // 5 = download is ready to play
            Message msg = Message.obtain(null, MessengerMessageTypes.MSG_DOWNLOAD_IS_READY_TO_PLAY, 0, 0);
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                Utils.writeToLog(context, context.getClass().getName(), "MediaCopyAsync onPostExecute sending MSG_DOWNLOAD_IS_READY_TO_PLAY error - " + System.currentTimeMillis());
            }

            deleteTempDownloadFolder(source);
        }

    }


}
