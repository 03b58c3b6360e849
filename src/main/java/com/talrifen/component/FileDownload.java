/*
 * Starts downloads through the system DownloadManager from a URL string, keeping one shared
 * instance that remembers the manager, the encoded URL and the id of the last enqueued download.
 * download packs the URL into a JSONObject under "strUrl" and hands it to the permission manager.
 * Once permissions are present, excuteDownload runs, either directly or through
 * onPermissionGranted: it re-encodes the URL, picks a title and file name from the query values or
 * the last path segment, and enqueues the request. createInstance must run before getInstance
 * returns anything but null. The stored id lets the click receiver here and FileDownloadReceiver
 * match broadcasts to this download.
 */
package com.talrifen.component;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")  
public class FileDownload implements TalrifenPermissionListener{
	private static final String LOG_TAG = "FileDownload";	
	/**
	 * Captured once by createInstance; later calls with another context keep this one.
	 */
	private Context context = null;
	private DownloadManager downloadManager;
	private Uri urlToDownload;
	private DownloadManager.Request downloadRequest;
	private String url = null;
  private String fileName = null;
	List<String> fileNames = null;
	/**
	 * Id returned by enqueue for the most recent download, -1 until one is enqueued; each new
	 * download overwrites it, so only the latest one is tracked by the receivers.
	 */
	private long lastedId = -1;
  private BroadcastReceiver completeReceiver = null;
  private BroadcastReceiver notificationclickReceiver = null;
  
	public void setDownloadManager(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}

