package com.zenlanix.clibandroid.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * 
 * Handles http file requests
 * 
 * 
 */
public class FileRequest {

	/** Logger Tag */
	private static final String LOG_TAG = "FileRequest";

	/**
	 * Reads versionCode of the application's own package for the upload URL. A missing package
	 * surfaces as an unchecked RuntimeException.
	 */
	public int getVersionCode() {
		PackageInfo pInfo;
		try {
			pInfo = context.getApplicationContext().getPackageManager()
					.getPackageInfo(
							context.getApplicationContext().getPackageName(), 0);
			return pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * upload calls this on the caller's thread, so a failure here throws before any task starts.
	 */
	public String getPackageName() {
		PackageInfo pInfo;
		try {
			pInfo = context.getApplicationContext().getPackageManager()
					.getPackageInfo(
							context.getApplicationContext().getPackageName(), 0);
			return pInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}

	}

	/**
	 * FileRequestState event listener
	 */
	private OnFileResponse listener;

	/**
	 * Default file param name used on request to Server
	 */
	private String fileParamName = "file";

	/**
	 * Download Task
	 */
	private AsyncTask<Void, Long, String> downloadTask;

	/**
	 * Upload task
	 */
	private AsyncTask<Void, Long, String> uploadTask;

	/**
	 * Request Mode : Download or Upload
	 */
	private FileRequestMode requestMode = FileRequestMode.DOWNLOAD;

	/**
	 * Request parameters
	 */
	private ArrayList<NetParameter> parameters = new ArrayList<NetParameter>();

	/**
	 * MultiPartFile representation
	 */
	private MultiPartFile multiPartFile;

	/**
	 * Request url
	 */
	private String requestUrl;

	/**
	 * FileError representation
	 */
	private FileError fileError;

	/** Context reference */
	private final Context context;

	/** Enables/Disables Debugging */
	private boolean debug_;

	/**
	 * Request tag for control
	 */
	private Object tag;

	/**
	 * Class Constructor
	 * 
	 * @param context
	 *            Context reference
	 * @param debug
	 *            Enables/Disables Internal Debugging
	 */
	public FileRequest(Context context, boolean debug) {
		// Passing null makes the tag fall back to the current time in milliseconds, so this
		// constructor always yields a non-null tag.
		this(context, null, debug);
	}

	/**
	 * Class Constructor
	 * 
	 * @param context
	 *            Context reference
	 */
	public FileRequest(Context context) {
		// This constructor alone leaves tag null and debugging off, so listeners then receive null
		// as tag.
		this.context = context;
	}

	/**
	 * Class Constructor
	 * 
	 * @param context
	 *            Context reference
	 * @param tag
	 *            NetRequest tag for control
	 */
	public FileRequest(Context context, Object tag) {
		this(context);
		// Null is replaced by System.currentTimeMillis() boxed as a Long, so two requests made in
		// the same millisecond share a tag.
		this.tag = (tag == null) ? System.currentTimeMillis() : tag;
	}

	/**
	 * Class Constructor
	 * 
	 * @param context
	 *            Context reference
	 * @param tag
	 *            NetRequest tag for control
	 * @param debug
	 *            Enables/Disables Internal Debugging
	 */
	public FileRequest(Context context, Object tag, boolean debug) {
		this(context, tag);
		this.debug_ = debug;
	}

	/**
	 * Output Debug Messages
	 * 
	 * @param message
	 *            Debug Message
	 */
	private void debug(String message) {
		// All three log helpers stay silent unless debug was enabled at construction.
		if (debug_)
			Log.d(LOG_TAG, message);
	}

	/**
	 * Output Error Messages
	 * 
	 * @param message
	 *            Error Message
	 */
	private void error(String message) {
		if (debug_)
			Log.e(LOG_TAG, message);
	}

	/**
	 * Output Warning Messages
	 * 
	 * @param message
	 *            Warning Message
	 */
	private void warning(String message) {
		if (debug_)
			Log.w(LOG_TAG, message);
	}

	/**
	 * @return Request Tag
	 */
	public Object getTag() {
		return tag;
	}

	/**
	 * Sets Request Tag for Control
	 * 
	 * @param tag
	 *            Request Tag
	 */
	public void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * check params seperators and other
	 * 
	 * @param url
	 *            The url we need to ensure based on other params we need to
	 *            build
	 * @return url ending with the separator for the next parameter
	 */
	private String fixUrlParamPrefix(String url) {
		int pos;

		pos = url.indexOf('?');

		if (pos == -1) {
			return url + "?";

		}
		return url + "&";
	}

	/**
	 * Sets OnFileResponse Listener
	 * 
	 * @param listener
	 *            OnFileResponse Listener
	 */
	public void setOnResponseListener(OnFileResponse listener) {
		this.listener = listener;
	}

	/**
	 * Download File from url
	 * 
	 * @param url
	 *            File Url on Server
	 * @param destination
	 *            Path to Save File Locally
	 */
	public void download(String url, String destination) {
		this.requestMode = FileRequestMode.DOWNLOAD;
		this.requestUrl = url;
		// An error of an earlier request does not carry over to this one.
		this.fileError = null;
		// The destination path is the file to write. The content type is guessed from the URL and
		// is null for unknown extensions. Parameters added with addParameter are not sent on
		// download.
		this.multiPartFile = new MultiPartFile(destination,
				URLConnection.guessContentTypeFromName(requestUrl),
				this.fileParamName);
		this.downloadTask = new DownloadTask();
		// From API 11 on, plain execute() runs on AsyncTask's single serial executor. The thread
		// pool lets several downloads run at once.
		if (Build.VERSION.SDK_INT >= 11)
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			downloadTask.execute();
	}

	/**
	 * Download File from url
	 * 
	 * @param url
	 *            File Url on Server
	 * @param directory
	 *            Path to Save File Locally
	 * @param fileName
	 *            File name to Save
	 */
	public void download(String url, String directory, String fileName) {
		// This is plain concatenation, so the directory needs its trailing separator: "/sdcard/dl"
		// with "a.png" gives "/sdcard/dla.png".
		download(url, directory + fileName);
	}

	/**
	 * Upload File to Server
	 * 
	 * @param url
	 *            Url to Upload File
	 * @param filepath
	 *            Path to File
	 * 
	 */
	public void upload(String url, String filepath) {
		this.requestMode = FileRequestMode.UPLOAD;
		this.fileError = null;

		url = fixUrlParamPrefix(url);

		this.requestUrl = url + "app_os=android" + "&app_package="
				+ getPackageName() + "&app_version_code=" + getVersionCode()
				+ "&api_version=1";

		this.multiPartFile = new MultiPartFile(filepath,
				URLConnection.guessContentTypeFromName(filepath),
				this.fileParamName);

		uploadTask = new UploadTask();
		// Unlike download, this uses plain execute(), so on API 11 and later uploads run one after
		// another on the serial executor.
		uploadTask.execute();
	}

	/**
	 * Upload File to Server
	 * 
	 * @param url
	 *            Url to Upload File
	 * @param file
	 *            File Object
	 * 
	 */
	public void upload(String url, File file) {
		upload(url, file.getAbsolutePath());
	}

	/**
	 * Dispatch Progress Event
	 * 
	 * @param current
	 *            Progress Value
	 * @param max
	 *            Progress Total Value
	 * @param rate
	 *            Rate s Total 100%
	 */
	private void dispatchProgressEvent(int current, int max, int rate) {
		// Without a listener, progress is dropped with only a warning.
		if (listener == null)
			warning("DispatchEvent : There is no event listener bind to request with tag ["
					+ tag + "]");
		else
			listener.onFileRequestProgress(current, max, rate, tag);
	}

	/**
	 * Dispatch Complete Event
	 * 
	 * @param response
	 *            Downloaded file path or upload response
	 */
	private void dispatchCompleteEvent(String response) {
		if (listener == null)
			warning("DispatchCompleteEvent : There is no event listener bind to request with tag ["
					+ tag + "]");
		else {

			// Download completion is reported as {"status":"ok","response":<absolute path>}.
			// Upload completion passes on the server's JSON object.
			JsonObject jsonObject = new JsonObject();

			if (requestMode.equals(FileRequestMode.DOWNLOAD)) {
				jsonObject.addProperty("status", "ok");
				jsonObject.addProperty("response", response);

				if (listener != null)
					listener.onFileRequestCompleted(
							multiPartFile.getFile(), jsonObject, tag);
			} else {
				System.out.println("DispatchCompleteEvent : Trying to parse "
						+ response);

				// A body that is not a JSON object is reported as a PARSE_ERROR and an ERROR event
				// instead of completion. This includes the empty body an upload leaves on a non-ok
				// status.
				try {
					JsonParser jParser = new JsonParser();
					JsonElement jElement = jParser.parse(response);
					jsonObject = jElement.getAsJsonObject();
					if (listener != null)
						listener.onFileRequestCompleted(
								multiPartFile.getFile(), jsonObject, tag);
				} catch (Exception e) {
					error("DispatchCompleteEvent : Error while parsing "
							+ response + " Exception : " + e.getMessage());
					e.printStackTrace();
					fileError = new FileError(FileErrorCode.PARSE_ERROR,
							e.getMessage());
					dispatchEvent(FileRequestState.ERROR);
				}
			}
		}

	}

	/**
	 * Dispatch Events
	 * 
	 * @param state
	 *            FileRequest State
	 */
	private void dispatchEvent(FileRequestState state) {

		debug("DispatchEvent : FileRequestState " + state);
		if (listener == null)
			warning("DispatchEvent : There is no event listener bind to request with tag ["
					+ tag + "]");
		else
			switch (state) {
			case STARTED:
				listener.onFileRequestStarted(tag);
				break;
			case ERROR:
				listener.onFileRequestError(fileError, tag);
				break;
			case STOPPED:
				listener.onFileRequestStopped(tag);
				break;
			default:
				break;
			}
	}

	/**
	 * Sets file param name
	 * 
	 * @param fileParamName
	 *            File Param Name
	 */
	public void setFileParamName(String fileParamName) {
		this.fileParamName = fileParamName;
	}

	/**
	 * Adds paramter to request
	 * 
	 * @param name
	 *            Param Name
	 * @param value
	 *            Param Value
	 */
	public void addParameter(String name, Object value) {
		// Values are stored as strings, so a null value is sent as "null". Parameters are only
		// used as form parts of an upload.
		parameters.add(new NetParameter(name, String.valueOf(value)));
	}

	/**
	 * Cancel Request
	 */
	public void cancel() {
		// This cancels only the task of the last started mode. cancel(true) may interrupt the
		// worker thread, and the task then reports STOPPED from onCancelled instead of
		// onPostExecute.
		if (requestMode.equals(FileRequestMode.DOWNLOAD)) {
			// Nothing to cancel before a first download or upload.
			if (downloadTask != null)
				downloadTask.cancel(true);
		} else
			uploadTask.cancel(true);

	}

	/**
	 * Handles Download Operation
	 * 
	 */
	private class DownloadTask extends AsyncTask<Void, Long, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This check only spares the warning that dispatchEvent would otherwise log.
			if (listener != null)
				dispatchEvent(FileRequestState.STARTED);
		}

		@Override
		protected void onCancelled() {
			debug("OnCancelled : called");
			dispatchEvent(FileRequestState.STOPPED);
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try {
				System.out.println("Downloading " + requestUrl);

				
				// The cache headers ask intermediaries not to serve a stored copy of the file.
				HttpRequest request =  HttpRequest.get(requestUrl)
						        .header("Cache-Control", "no-cache, no-store, must-revalidate")
						        .header("Pragma", "no-cache")
						        .header("Expires", 0);

				// On a non-ok status nothing is written. The status message becomes a
				// RESPONSE_ERROR and the result stays null.
				if (request.ok()) {
					request.receive(multiPartFile.getFile());	
					result = multiPartFile.getFile().getAbsolutePath();
				} else {
					fileError = new FileError(FileErrorCode.RESPONSE_ERROR,request.message());
				}

			} catch (HttpRequest.HttpRequestException e) {
				fileError = new FileError(FileErrorCode.RESPONSE_ERROR,
						e.getMessage());
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			super.onProgressUpdate(progress);
			long current = progress[0];
			long max = progress[1];
			// The long arithmetic before the cast avoids int overflow on large sizes: 512 of 2048
			// bytes gives 25.
			int calcProgress = (int) Math.ceil(100 * current / max);
			dispatchProgressEvent((int) current, (int) max, calcProgress);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An error set during doInBackground wins over the result. Only one of ERROR or
			// completion is dispatched.
			if (fileError != null)
				dispatchEvent(FileRequestState.ERROR);
			else
				dispatchCompleteEvent(result);

		}

	}

	/**
	 * Handles Upload Operation
	 * 
	 */
	private class UploadTask extends AsyncTask<Void, Long, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (listener != null)
				dispatchEvent(FileRequestState.STARTED);
		}

