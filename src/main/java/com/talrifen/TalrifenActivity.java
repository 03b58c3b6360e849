/*
 * Hosts the app's Android screen and ties its lifecycle to a native platform layer. onCreate
 * applies the configured theme, loads the layout, hands launch intents to the notification manager
 * and binds a Bluetooth LE service; a handler turns that service's messages into JSON device
 * events for native code. onResume and onPause pair up to resume or pause the platform, register
 * or unregister broadcast receivers tracked in a shared static list, and reconnect or disconnect
 * push topics on a delayed platform-thread task. A connectivity receiver keeps push connections in
 * step with network changes while the activity is not paused. Activity results, permission results
 * and script calls are forwarded to their managers or to native code.
 */
package com.talrifen;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.talrifen.component.FileDownload;
import com.talrifen.component.FileDownloadReceiver;
import com.talrifen.component.FileUpload;
import com.talrifen.deviceAPI.BluetoothLEAdapterService;
import com.talrifen.deviceAPI.BluetoothLEConstants;
import com.talrifen.deviceAPI.CameraListener;
import com.talrifen.event.TalrifenEventHandler;
import com.talrifen.event.TalrifenEventManager;
import com.talrifen.notification.TalrifenNotificationManager;
import com.talrifen.notification.XPushHandler;
import com.talrifen.notification.XPushTopicInfo;
import com.talrifen.permission.TalrifenPermissionException;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;
import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ScreenOrientationListener;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenLayout;
import com.talrifen.view.TalrifenView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class TalrifenActivity extends FragmentActivity {

	private static final String LOG_TAG = "TalrifenActivity";
	/**
	 * Set through setCameraSendInteface; onActivityResult forwards album and crop results to it.
	 */
	CameraListener.CameraSend cameraSend;
	/**
	 * Created and registered in onResume only when FileDownload has an instance; onPause
	 * unregisters it and resets it to null so the next onResume registers a fresh one.
	 */
	FileDownloadReceiver fileDownloadReceiver = null;
	/**
	 * Static, so it is shared by every instance of this activity; it records which receivers are
	 * currently registered so onPause and onDestroy unregister only receivers that were actually
	 * registered.
	 */
	private static List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	/**
	 * Set false in onResume and true in onPause and onDestroy; the connectivity receiver reads it
	 * so a network change while paused only disconnects push.
	 */
	private boolean paused;
	
	/**
	 * Holds the most recently constructed activity, as returned by getInstance.
	 */
	private static TalrifenActivity INSTANCE = null;
	
	public TalrifenActivity() {
		INSTANCE = this;
	}

	Timer initBLEMessageTimer = new Timer();
	/**
	 * Filled in by onServiceConnected, cleared on disconnect and in onDestroy; handler case 3
	 * reads it through the activity to list GATT services.
	 */
	private BluetoothLEAdapterService bluetooth_le_adapter_service;
	public BluetoothLEAdapterService getBluetoothLEadapterService() { return bluetooth_le_adapter_service; }
	public void setBluetoothLEadapterService(BluetoothLEAdapterService value) { bluetooth_le_adapter_service = value; }

	private final ServiceConnection service_connection = new ServiceConnection() {
		
		// The binder is cast to the service's LocalBinder, so this connection works only with an
		// in-process bind; the activity's message handler is then given to the service so its
		// callbacks arrive as Messages.
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			
			setBluetoothLEadapterService( ((BluetoothLEAdapterService.LocalBinder) service).getService());
			bluetooth_le_adapter_service.setActivityHandler(bluetoothLE_Message_handler);
		}
		public void onServiceDisconnected(ComponentName componentName) {
			bluetooth_le_adapter_service = null;
		}
	};

	public boolean isEnabledTXNotification() {
		
		// Reads the flag from the service bound in onServiceConnected.
		return bluetooth_le_adapter_service.isEnabledTXNotification();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper is created first and given this activity as its main activity before the
		// configuration is read below.
		TalrifenAppHelper appHelper = TalrifenAppHelper.createInstance(this);
		appHelper.setMainActivity(this);

		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();

		// Android requires window features to be requested before content is added, so this has to
		// stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Example: a dark theme on API 21 or later gives Theme_Material, on API 11 to 20
		// Theme_Holo, and below that Theme_Black; the light branch mirrors this, and any other
		// theme value leaves the manifest theme unchanged.
		if (rm.getConfig().getApplicationConfig().getTheme() == TalrifenConfig.APPLICATION_THEME_DARK) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				setTheme(android.R.style.Theme_Material);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setTheme(android.R.style.Theme_Holo);
			} else {
				setTheme(android.R.style.Theme_Black);
			}
		} else if (rm.getConfig().getApplicationConfig().getTheme() == TalrifenConfig.APPLICATION_THEME_LIGHT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				setTheme(android.R.style.Theme_Material_Light);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setTheme(android.R.style.Theme_Holo_Light);
			} else {
				setTheme(android.R.style.Theme_Light);
			}
		}
		setContentView(ResourceUtils.getInstance().getResourceID(0, "layout"));
		
		// When notifications are enabled, the intent that launched the activity is passed to the
		// notification manager here; later intents arrive through onNewIntent.
		if(TalrifenResourceManager.getInstance().getConfig().enableNotification()){
			TalrifenNotificationManager nm = TalrifenNotificationManager.getInstance(this);
			nm.setEnableEvents(true);
			nm.handleMessage(this.getIntent());
		}

		// start service
		Intent gattServiceIntent = new Intent(this, BluetoothLEAdapterService.class);
		// BIND_AUTO_CREATE creates the service if it is not already running; the service object
		// becomes available later, in onServiceConnected.
		bindService(gattServiceIntent, service_connection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		Log.e(LOG_TAG, "TalrifenActivity onDestroy()");
		paused = true;
		
		// The connectivity receiver stays registered through pause and resume and is removed only
		// here, once, guarded by its presence in the shared list.
		if(xPushNetworkConnectionIntentReceiver != null && receivers.contains(xPushNetworkConnectionIntentReceiver)){
			receivers.remove(xPushNetworkConnectionIntentReceiver);
			unregisterReceiver(xPushNetworkConnectionIntentReceiver);
		}
		
		TalrifenAppHelper.getInstance().destroy();
		super.onDestroy();
		
		// Unbinding and clearing the field after super.onDestroy leaves no service reference
		// behind for handler messages that arrive later.
		unbindService(service_connection);
		bluetooth_le_adapter_service = null;
	}

	@Override
	protected void onPause() {
		Log.e(LOG_TAG, "TalrifenActivity onPause()");		
		super.onPause();

		paused = true;

		// The soft keyboard is hidden using the main layout's window token before the platform is
		// paused.
		TalrifenLayout mainView = (TalrifenLayout) findViewById(ResourceUtils.getInstance().getResourceID(Constant.TALRIFEN_LAYOUT, "id"));
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
		
		ScreenOrientationListener.getInstance().stopListening(this);
		
		pausePlatform();
		
		// Unregisters the download-complete receiver only if it was recorded in the shared list;
		// the field is reset so onResume registers it again.
		if (FileDownload.getInstance() != null && receivers.contains(fileDownloadReceiver)){
			receivers.remove(fileDownloadReceiver);
			unregisterReceiver(fileDownloadReceiver);
			fileDownloadReceiver = null;
		}
		
		// Disconnects every connected push topic 100 ms later on the platform thread, passing true
		// for sendByec; network-driven disconnects pass false.
		disconnectPush(100, true);

		if(TalrifenResourceManager.getInstance().getConfig().enableNotification()){
			TalrifenNotificationManager nm = TalrifenNotificationManager.getInstance(this);
			nm.setEnableEvents(false);
		}
	}
	
	XPushNetworkConnectionIntentReceiver xPushNetworkConnectionIntentReceiver = null;

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		Log.e(LOG_TAG, "TalrifenActivity onResume()");
		super.onResume();
		paused = false;
		
		if(TalrifenResourceManager.getInstance().getConfig().enableNotification()){
			TalrifenNotificationManager nm = TalrifenNotificationManager.getInstance(this);
			nm.setEnableEvents(true);
		}

		// The null check keeps repeated resumes from registering a second connectivity receiver,
		// since onPause does not unregister it.
		if(xPushNetworkConnectionIntentReceiver == null){
			xPushNetworkConnectionIntentReceiver = new XPushNetworkConnectionIntentReceiver();
			receivers.add(xPushNetworkConnectionIntentReceiver);
			registerReceiver(xPushNetworkConnectionIntentReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));        
		}

		// Native resume runs before the layout is re-requested and the main view redrawn,
		// mirroring pausePlatform in onPause.
		resumePlatform();

		TalrifenLayout mainView = (TalrifenLayout) findViewById(ResourceUtils.getInstance().getResourceID(Constant.TALRIFEN_LAYOUT, "id"));
		mainView.requestLayout();
		
		TalrifenView talrifenView = mainView.getMainView();
		if(talrifenView != null) {
			talrifenView.drawWindow(null);
		}
		
		ScreenOrientationListener.getInstance().startListener(this);
		
		// Registers the download-complete receiver only when a FileDownload instance exists and
		// none is registered yet.
		if (FileDownload.getInstance() != null && fileDownloadReceiver == null) {
			fileDownloadReceiver = new FileDownloadReceiver(this); 
			receivers.add(fileDownloadReceiver);
			registerReceiver(fileDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
		
		// Push topics are reconnected 100 ms after resume only when a network is up; otherwise the
		// connectivity receiver reconnects them when the network returns.
		if (isConnected()) {
			recoverPush(100);
		}
		
		// show the error message when one is configured
		if(TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().isErrormsg() )
		{
			Native.ShowErrorMsg();
		}
		
		if(IsDesktopMode())
			Native.DesktopMode();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent); 
		if(TalrifenResourceManager.getInstance().getConfig().enableNotification()){
			TalrifenNotificationManager nm = TalrifenNotificationManager.getInstance(this);
			nm.setEnableEvents(true);
			nm.handleMessage(intent);
		}
	}

	public static TalrifenActivity getInstance(){
		return INSTANCE;
	}

	protected boolean isPaused(){
		return paused;
	}

	/**
	 * Returns true only when an active network exists, is available and is connected or
	 * connecting; a missing active network gives false.
	 */
	protected boolean isConnected(){

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isAvailable() && netInfo.isConnectedOrConnecting()) {
			return true;
		}

		return false;
	}

	/**
	 * Kept registered from the first onResume until onDestroy. While resumed with a network, a
	 * CONNECTED or CONNECTING state reconnects push after 500 ms and any other state disconnects
	 * after 100 ms; while paused or offline it always disconnects, passing false for sendByec.
	 */
	private class XPushNetworkConnectionIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			Log.i("TalrifenActivity", "NetworkConnectionIntentReceiver onReceive()");
			if(!isPaused() && isConnected()){
				Bundle extras = intent.getExtras();
				NetworkInfo networkInfo = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
				NetworkInfo.State state = networkInfo.getState();

				switch(state){
					case CONNECTED :
					case CONNECTING : recoverPush(500); break;
					default : {
						disconnectPush(100, false);
					}
				}
			}else{
				disconnectPush(100, false);
			}
		}
	}

	/**
	 * Returns at once when there is no push handler or its topic list is null or empty; otherwise
	 * the work is posted to the platform thread after delayMillis and runs synchronized on the
	 * shared topic list.
	 */
	protected static void disconnectPush(long delayMillis, final boolean sendByec){
		final XPushHandler push = XPushHandler.getInstance();
		if(push == null){
			return;
		}
		
		final ArrayList<XPushTopicInfo> handlers = push.getHandlerList();
		if(handlers != null && handlers.size() > 0){
			ThreadUtils.postToPlatformThread(new Runnable(){
				@Override
				public void run() {
					synchronized(handlers){
						int hsize = handlers.size();
						// Only topics whose native handle reports connected are disconnected;
						// sendByec is passed through unchanged.
						for(int i = 0; i < hsize; i++){
							XPushTopicInfo topic = handlers.get(i);
			                if(Native.XPushNativeIsConnected(topic.getXpushHandler())){
			                	Native.XPushNativeDisconnect(topic.getXpushHandler(), sendByec);	
			                }
						}
					}
				}				
			}, delayMillis);			
		}
	}

	/**
	 * Reconnects each push topic on the platform thread after delayMillis, holding the topic
	 * list's lock for the whole loop; no task is posted if there is no handler or no topics.
	 */
	protected static void recoverPush(long delayMillis){
		final XPushHandler push = XPushHandler.getInstance();
		if(push == null){
			return;
		}

        final ArrayList<XPushTopicInfo> handlers = push.getHandlerList();
		if(handlers != null && handlers.size() > 0) {
			ThreadUtils.postToPlatformThread(new Runnable(){
				@Override
				public void run() {
					synchronized(handlers){
						int hsize = handlers.size();
						long xpushHandler = 0;
						String xpushId = null;
						String xpushPassword = null;
						XPushTopicInfo topic = null;
						for(int i = 0; i < hsize; i++){
							topic = handlers.get(i);
							xpushHandler = topic.getXpushHandler();
							xpushId = topic.getId();
							xpushPassword = topic.getPassword();

							// Topics without an id are skipped; a topic that is still connected is
							// disconnected first so each connect call starts from a disconnected
							// handle.
							if(xpushId != null && xpushId.length() > 0){
								
								if(Native.XPushNativeIsConnected(xpushHandler)) {
									Native.XPushNativeDisconnect(xpushHandler, false);
								}
								
								if(Native.XPushNativeConnect(xpushHandler, xpushId, xpushPassword)){
									TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
									List<String> messageIds = null;
									// For each message type, the command is sent for each message
									// id in order, stopping at the first id whose command fails.
									// Example: ids a, b, c with the command failing on b collect
									// only a.
									for(String messageType : topic.messageTypeMap.keySet()){
										messageIds  = new ArrayList<String>();
										for(String messageId : topic.messageTypeMap.get(messageType)){
											if(!Native.XPushNativeCommand(topic.getXpushHandler(), messageType, messageId)){
												break;
											}

											messageIds.add(messageId);
										}

										// The ids whose commands succeeded are sent in a request
										// for messages, but only when the push server config asks
										// for missing messages.
										if(messageIds.size() > 0) {
											if (rm != null && rm.getConfig().getPushServerConfig().isRequestMissingMessage()) {
												Native.XPushNativeRequestMessage(topic.getXpushHandler(), messageType, messageIds.toArray());
											}
										}
									}
								}
							}
						}
					}
				}		
			}, delayMillis);			
		}
	}

	/**
	 * Native counterparts called from onPause and onResume.
	 */
	private native void pausePlatform();
	private native void resumePlatform();
	
	/**
	 * Static nested class, so the handler reaches the activity only through its weak reference.
	 * Each handled what value builds a JSON object with eventid and reason and sends it with the
	 * object id from the bundle; what values without a case are ignored.
	 */
	static class BluetoothLEMessageHandler extends Handler {
		
        // Using a weak reference means you won't prevent garbage collection
        private final WeakReference<TalrifenActivity> mWeakTalrifenActivity; 

        public BluetoothLEMessageHandler(TalrifenActivity activity) { 
        	mWeakTalrifenActivity = new WeakReference<TalrifenActivity>(activity); 
        }

        @Override
        public void handleMessage(Message msg) {
        	TalrifenActivity weakActivity = mWeakTalrifenActivity.get();
            if (weakActivity == null) {
                // activity is not available, do not process messages
                return;
            }
            
        	String objectIdBLE;
            Bundle bundle;
            byte[] value = null;
            
            switch(msg.what) {
            // Reports a connection as an onsuccess event with REASON_CONNECTED.
            case 1: {
                bundle = msg.getData();
                objectIdBLE = bundle.getString("OBJECTID");
                try {
                	JSONObject paramsObj = new JSONObject();
                	paramsObj.put("eventid", "onsuccess");
                	paramsObj.put("reason", BluetoothLEConstants.REASON_CONNECTED);

    				Native.SendDeviceEvent( objectIdBLE, "_onsuccess", paramsObj.toString() );

    				paramsObj = null;
				} catch (JSONException e) {
					e.printStackTrace();
				}
                
                break;
            }
           
            // Reports a disconnection as an onsuccess event with REASON_DISCONNECTED.
            case 2: {
                bundle = msg.getData();
                objectIdBLE = bundle.getString("OBJECTID");
                
                try {
                	JSONObject paramsObj = new JSONObject();
                	paramsObj.put("eventid", "onsuccess");
                	paramsObj.put("reason", BluetoothLEConstants.REASON_DISCONNECTED);

    				Native.SendDeviceEvent( objectIdBLE, "_onsuccess", paramsObj.toString() );

    				paramsObj = null;
				} catch (JSONException e) {
					e.printStackTrace();
				}

                break;
            }

            // On API 19 and later, sends one onsuccess event per supported GATT service with its
            // UUID upper-cased; on older versions nothing is sent.
            case 3: {
            	if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
	            	List<BluetoothGattService> slist = weakActivity.bluetooth_le_adapter_service.getSupportedGattServices();
	                bundle = msg.getData();
	                objectIdBLE = bundle.getString("OBJECTID");
	
	        		for (BluetoothGattService svc : slist) {
	        			
	        			try {
		                	JSONObject paramsObj = new JSONObject();
		                	paramsObj.put("eventid", "onsuccess");
		                	paramsObj.put("reason", BluetoothLEConstants.REASON_DISCOVER_SERVICE_FOUND);
		                	paramsObj.put("service_uuid", svc.getUuid().toString().toUpperCase());

		    				Native.SendDeviceEvent( objectIdBLE, "_onsuccess", paramsObj.toString() );

		    				paramsObj = null;
	        			} catch (JSONException e) {
					        e.printStackTrace();
						}
	        		}
            	}
                break;
            }
     
            // Decodes the read bytes as UTF-8 and sends them as the message of a
            // REASON_READ_CHARACTERISTIC_VALUE event.
            case 4: {
                bundle = msg.getData();
                value = bundle.getByteArray("VALUE");
                objectIdBLE = bundle.getString("OBJECTID");
                try {                	
                	String sValue = new String(value, "UTF-8");
                	
                	android.util.Log.d("talrifen BluetoothLE", "PARCEL_VALUE : " + sValue);
                	
                	JSONObject paramsObj = new JSONObject();
                	paramsObj.put("eventid", "onsuccess");
                	paramsObj.put("reason", BluetoothLEConstants.REASON_READ_CHARACTERISTIC_VALUE);
                	paramsObj.put("message", sValue);

    				Native.SendDeviceEvent( objectIdBLE, "_onsuccess", paramsObj.toString() );

    				paramsObj = null;

			    } catch (UnsupportedEncodingException e) {
			        e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
                
                break;
            }
            
            // The written bytes are decoded only for the log line; the event carries the reason
            // alone, with no message.
            case 5: {
            	bundle = msg.getData();
                value = bundle.getByteArray("VALUE");
                objectIdBLE = bundle.getString("OBJECTID");
                try {                	
                	String sValue = new String(value, "UTF-8");
                	android.util.Log.d("talrifen BluetoothLE", "PARCEL_VALUE : " + sValue);

                	JSONObject paramsObj = new JSONObject();
                	paramsObj.put("eventid", "onsuccess");
                	paramsObj.put("reason", BluetoothLEConstants.REASON_WRITE_CHARACTERISTIC_VALUE);
    				Native.SendDeviceEvent( objectIdBLE, "_onsuccess", paramsObj.toString() );

    				paramsObj = null;
			    } catch (UnsupportedEncodingException e) {
			        e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
                break;
            }
            
            case 7: { 
            	bundle = msg.getData();
                bundle.getString("TEXT");
                break;
            }
            
            // Subscription data uses the onsubscriberesult event id and the _onsubscriberesult
            // event name instead of the _onsuccess event used by the other cases.
            case 8: {
                bundle = msg.getData();
                value = bundle.getByteArray("VALUE");
                objectIdBLE = bundle.getString("OBJECTID");
                try {
                	
                	String sValue = new String(value, "UTF-8");

                	JSONObject paramsObj = new JSONObject();
                	paramsObj.put("eventid", "onsubscriberesult");
                	paramsObj.put("message", sValue);
                	paramsObj.put("reason", BluetoothLEConstants.REASON_SUBSCRIBE_VALUE_ARRAIVAL);

    				Native.SendDeviceEvent( objectIdBLE, "_onsubscriberesult", paramsObj.toString() );

    				paramsObj = null;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
                
                break;
            }
            
            } /* end of switch */
        }
   };
	   
   /**
    * Created during construction so it exists before the service connects and receives it in
    * onServiceConnected.
    */
   private final BluetoothLEMessageHandler bluetoothLE_Message_handler = new BluetoothLEMessageHandler(this);

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		// The multi and single upload codes reach FileUpload only on RESULT_OK, with true and false respectively.
		// Other results are dropped.
		case Constant.FILEUPLOAD_MULTI_REQUESTCODE:
			if (resultCode == RESULT_OK)
				FileUpload.getInstance().onActivityResult(intent, true);
			break;
		case Constant.FILEUPLOAD_SINGLE_REQUESTCODE:
			if (resultCode == RESULT_OK) FileUpload.getInstance().onActivityResult(intent, false);
			break;
		// Both OK and cancelled results reach the camera listener, so it is told when the user
		// backs out.
		case CameraListener.PICK_FROM_ALBUM:
		case CameraListener.CROP_FROM_CAMERA:
			if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) cameraSend.onActivityResult(requestCode,  resultCode,  intent);
			break;
		}
	}
	
	
	public void setCameraSendInteface(CameraListener.CameraSend cameraSend){

		this.cameraSend = cameraSend;
	}
	
	/**
	 * Sets the handler in TalrifenEventManager, not on this activity.
	 */
	public void setTalrifenEventListener(TalrifenEventHandler listener){
		TalrifenEventManager.setEventhandler(listener);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permission, grantResults);

		Log.d(LOG_TAG, "onRequestPermissionsResult ");
		try {
			// Permission results are passed to the permission manager; a
			// TalrifenPermissionException is printed and not rethrown.
			TalrifenPermissionManager.getInstance().onRequestPermissionsResult(requestCode, permission, grantResults);
		} catch (TalrifenPermissionException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null or empty script is ignored. Otherwise it is called on the application inside a
	 * function. Example: "foo(1)" becomes "(function() { talrifen.getApplication().foo(1); })();".
	 */
	public void callScript(String script){
		if(script != null && script.length() != 0){
			String functionScript = "(function() { talrifen.getApplication()." + script + "; })();";
			// The wrapped script goes to native code as a _callscript event with an empty third
			// argument.
			Native.SendTalrifenEvent("_callscript", functionScript, "");
		}
	}
	
	// Samsung DeX detection via reflection on the configuration fields
	private boolean IsDesktopMode()
    {
    	// Below API 24 the check is skipped and false is returned.
    	if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.N)
    	{
	    	Configuration config = getResources().getConfiguration();
	    	try
	    	{
	    		Class<?> configClass = config.getClass();
	    		// Both values are read by reflection from the platform Configuration class: the
	    		// static constant (whose object argument getInt ignores) and this configuration's
	    		// field; equal values mean desktop mode is on.
	    		if(configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configClass) == configClass.getField("semDesktopModeEnabled").getInt(config))
	    		{
	    			Log.d(LOG_TAG, "TalrifenActivity SEM_DESKTOP_MODE_ENABLED");
	    			return true;
	    		}else
	    			return false;
	    		
	    	}catch (IllegalAccessException e1)
    		{
    			e1.printStackTrace();
    		}catch (NoSuchFieldException e2)
    		{
    			e2.printStackTrace();
    		}
    	}
    	
    	return false;
    }
}
