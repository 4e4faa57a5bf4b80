/*
 * Downloads one or more comma-separated URLs into a directory on an AsyncTask and reports outcomes
 * to the IEvent listener, under event names set through the setters. The constructor reads the
 * option flags and may build a ProgressDialog. download() starts a DownloadTask and ties
 * cancelling the dialog to it. The task fetches each URL in turn, updating the volatile counters
 * that getProgress reads and publishing an overall percentage to the dialog.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lanrino.ioioscript.ChromeClient;
import com.lanrino.ioioscript.IBase;
import com.lanrino.ioioscript.IEvent;
import com.lanrino.ioioscript.IOIOScript;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class FileDownloader implements IBase {
	public boolean done = false;
	public ProgressDialog pd;
	public Context context;
	public String errorEvent, successEvent, progressEvent, cancelEvent;
	public boolean useDialog = true;
	/**
	 * Written by the background task and read by getProgress on other threads; bytesDownloaded and
	 * totalBytes cover only the file being fetched.
	 */
	public volatile int completedCount = 0;
	public volatile int fileCount = 1;
	public volatile long bytesDownloaded = 0;
	public volatile int totalBytes = 0;
	public IEvent listener;
	public String eventId;
	public String options;

	public FileDownloader(Context context, IEvent listener, String options) {
		this.context = context;
		this.listener = listener;
		
		if(ChromeClient.globalOptions != null)
		{
			options = StringUtils.builderOf(options, ",").append(ChromeClient.globalOptions).toString();
		}
		
		// Global options were appended after a comma, and flags are then found by contains() on
		// the lowercased text, so any option holding the word counts.
		this.options = options.toLowerCase(Locale.ROOT);

		if (this.options.contains("nodialog"))
			useDialog = false;

		if (useDialog) {
			if (this.options.contains("light"))
				pd = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
			else
				pd = new ProgressDialog(context);
			pd.setMessage("Downloading...");
			pd.setIndeterminate(true); // true: the progress bar is spinning
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			if (!this.options.contains("nocancel"))
				pd.setCancelable(true);
			pd.setCanceledOnTouchOutside(false);
		}
	}

	@Override
	public void SetId(String id) {
		eventId = id;
	}
	
	public void download(final String url, String destination, final String saveAs, final String httpHeaders) {
		final String destinationPath = AndroidUtils.mapPath(destination, IOIOScript.mainDir);
		done = false;
		final DownloadTask task = new DownloadTask(context);
		task.execute(url, destinationPath, saveAs, httpHeaders);

		if (useDialog) {
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (!options.contains("nocancel"))
						task.cancel(true);
				}
			});
		}
	}

	/**
	 * Fraction of the current file only: 512 of 2048 bytes gives 0.25. A totalBytes of 0 gives NaN
	 * or Infinity, and -1 (unknown length) gives a negative value.
	 */
	public float getProgress() {
		return (float) bytesDownloaded / totalBytes;
	}

	public float getTotalBytes() {
		return totalBytes;
	}

	public boolean isDone() {
		return done;
	}

	public void setCancelEvent(String event) {
		cancelEvent = event;
	}

	public void setSuccessEvent(String event) {
		successEvent = event;
	}

	public void setProgressEvent(String event) {
		progressEvent = event;
	}

	public void setErrorEvent(String event) {
		errorEvent = event;
	}

	public class DownloadTask extends AsyncTask<String, Integer, String> {

		public DownloadTask(Context context) {
		}

		@Override
		public String doInBackground(String... params) {
			String[] urls = params[0].split(",");
			String directory = params[1] + "/";
			String saveAs = params[2];
			String headers = params[3];
			
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			fileCount = urls.length;
			completedCount = 0;

			for (int i = 0; i < urls.length; i++) {
				String url = urls[i].trim();
				if(DebugFlags.enabled)
				{
					StringUtils.logDebug("  Downloading ", url,"Nxt");
				}
				// The file is named after the text past the last slash. saveAs replaces that for a
				// single URL, while with several URLs the name is built from index i.
				String localFile = url.substring(url.lastIndexOf("/") + 1);
				if (saveAs != null) {
					if(urls.length > 1)
					{
						localFile = StringUtils.appendInt("", i);
					}
					else
					{
						localFile = saveAs;
					}
				}

				fetch:
				try {
					// Reserved characters and existing percent escapes are kept as they are, so
					// only other characters, such as spaces, get encoded.
					String encoded = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
					if(DebugFlags.enabled)
						Log.d("Nxt","encoded url:" + encoded);
						
					URL conn_url = new URL(encoded);
					connection = (HttpURLConnection) conn_url.openConnection();
					connection.setRequestProperty("charset", "utf-8");

					if (headers != null && headers.length() > 0) {
						// Pairs are split on '|' and then on the first '=', so values may contain
						// '='; a key without '=' is sent with an empty value.
						String[] props = headers.split("\\|");
						for (int h = 0; h < props.length; h++) {
							String[] keyvalue = props[h].split("=", 2);
							connection.setRequestProperty(keyvalue[0], keyvalue.length > 1 ? keyvalue[1] : "");
						}
					}

					// expect HTTP 200 OK
					connection.connect();
					// break fetch leaves the try at once; finally still closes and disconnects,
					// and the file is counted as completed.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						String errMessage = connection.getResponseCode() + " " + connection.getResponseMessage();
						if(DebugFlags.enabled)
							Log.d("Nxt",errMessage);
						if (errorEvent != null)
							listener.OnEvent(eventId, errorEvent, "\\\"" + errMessage + "\\\"");
						// skip this file; it is still counted as handled
						break fetch;
					}

					// this will be useful to display download percentage
					// might be -1: server did not report the length
					totalBytes = connection.getContentLength();

					String headerValue = connection.getHeaderField("Content-Disposition");
					// Used only when the name taken from the URL has no dot: filename="dir/b.zip"
					// loses its quotes and leading path, leaving b.zip.
					if (headerValue != null && headerValue.indexOf("=") != -1) {
						if (!localFile.contains(".")) // no filename found
						{
							localFile = headerValue.split("=")[1].replace("\"", "");
							localFile = localFile.substring(Math.max(localFile.lastIndexOf('/'), localFile.lastIndexOf('\\')) + 1);
						}
						localFile = localFile.replace("\"", "");
					}

					// download the file
					String storedPath = directory + localFile;
					input = connection.getInputStream();
					output = new FileOutputStream(storedPath);

					byte data[] = new byte[4096];

					int count;
					bytesDownloaded = 0;
					while ((count = input.read(data)) != -1) {
						// allow canceling with back button
						if (this.isCancelled()) {
							// Deletes the partial file and returns before done is set; the finally
							// block still closes the output.
							input.close();

							if(DebugFlags.enabled)
								Log.d("Nxt","  Download cancelled. Deleting " + storedPath);
							
							AndroidUtils.deleteFile(null, storedPath, "");
							if (cancelEvent != null)
								listener.OnEvent(eventId, cancelEvent, "\\\"" + storedPath + "\\\"");
							
							return null;
						}
						
						// With 2 files, one done and 512 of 1024 bytes read: 1*100/2 = 50, plus
						// 512*100/(1024*2) = 25, gives 75%.
						bytesDownloaded += count;
						// publishing the progress....
						if (totalBytes > 0)
							publishProgress((int) ((long) (completedCount * 100 / fileCount) + (bytesDownloaded * 100 / (totalBytes * fileCount))));

						output.write(data, 0, count);
					}

					// Fires once for each fully written file; path and message payloads are
					// wrapped in backslash-escaped quotes.
					if (progressEvent != null)
						listener.OnEvent(eventId, progressEvent, "\\\"" + storedPath + "\\\"");
				} catch (Exception e) {
					// A failed URL fires the error event with the exception text, and the loop
					// goes on to the next URL.
					if(DebugFlags.enabled)
						Log.d("Nxt", "Download exception: " + e.toString());
					if (errorEvent != null)
						listener.OnEvent(eventId, errorEvent, "\\\"" + e.toString() + "\\\"");
					
					e.toString();
				} finally {
					try {
						if (output != null)
							output.close();
						if (input != null)
							input.close();
					} catch (IOException ignored) {
					}
					if (connection != null)
						connection.disconnect();
				}
				// Catches a cancel that arrives after the last chunk, stopping before the file is
				// counted or done is set.
				if(this.isCancelled())
					return null;
				
				completedCount++;
			}
			done = true;
			return null;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if (useDialog) {
				pd.setProgress(0);
				pd.show();
			}

		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			if (useDialog) {
				pd.setIndeterminate(false);
				pd.setMax(100);
				pd.setProgress(progress[0]);
			}
		}

		@Override
		public void onPostExecute(String result) {
			if (useDialog)
				pd.dismiss();
			// AsyncTask calls this only for a task that was not cancelled; the null result that
			// doInBackground returns fires the success event.
			if (result != null) {
				if(DebugFlags.enabled)
					StringUtils.logDebug("Error result: ", result,"Nxt");
				if (errorEvent != null)
					listener.OnEvent(eventId, errorEvent, StringUtils.concat("\\\"", result, "\\\""));
			} else {
				if (successEvent != null)
					listener.OnEvent(eventId, successEvent, "");

			}
		}
	}
}