		@Override
		protected void onCancelled() {
			debug("OnCancelled : called");
			dispatchEvent(FileRequestState.STOPPED);
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Void... params) {
			// The result starts empty, so a non-ok status or a cancellation hands an empty body to
			// dispatchCompleteEvent.
			String result = "";
			
			try {
				
				
					HttpRequest request = HttpRequest.post(requestUrl)
							        .header("Cache-Control", "no-cache, no-store, must-revalidate")
							        .header("Pragma", "no-cache")
							        .header("Expires", 0);

					
					// publishProgress hands (uploaded, total) to onProgressUpdate on the main
					// thread.
					request.progress(new HttpRequest.UploadProgress() {
					    @Override
					    public void onUpload(long uploaded, long total) {
					      publishProgress(uploaded,total);

					    }
					  });
					
					// Form parameters go before the file part, in the order they were added.
					for(int i = 0; i < parameters.size(); i++){
					  NetParameter param = parameters.get(i);
					  request.part(param.getName(), param.getValue());
					}

					  
					  
					  request.part(fileParamName, multiPartFile.getFileName(), multiPartFile.getContentType(), multiPartFile.getFile());
					
					System.out.println(" " + multiPartFile.getFileName() + " | " + requestUrl );
				    
				    if (!isCancelled()) {
					    if (request.ok()) {
						    result = request.body();
				    	}
				    	else{
				    		System.out.println("Upload Respons e not ok");
				    		fileError = new FileError(FileErrorCode.RESPONSE_ERROR, request.message());
				    	}
				    } else {
						Log.d(LOG_TAG, "Upload cancelled");
					}
				
					
			}
			catch(Exception e){
				e.printStackTrace();
				// Every exception, not only HTTP ones, is reported as RESPONSE_ERROR with its
				// message.
				fileError = new FileError(FileErrorCode.RESPONSE_ERROR,e.getMessage());	
			}
			
			return result;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			super.onProgressUpdate(progress);
			long current = progress[0];
			long max = progress[1];
			int calcProgress = (int) Math.ceil(100 * current / max);
			dispatchProgressEvent((int) current, (int) max, calcProgress);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d(LOG_TAG, "Upload " + result);
			if (fileError != null)
				dispatchEvent(FileRequestState.ERROR);
			else
				dispatchCompleteEvent(result);

		}

	}

	/**
	 * Represents FileRequest Operation Mode
	 * 
	 */
	private static enum FileRequestMode {
		/**
		 * Download Mode
		 */
		DOWNLOAD,
		/**
		 * Upload Mode
		 */
		UPLOAD
	}

	/**
	 * FileRequest States
	 * 
	 */
	private enum FileRequestState {
		/**
		 * Represents a Started download or upload
		 */
		STARTED,
		/**
		 * Represents a Stopped download or upload (Canceled)
		 */
		STOPPED,
		/**
		 * Represents a error on download or upload
		 */
		ERROR,
		/**
		 * Represents a completed download or upload
		 */
		COMPLETED
	}
}
