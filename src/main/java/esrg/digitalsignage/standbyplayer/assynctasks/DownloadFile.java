/*
 * Downloads one gallery media file on a background thread into the Media folder under the player's
 * storage path. It reports progress through the notification center and the outcome to registered
 * listeners. The constructor reads the gallery path and the server preferences. doInBackground
 * builds the file URL from them, streams the response to disk, and returns either the URL string
 * or "fail". onPostExecute then hands that string, the item and the caller's tag to each listener,
 * and posts a message if the download failed. Listeners must be registered before the task
 * finishes or they miss the event.
 */
package esrg.digitalsignage.standbyplayer.assynctasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.R;
import esrg.digitalsignage.standbyplayer.bean.GalleryItem;
import esrg.digitalsignage.standbyplayer.util.NotificationCenter;
import esrg.digitalsignage.standbyplayer.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DownloadFile extends AsyncTask<String, Integer, String> {
	// Create a List of Download Listeners to receive job related events from
	// this class.
	private List listeners = new ArrayList(); // Subscribing listeners to
												// DownloadFile...

	GalleryItem g;
	Context context;
	/**
	 * The caller's value, passed back untouched with the event so a listener can match the result
	 * to its request.
	 */
	long downloadTag;
	PreferencesHelper prefs;
	private int NOTIFICATION_ID = 3124;
	NotificationCenter nc;

	SharedPreferences prefserver;
	/**
	 * Read from preferences once per task. doInBackground may rewrite it for items of user 15, and
	 * that change stays inside this instance.
	 */
	String galleryPath;

	public DownloadFile(Context context, GalleryItem g, long downloadTag) {
		this.g = g;
		this.context = context;
		this.downloadTag = downloadTag;
		this.prefs = new PreferencesHelper(context);

		galleryPath = prefs.getGalleryPath();
		prefserver = context.getSharedPreferences(
				"server_preference", context.MODE_PRIVATE);
		nc = NotificationCenter.getInstance(context);
	}

	// Function to fire attached listeners with the result, the item and the tag.
	private synchronized void fireDownloadResponseEvent(String d,
			GalleryItem g, long downloadTag) {
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			((DownloadFile.DownloadFileListener) iterator.next()).onDownloadFileEvent(
					d, g, downloadTag);
		}
	}

	/**
	 * Create a job parent interface
	 */
	public static interface DownloadFileListener {
		public void onDownloadFileEvent(String d, GalleryItem g, long galleryTag);
	}

	/**
	 * Background - 1st thread
	 * 
	 * 
	 */
	@Override
	protected String doInBackground(String... f_url) {
		int count;
		String strSite_address;
		URL url;

		nc.postMessage(context.getString(R.string.downloading_media_file) + " "
				+ g.getRealFilename());
		Log.i("Playlist Manager", "Downloading: " + g.getRealFilename());

		PreferencesHelper prefs = new PreferencesHelper(context);

		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		try {
			String encodeFileName = URLEncoder.encode(g.getFilename(), "UTF-8");

			// URLEncoder turns spaces into '+', which a URL path does not read as a space, so each
			// '+' becomes %20. For example, "my clip.mp4" becomes "my%20clip.mp4".
			encodeFileName = encodeFileName.replace("+", "%20");
			if (galleryPath.startsWith("http")) {
				
				//NO CASO DOS MEDIAS ESTAREM NA PASTA DO USER 15 [SYSTEM] É PRECISO 
				//MODIFICAR O PATH DOS MEDIAS SEJA QUAL FOR A EMPRESA
				
				if(g.getUser_id()==15){
					
					String galleryPathArrays[]= galleryPath.split("/");
					
					String pasta_atras="";
					
					if(galleryPathArrays.length==6){
						pasta_atras  = galleryPathArrays[4];
						galleryPathArrays[4] = "system";
						}
					
					if(galleryPathArrays.length==5){
						pasta_atras  = galleryPathArrays[3];
						galleryPathArrays[3] = "system";
						}
					
					if(!pasta_atras.equals(""))
						galleryPath = TextUtils.join("/", galleryPathArrays);
					
				}
				
				strSite_address = galleryPath + "/" + encodeFileName;
			} else {
				// A gallery path that does not start with "http" is prefixed with the stored
				// server address, or with the built-in default when none is stored.
				strSite_address = prefserver.getString(
						"server_address","https://signage-server.example") + 
						galleryPath + "/" + encodeFileName;
			}

			url = new URL(strSite_address); // Connect using HTTP
			URLConnection conection = url.openConnection();
			conection.connect();

			int lenghtOfFile = conection.getContentLength();
			PreferencesHelper prefs1 = new PreferencesHelper(context);

			File folder = new File(prefs1.getSbpPath() + "/Media");
			File myFile = new File(folder, g.getFilename());

			// Canonical paths are compared, so a filename holding ".." or separators cannot place
			// the file outside Media. The IOException thrown here reaches the outer catch, and the
			// task returns "fail".
			if (!isInsideFolder(folder, myFile)) {
				throw new IOException("Invalid media file name: " + g.getFilename());
			}

			InputStream input = new BufferedInputStream(conection.getInputStream());

			if (!folder.exists()) {
				try {
					folder.mkdirs();
				} catch (Exception e) {

				}
			}

			OutputStream output = new FileOutputStream(myFile);

			try {
				int lastPercent = 0;

				byte data[] = new byte[1024];
				long total = 0;
				while ((count = input.read(data)) != -1) {
					total += count;

					// Only percent mod 5 is kept, so progress is published whenever that remainder
					// changes. At 7%, the remainder 2 differs from the stored 0, so 7 is published
					// and 2 is stored. A later chunk still at 7% publishes nothing.
					int percent = (int) (total * 100 / lenghtOfFile);
					if (lastPercent != percent % 5) {
						publishProgress(percent);
						lastPercent = percent % 5;
					}

					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
			} catch (IOException e) {
				// A broken-off copy is not kept, or the next run would take it as the whole file.
				output.close();
				input.close();
				myFile.delete();
				throw e;
			}

			return url.toString();
		} catch (Exception e) {
			// A file missing on the server shows up as FileNotFoundException and gets its own log
			// line naming the file.
			if (e instanceof FileNotFoundException) {
				Utils.writeToLog(context, DownloadFile.class.getName(),
						"Download failed for " + g.getRealFilename() + " | File not found on server.");
			} else {
				Utils.writeToLog(context, DownloadFile.class.getName(), context.getString(
						R.string.file_download_failed) + e.toString());
			}
			Log.i("Playlist Manager", "Failed to download " + e.toString());
			return "fail";
		}
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		// The trailing separator stops a sibling such as "Media2" from counting as inside "Media".
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Remove registered job listener with class
	 */
	public synchronized void removeDownloadFileEvent(DownloadFileListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Register job listener with class
	 */
	public synchronized void setDownloadFileEvent(DownloadFileListener listener) {
		listeners.add(listener);
	}

	/**
	 * Updating progress bar
	 * */
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		nc.progressUpdate(progress[0]);
	}

	/**
	 * After completing background task notify the listeners and report the
	 * result of the download.
	 * **/
	@Override
	protected void onPostExecute(String fileurl) {
		super.onPostExecute(fileurl);
		// Listeners get the URL on success or "fail" otherwise, before any failure notice is
		// posted.
		fireDownloadResponseEvent(fileurl, g, downloadTag); // Pass the result
															// to registered
															// listeners.
		if (fileurl.equals("fail"))
			nc.postMessage("Failed to download media " + g.getRealFilename());
		else {
			Log.i("Playlist Manager", "Download complete for: " + g.getRealFilename());
		}
	}
}
