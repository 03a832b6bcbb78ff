/*
 * Downloads one media file for a gallery item over HTTP on a background AsyncTask, resuming a
 * partial file with a Range request, posting progress to a NotificationCenter and reporting the
 * outcome to DownloadManager. startDownload must run first: it stores the context, the item, a
 * fresh notification center and cleared failure flags in static fields, which the task's
 * background and UI-thread callbacks then read and write. The background step checks the response
 * code and full length on a first connection, skips a file that is already complete, then streams
 * the body in 200 KB chunks on a second connection. stopDownloading cancels the task, and the read
 * loop notices the cancellation between chunks.
 */
package esrg.digitalsignage.standbyplayer.downloadModule;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.PlaylistManager;
import esrg.digitalsignage.standbyplayer.R;
import esrg.digitalsignage.standbyplayer.bean.GalleryItem;
import esrg.digitalsignage.standbyplayer.util.NotificationCenter;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class DownloadTask {
    private static Context appContext;
    private static GalleryItem CurrentDownloadItem;
    private static DownloadFileFromURL myTask;
    /**
     * Starts false for each download and is set true on any failure; onPostExecute passes it with
     * thrownException to DownloadManager.
     */
    private static boolean DownloadFailed;
    private static Exception thrownException;
    private static NotificationCenter notificationCenter;
    /**
     * Set true in onPreExecute and back to false in onPostExecute or when the read loop sees a
     * cancellation.
     */
    static boolean downloadRunning;
    private static Boolean isStoppedAfterDelAndResync = false;

    private static String getFileSize(long size) {
        if (size <= 0)
            return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // Picks the unit from the power of 1024: for 1536 bytes, log10(1536)/log10(1024) is about
        // 1.06, which truncates to 1, so the result is 1536/1024 = "1.5 KB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static void stopDownloading() {
        if (myTask != null) {
            myTask.cancel(true);
            Log.i("MSG", "Execute Download Stop");
            // Keeps the current status value and only replaces its message text.
            PlaylistManager.getInstance(appContext).setStatus(PlaylistManager.getInstance(appContext).getStatus(), "Stopping current download after Delete and Resync.");
        }
    }

    static void startDownload(Context context, GalleryItem item, String URI) {
        // These static fields are read by the running task, so each call replaces the item and
        // flags that any task still running would see.
        appContext = context;
        notificationCenter = new NotificationCenter(appContext);
        CurrentDownloadItem = item;
        DownloadFailed = false;
        thrownException = null;
        myTask = new DownloadFileFromURL();
        myTask.execute(URI);

    }


    /**
     * Takes the URL as its only parameter, publishes whole percentages as progress and always
     * returns null; failures are reported through the static fields.
     */
    static class DownloadFileFromURL extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... f_url) {
            // post message saying that this file is currently downloading
            notificationCenter.postMessage(appContext.getString(R.string.downloading_media_file) + " " + CurrentDownloadItem.getRealFilename());
            int count, total = 0, newFileLength;
            try {
                URL url = new URL(f_url[0]);
                File outputFile = DownloadManager.OutputFile(CurrentDownloadItem);
                int contentLength = -1;
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // This first request has no Range header, so its content length is the full file
                // size, which the skip check and the progress percentage both use.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    contentLength = connection.getContentLength();
                } else {
                    System.out.println("Request NOT successful : Code returned: " + connection.getResponseCode() + " " + f_url[0]);
                    Utils.writeToLog(appContext, appContext.getClass().getName(), "Request NOT successful : Code returned: " + connection.getResponseCode() + " " + f_url[0]);
                    DownloadFailed = true;
                    thrownException = new IOException("Code returned: " + connection.getResponseCode());
                    return null;
                }
                // A complete file returns here without setting DownloadFailed, so onPostExecute
                // reports it as a success.
                if (outputFile.exists() && outputFile.length() == contentLength) {
                    Log.e("Progress", "File is already downloaded!");
                    return null;
                }
                // A second connection is needed because the first is already connected, and
                // request headers such as Range must be set before connecting.
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(10000);

                // resume a partial download
                if (outputFile.exists()) {
                    // Asks only for the bytes past what is on disk. The append stream below adds
                    // them to the end of the existing file when the server sends that part (206);
                    // a whole body (200) replaces the file.
                    connection.setRequestProperty("Range", "bytes=" + outputFile.length() + "-");
                }
                BufferedInputStream input = new BufferedInputStream(connection.getInputStream());

                FileOutputStream outputStream;
                // Appends only when the server answered 206; any other response rewrites the file
                // from the start.
                if (outputFile.exists() && connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                    outputStream = new FileOutputStream(outputFile, true);
                } else {
                    outputStream = new FileOutputStream(outputFile);
                }
                BufferedOutputStream output = new BufferedOutputStream(outputStream, 200 * 1024);
                byte data[] = new byte[200 * 1024];
                // Counting starts from the bytes already on disk so that progress refers to the
                // whole file.
                total = (int) (total + outputFile.length());
                newFileLength = contentLength;
                try {
                    while ((count = input.read(data, 0, data.length)) >= 0) {

                        // Checked once per chunk, so cancellation takes effect after the current
                        // read returns; for a cancelled AsyncTask Android calls onCancelled
                        // instead of onPostExecute, so DownloadManager gets no finished message on
                        // this path.
                        if (myTask.isCancelled()) {
                            Log.i("MSG", "Download is canceled.");
                            connection.disconnect();
                            downloadRunning = false;
                            isStoppedAfterDelAndResync = true;
                            DownloadManager.PlaylistItems.clear();
                            break;
                        }
                        total += count;

                        Log.e("DOWNLOADING  " + CurrentDownloadItem.getRealFilename(), " " + getFileSize(total));
                        DownloadFailed = false;
                        if (total > 0)
                            publishProgress((int) (((long) total * 100) / newFileLength));
                        output.write(data, 0, count);
                    }
                } catch (Exception e) {
                    Log.e("ERROR", e.getLocalizedMessage());
                    DownloadFailed = true;
                    thrownException = e;
                } finally {
                    output.flush();
                    output.close();
                    outputStream.flush();
                    outputStream.close();
                }

            } catch (Exception e) {
                DownloadFailed = true;
                thrownException = e;
                Log.e("Error: ", e.getMessage() + "");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            downloadRunning = true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            notificationCenter.progressUpdate(progress[0]);
        }

        @Override
        protected void onPostExecute(String file_url) {
            downloadRunning = false;
            DownloadManager.DownloadFinishedMessage(CurrentDownloadItem, DownloadFailed, thrownException);
            if (DownloadFailed) {
                notificationCenter.postMessage("Failed to download media " + CurrentDownloadItem.getRealFilename());
                Utils.writeToLog(appContext, appContext.getClass().getName(), "DownloadTask: Failed to download media");
            }
            Utils.writeToLog(appContext, appContext.getClass().getName(), "DownloadTask : onPostExecute ");

        }

    }
}