	public DownloadManager getDownloadManager() {
		return this.downloadManager;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
  
	public String getUrl() {
		return this.url;
	}
	
	public void setLastedId(long lastedId) {
		this.lastedId = lastedId;
	}

	public long getLastedId() {
		return this.lastedId;
	}
	
	static private FileDownload INSTANCE = null;
	
	private FileDownload(Context context) { 
		this.context = context;
	}
	
	/**
	 * Lazily creates the singleton; the context passed on the first call is the only one ever
	 * used.
	 */
	public static synchronized FileDownload createInstance(Context context){
		if(INSTANCE == null){
			INSTANCE = new FileDownload(context);	
		}
		return INSTANCE;		
	}
	
	/**
	 * Returns null until createInstance has run.
	 */
	public static synchronized FileDownload getInstance() {		
		return INSTANCE;
	}
	
	
	@SuppressLint("NewApi")  
	public void download(String strUrl, String destPath) {
		JSONObject paramObject = new JSONObject();
		try {
			paramObject.put("strUrl", strUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// onPermissionGranted reads the same "strUrl" key from the object it receives, so the
		// immediate path and the deferred path share one format.
		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
		permissionManager.setClazz(this.getClass());
		permissionManager.execute(paramObject);
		// Without permissions the request goes to the permission manager's UI-thread prompt;
		// otherwise the download starts at once.
		if(!permissionManager.hasPermissions())	{
			permissionManager.permissionrunUiThread();
		}else {
			excuteDownload(paramObject);
		}     
	}
	
	private void excuteDownload(JSONObject paramObject) {
		String strUrl = null;
		String destPath = null;
		
		try {
			strUrl = paramObject.getString("strUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.d(LOG_TAG, "strUrl : "+strUrl+" destPath : "+destPath);
		// A missing or empty URL ends the call before any state changes, leaving lastedId and url
		// from the previous download.
		if(null == strUrl || strUrl.isEmpty())
			return; 
		
		fileName = Uri.parse(strUrl).getLastPathSegment();
		Log.d(LOG_TAG, "fileName :"+fileName);
		
		url = strUrl;
		
		url = url.replace(" ", "%20");	
		url = url.replace("[", "%5B");	
		url = url.replace("]", "%5D");
		url = FileDownload.encodeUrl(url);
		url = url.replace("+", "%20");
		
		// Collects the value of each query parameter; these values serve as the title and, when
		// the path has no last segment, as the file name.
		fileNames = new ArrayList<String>();
    		urlToDownload = Uri.parse(url);
    		Set<String> paramNames = null;
    		// Uri.getQueryParameterNames exists only from Honeycomb on; older releases use the
    		// split-based static helper below.
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    			try {
    				paramNames = urlToDownload.getQueryParameterNames();
    			}catch (UnsupportedOperationException e) {
    				Log.e(LOG_TAG, "download error :" + e.toString());	
    			}
    			
    		}else {
    			paramNames = FileDownload.getQueryParameterNames(urlToDownload);
    		}
        
        for (String param : paramNames) {
        		String filename = urlToDownload.getQueryParameter(param); 
			fileNames.add(filename);
        }  
        
		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE); 	
		downloadRequest = new DownloadManager.Request(urlToDownload);
    	downloadRequest.setDescription("File Downloader");
	
		// One query value is used as is, several give the last one in set iteration order followed
		// by " ... ", and none falls back to the last path segment.
		if(fileNames.size() == 1) {
    			downloadRequest.setTitle(fileNames.get((fileNames.size()-1)));	
    		}else if(fileNames.size() > 1){
    			downloadRequest.setTitle(fileNames.get((fileNames.size()-1)) + " ... ");
    		}else {
    			downloadRequest.setTitle(fileName);
    		}
		// Allows Wi-Fi and mobile networks but not roaming.
		downloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		downloadRequest.setAllowedOverRoaming(false);
		
		// setNotificationVisibility needs Honeycomb; earlier releases only have
		// setShowRunningNotification.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}else {
			downloadRequest.setShowRunningNotification(true);
		}
    
    		// Each call replaces the previous destination, so with several query values the last
    		// one in list order names the file.
    		if(fileName == null && fileNames.size() > 0) {
    			for(int i = 0; i < fileNames.size(); i++) {
    				downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileNames.get(i));
    			}
    		}else {
    			downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
    		}
        
        	// Creates the public Downloads directory if it is absent, so the destination set above
        	// can be written.
        	File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
       	downloadDir.mkdirs();
		lastedId = downloadManager.enqueue(downloadRequest);
		
		setDownloadManager(downloadManager);
		setUrl(url);
		setLastedId(lastedId);
	}
	
	@Override
	public void onPermissionGranted(JSONObject paramObject) {
		Log.d(LOG_TAG,"onPermissionGranted()");
		excuteDownload(paramObject);
	}
	
  /**
   * Registers a dynamic receiver for notification clicks. It unregisters itself when the clicked
   * notification's ids include lastedId, and stays registered for clicks on other downloads.
   */
  public void notificationClick_registerReceiver(){
    notificationclickReceiver = new BroadcastReceiver() { //notification click check
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.e(LOG_TAG, "onReceive  ACTION_NOTIFICATION_CLICKED ");
        // 클릭한 noti (download complete message)
        long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
        
        // lastedId is read at click time, so the download matched is the one started most
        // recently, even if it began after registration.
        for(long id : ids){
          if(id == lastedId){
            //DynamicReceiver Unregister
            context.unregisterReceiver(notificationclickReceiver);
            notificationclickReceiver = null;
          }
        }
      }
    };
    context.registerReceiver(notificationclickReceiver,
        new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
  }
  
  public void notificationClick_unregisterReceiver(){
    // Returns early if the receiver already removed itself or was never registered, so
    // unregisterReceiver is not called again.
    if(notificationclickReceiver == null) return;
    
    context.unregisterReceiver(notificationclickReceiver); 
    notificationclickReceiver = null;
  }
  
	/**
	 * Rebuilds the URL from its parsed parts, percent-encoding each path segment with URLEncoder
	 * and copying the query and fragment in raw form. If parsing fails, the input is returned
	 * unchanged.
	 */
	private static String encodeUrl(String url){
		 URI uri = null;
		 StringBuffer buf = new StringBuffer();
		 try {
			 uri = new URI(url);
		 
	        if (uri.getScheme() != null) {
	            buf.append(uri.getScheme());
	            buf.append(":");
	        }
	 
	        if (uri.getHost() != null) {
	            if (uri.getScheme() != null) {
	                buf.append("//");
	            }
	 
	            if (uri.getUserInfo() != null) {
	                buf.append(uri.getUserInfo());
	                buf.append('@');
	            }
	        }
	 
	        buf.append(uri.getHost());
	 
	        if (uri.getPort() != -1) {
	            buf.append(':');
	            buf.append(uri.getPort());
	        }
	 
	        if (uri.getPath() != null) {
	            // Tokenizing on "/" drops empty segments, so "/a//b/" comes out as "/a/b".
	            StringTokenizer tokenizer = new StringTokenizer(uri.getPath(), "/");
	            String token = null;
	            String encodedPath = "";
	 
	            while (tokenizer.hasMoreTokens()) {
	                token = tokenizer.nextToken();
	 
	                try{
	                    // getPath returns decoded text, so a "%20" from the earlier replace
	                    // arrives here as a space and leaves as "+".
	                    token =  URLEncoder.encode(token, "UTF-8");
	                    encodedPath += "/" + token;
	 
	                } catch (UnsupportedEncodingException e) {
	                    e.printStackTrace();
	                }
	            }
	 
	            buf.append(encodedPath);
	        }
	 
	        if (uri.getQuery() != null) {
	            buf.append('?');
	            // The raw query and fragment keep their existing escapes and are not encoded
	            // again.
	            buf.append(uri.getRawQuery());
	        }
	 
	        if (uri.getFragment() != null) {
	            buf.append('#');
	            buf.append(uri.getRawFragment());
	        }
	 
		 } catch (URISyntaxException e) {
	       e.printStackTrace();
	       return url;
	   }
	   return buf.toString();
	}
	
	/**
	 * Fallback for releases without Uri.getQueryParameterNames. It splits the decoded query on
	 * "&", keeps the text before the first "=" of each pair, and collapses duplicates, so
	 * "a=1&b=2&a=3" gives {a, b}. A parameter without "=" still counts by its name, and HashSet
	 * gives no fixed order.
	 */
	public static Set<String> getQueryParameterNames(Uri uri) {
	    String query = uri.getQuery();
	  	List<String> paramKeys = new ArrayList<String>();
	    String[] params = query.split("&");
	 
	    for(String param : params) {
	        String[] pair = param.split("=");
	        String key = pair[0];
	        paramKeys.add(key);
	    }
	    
	    return new HashSet<String>(paramKeys);
	}
}
