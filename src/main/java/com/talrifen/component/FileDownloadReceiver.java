/*
 * Reacts to DownloadManager broadcasts for the download FileDownload enqueued last, looks up that
 * download's row in the manager, and reports success or failure through Native.SendFileUpDownEvent
 * with the "on_load" event. It reads the manager, the id and the URL from the FileDownload
 * singleton captured when the receiver is constructed, so createInstance has to run first. Paused,
 * pending and running states are only logged.
 */
package com.talrifen.component;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.talrifen.Native;

import java.net.HttpURLConnection;

public class FileDownloadReceiver extends BroadcastReceiver{
    
    private static final String LOG_TAG = "FileDownloadReceiver";
    /**
     * Static, so every instance shares the context and singleton reference set by the most recent
     * constructor call.
     */
    private static Context context=null;
    private static FileDownload filedownload = null;
 
    public FileDownloadReceiver(Context context) {
      this.context = context;
      this.filedownload = FileDownload.getInstance();
    }
       
       
    public void onReceive(Context context, Intent intent) {
    		// A null in either reference means no FileDownload existed when it was needed, and the
    		// broadcast is dropped.
    		if(FileDownload.getInstance() == null || filedownload == null) return;
    		
    		long lastedId = filedownload.getLastedId();
        	
        		DownloadManager.Query query = new DownloadManager.Query();
        		query.setFilterById(new long[] {lastedId});
        
        		// A broadcast without the extra yields -1. Broadcasts whose id differs from
        		// lastedId, such as those for downloads not started here, are ignored below.
        		long id = intent.getLongExtra ( DownloadManager.EXTRA_DOWNLOAD_ID, -1 );
        
        		Log.d(LOG_TAG, "id : "+id+" lastedId : "+lastedId);
        		if(id != lastedId){
        			Log.e(LOG_TAG, "id not match");
        			return;
        		}
 
    		// From here on, the finally block closes the cursor on every exit path.
    		Cursor cursor = filedownload.getDownloadManager().query(query);
    		if (cursor == null) return;
    		
    		try {
    		// The entry is gone when the download was removed before this broadcast arrived.
    		if (!cursor.moveToFirst()) return;
    			
            		int columnStatus = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            		int status = cursor.getInt(columnStatus);
            
            		int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            		int reason = cursor.getInt(columnReason);
            
            		Log.d(LOG_TAG, "download receive: status : " + status + " reason : " + reason);
            
            		switch(status) {
            			case DownloadManager.STATUS_PAUSED:
            				Log.d(LOG_TAG, "Download Paused[id: "+lastedId+"], Reason: " + reason);
            				break;
              
            			case DownloadManager.STATUS_PENDING:
            				Log.d(LOG_TAG, "Download Pending[id: "+lastedId+"], Reason: " + reason);
            			break;
              
            			case DownloadManager.STATUS_RUNNING:
            				Log.d(LOG_TAG, "Download Running[id: "+lastedId+"], Reason: " + reason);
            			break;
              
            			// Success is reported with status "0" only when the reason column is 0.
            			// The URL sent is the encoded one stored by FileDownload, not the caller's
            			// original string.
            			case DownloadManager.STATUS_SUCCESSFUL: { 		
            				/*
            				 * If we've received the download Id then the download
            				 * has completed
            				 */
            				if(reason == 0) {
            					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            						Uri uri = filedownload.getDownloadManager().getUriForDownloadedFile(lastedId);
            						Log.d(LOG_TAG, "Download completed.  uri : "+uri.toString()); 
            					}
                    
            					
            					sendEvent("0",filedownload.getUrl());
            					
            				}
            			}
            			break;
              
            			case DownloadManager.STATUS_FAILED: { 
            				String errormsg = null;
            				// For failures, the reason column holds either a DownloadManager error
            				// constant or an HTTP status code, which is why 404 is matched here.
            				// Unmatched codes leave errormsg null, which only affects the log
            				// line.
            				switch(reason){
            					case DownloadManager.ERROR_FILE_ERROR: errormsg = "ERROR_FILE_ERROR"; break;
            					case DownloadManager.ERROR_HTTP_DATA_ERROR: errormsg = "ERROR_HTTP_DATA_ERROR"; break;
            					case DownloadManager.ERROR_TOO_MANY_REDIRECTS: errormsg = "ERROR_TOO_MANY_REDIRECTS"; break;
            					case DownloadManager.ERROR_INSUFFICIENT_SPACE: errormsg = "ERROR_INSUFFICIENT_SPACE"; break;
            					case DownloadManager.ERROR_DEVICE_NOT_FOUND: errormsg = "ERROR_DEVICE_NOT_FOUND"; break;
            					case DownloadManager.ERROR_CANNOT_RESUME: errormsg = "ERROR_CANNOT_RESUME"; break;        
            					case DownloadManager.ERROR_FILE_ALREADY_EXISTS: errormsg = "ERROR_FILE_ALREADY_EXISTS"; break;
            					case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: errormsg = "ERROR_UNHANDLED_HTTP_CODE"; break;
            					case HttpURLConnection.HTTP_NOT_FOUND: errormsg = "ERROR_FIEL_NOT_FOUND"; break;            		
            					case DownloadManager.ERROR_UNKNOWN: errormsg = "ERROR_UNKNOWN"; break;
            				}
            				
                				// Failure is reported as "-1" whatever the reason.
                				sendEvent("-1",filedownload.getUrl());
                				Log.d(LOG_TAG, "Download Failed[id: "+lastedId+"], Reason Errorcode : "+ reason+" Errormsg : "+ errormsg);
            			} 
            			break;
            		} 
    		} finally {
    			cursor.close();
    		}
    }
    
    /**
     * status is "0" for success or "-1" for failure, paired with the stored URL.
     */
    private void sendEvent(String status, String url) {
    		Native.SendFileUpDownEvent("on_load", url, status);
    }
}
