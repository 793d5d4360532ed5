/*
 * Runs each NetQueue as a background HTTP request and hands its JSON result, or a mapped error, to
 * the queue's listener. execute looks for a stored entry with the same key, the MD5 hex of the
 * URL. If that entry is still running, the call is dropped; otherwise runQueue marks it running,
 * stores it in the shared static maps and starts a QueueTask. The task reads the body off the main
 * thread. onPostExecute then parses the body as a JSON object or routes the failure through
 * dispatchError, and finally clears the running flag so the same URL can be requested again.
 */
package com.zenlanix.clibandroid.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class NetRequestQueue {
	
	private final static String TAG = "NetRequestQueue";
	
	private final Context context;
	
	/**
	 * Static, so every instance shares it, keyed by getKey; an entry stays here after its request
	 * finishes, with running set back to false.
	 */
	private static HashMap<String, NetQueue> queue = new HashMap<String, NetQueue>();
	
	private static HashMap<Object, QueueTask> queueTasks = new HashMap<Object, QueueTask>();
	
	private static NetRequestQueue instance_;
	
	private NetRequestQueue(Context context){
 		// Keeping only the application context means the singleton does not hold on to the
 		// caller's Activity or other short-lived context.
 		this.context = context.getApplicationContext();
	}
	
	private void enableCache(){
		 long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
		 try {
		    File httpCacheDir = new File(context.getCacheDir(), "http");

		    Class.forName("android.net.http.HttpResponseCache")
		        .getMethod("install", File.class, long.class)
		        .invoke(null, httpCacheDir, httpCacheSize);
		    Log.d(TAG, "HTTP response cache installed.");
		 } catch (Exception e) {
			 Log.d(TAG, "HTTP response cache is unavailable.");
		 }
	}
	
	public static NetRequestQueue getInstance(Context context){
		// Created on the first call; any context passed on later calls is ignored.
		if(instance_ == null) instance_ = new NetRequestQueue(context);
		return instance_;
	}
	
	public void execute(NetQueue netQueue){	
		NetQueue resultQueue = hasQueue(netQueue);
		// Requests with the same URL but different parameters or method share one key, so the
		// second one is skipped while the first is still running.
		if(resultQueue == null || !resultQueue.isRunning()){
			runQueue(netQueue);
		}
		else System.out.println("Request is already runing");
	}
	
	private void runQueue(NetQueue netQueue){
		QueueTask task = new QueueTask();
		netQueue.setRunning(true);
		queue.put(getKey(netQueue), netQueue);
		queueTasks.put(getKey(netQueue), task);
		// executeOnExecutor exists only from API 11, where plain execute runs tasks one at a time;
		// the thread pool lets requests for different URLs overlap.
		if(Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queue.get(getKey(netQueue)));
		else
			task.execute(queue.get(getKey(netQueue)));
	}
	
	
	private static String md5(final String s) {
        
        String md5 = ""; 
          
        if(null == s) return ""; 
          
        try {
            //Create MessageDigest object for MD5 
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5"); 
                  
            //Update input string in message digest 
            digest.update(s.getBytes()); 
      
            //Converts message digest value in base 16 (hex)  
            byte[] messageDigest = digest.digest();
          
            StringBuilder hexString = new StringBuilder();
            // Each byte is masked to 0..255 and padded to two hex digits, e.g. byte 0x0A gives "a"
            // and then "0a", so the 16 digest bytes yield 32 characters.
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            md5 = hexString.toString();
            
        } catch (NoSuchAlgorithmException e) { 
              
            e.printStackTrace(); 
        } 
        return md5; 
  
	}
	
	private static String getKey(NetQueue netQueue){
		return md5(netQueue.getUrl());
	}
	
	private NetQueue hasQueue(NetQueue netQueue){
		NetQueue resultNetQueue = null;
        // Linear scan that finds the same entry a direct get of getKey(netQueue) on queue would
        // return.
        for (Map.Entry<String, NetQueue> thisEntry : queue.entrySet()) {
            Object key = thisEntry.getKey();
            if (getKey(netQueue).equals(key)) {
            	 resultNetQueue = thisEntry.getValue();
            	 break;
            }
        }
        return resultNetQueue;
    }
	
	 public static String convertStreamToString(InputStream is) 
			    throws Exception {
			    BufferedReader reader = new BufferedReader(new 
			    InputStreamReader(is));
			    StringBuilder sb = new StringBuilder();
			    String line = null;
			    // readLine strips line terminators and one "\n" is appended per line, so "a\r\nb"
			    // becomes "a\nb\n".
			    while ((line = reader.readLine()) != null) {
			      sb.append(line).append("\n");
			    }
			    reader.close();
			    return sb.toString();
	}
	    
	 public static String getStringFromFile (String filePath) throws Exception {
	        File fl = new File(filePath);
	        FileInputStream fin = new FileInputStream(fl);
	        String ret = convertStreamToString(fin);
	        //Make sure you close all streams.
	        fin.close();        
	        return ret;
	}
    
	
	private static void dispatchError(NetQueue netQueue){
		
		NetError netError = new NetError();
		NetErrorCode code = NetErrorCode.NO_CONNECTION_ERROR;
		// Order matters: UnknownHostException, MalformedURLException and SocketTimeoutException
		// are IOException subclasses, so they must be tested before the generic IO_ERROR branch; a
		// null or unmatched throwable keeps NO_CONNECTION_ERROR.
		if(netQueue.getThrowable() instanceof UnknownHostException)
			code = NetErrorCode.UNKNOWN_HOST_ERROR;
		else if(netQueue.getThrowable() instanceof MalformedURLException)
			code = NetErrorCode.URL_ERROR;
		else if(netQueue.getThrowable() instanceof URISyntaxException)
			code = NetErrorCode.URL_ERROR;
		else if(netQueue.getThrowable() instanceof SocketTimeoutException)
			code = NetErrorCode.TIMEOUT_ERROR;
		else if(netQueue.getThrowable() instanceof IOException)
			code = NetErrorCode.IO_ERROR;
		else if(netQueue.getThrowable() instanceof IllegalStateException)
			code = NetErrorCode.PARSE_ILLEGAL_STATE_ERROR;
		else if(netQueue.getThrowable() instanceof JsonIOException)
			code = NetErrorCode.PARSE_IO_ERROR;
		else if(netQueue.getThrowable() instanceof JsonSyntaxException)
			code = NetErrorCode.PARSE_SYNTAX_ERROR;
			
		netError.setCode(code);
		netError.setMessage(netQueue.getThrowable() != null ? netQueue.getThrowable().getMessage() : "No thorwable");
		// The stored content is passed along, so after a parse failure the listener receives the
		// text that was not a JSON object.
		if(netQueue.getListener() != null)
			netQueue.getListener().onResponseFailed(netError, netQueue.getContent(), netQueue.getTag());
	}
	
	private static class QueueTask extends AsyncTask<NetQueue,Void,NetQueue>{

		@Override
		protected NetQueue doInBackground(NetQueue... params) {
			NetQueue netQueue = params[0];
			try{
				HttpRequest request;
				// Only POST sends the parameters, form-encoded; the GET branch sends none of them,
				// so GET parameters must already be part of the URL.
				if(netQueue.getMethod().equals("POST")){
					request = HttpRequest.post(netQueue.getUrl());	
					request
			            .header("Cache-Control", "no-cache, no-store, must-revalidate")
			            .header("Pragma", "no-cache")
			            .header("Expires", 0);
					request.form(netQueue.getParameters());
				}
				else{
					request = HttpRequest.get(netQueue.getUrl());
					request
			            .header("Cache-Control", "no-cache, no-store, must-revalidate")
			            .header("Pragma", "no-cache")
			            .header("Expires", 0);
				}
				// body() reads the response whatever its status code, so an error page is stored
				// as content and only fails later, at JSON parsing.
				String body = request.body();
				netQueue.setContent(body);
			}
			catch(HttpRequest.HttpRequestException e){
				e.printStackTrace();
				// getCause() is the IOException itself, which dispatchError maps to a code.
				Throwable exception = e.getCause();
				netQueue.setFailed(true);
				netQueue.setThrowable(exception);
			}
			return netQueue;
		}

		@Override
		protected void onPostExecute(NetQueue netQueue) {
			super.onPostExecute(netQueue);
			if(netQueue.isFailed()){
				dispatchError(netQueue);
			}
			else{				
				try{
					JsonParser jParser = new JsonParser();
					// getAsJsonObject throws IllegalStateException for a top-level array or
					// primitive, reported as PARSE_ILLEGAL_STATE_ERROR; an exception thrown by the
					// listener's onResponseCompleted is caught here too and reported as a failure.
					JsonElement jElement= jParser.parse(netQueue.getContent());
					JsonObject jObject = jElement.getAsJsonObject();
					if(netQueue.getListener() != null)
					netQueue.getListener().onResponseCompleted(jObject, netQueue.getTag());
				}
				catch(Exception e){
					e.printStackTrace();
					netQueue.setFailed(true);
					netQueue.setThrowable(e);
					dispatchError(netQueue);
				}	
			}
			// Runs after both success and failure; re-storing the entry with running false lets a
			// later execute for this URL start a new task.
			netQueue.setRunning(false);
			queue.put(getKey(netQueue), netQueue);
		}
	}

}
