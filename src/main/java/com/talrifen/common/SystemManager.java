/*
 * Static helpers that report device facts: OS release, build brand and model, screen size in
 * pixels and dp, system bar heights, accessibility state, an account name and the Bluetooth name.
 * Most helpers read the context from the singleton, so createInstance must run first or those
 * calls fail on a null instance. getsdCardPath returns nothing and sends the storage path to
 * Native.GetSDcardPath. It does so either at once or, when permission is missing, later from
 * onPermissionGranted using the type key it stored in the request.
 */
package com.talrifen.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;

import com.talrifen.Native;
import com.talrifen.TalrifenAppHelper;
import com.talrifen.TalrifenResourceManager;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built with new by createInstance rather than used through its Activity state; it also acts as
 * the listener for permission results.
 */
public class SystemManager extends Activity implements TalrifenPermissionListener {
	private final static String LOG_TAG = "SystemManager";
	
	private static SystemManager INSTANCE = null;
	
	private static final float DEFAULT_HDIP_DENSITY_SCALE = 1.5f;

	private Context	context; 
	
	public SystemManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Later calls return the first instance and ignore their context; the application context is
	 * kept so no activity is held.
	 */
	public static synchronized SystemManager createInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new SystemManager(context.getApplicationContext());
		}
		
		return INSTANCE;
	}

	public static synchronized SystemManager getInstance() {
		return INSTANCE;
	}
	
	public Context getContext() {
		return context;
	}

	public static String getOsVersion(){
		return android.os.Build.VERSION.RELEASE;
	}
	/**
	 * Returns the build brand string; getProductType returns the model string.
	 */
	public static String getDeviceModelName(){
		return android.os.Build.BRAND;
	}
	
	public static String getProductType(){
		return android.os.Build.MODEL;
	}
	
	@Deprecated
	public static String getPhoneUniqueID(){
		// The "unknown" default survives only a SecurityException; other failures propagate.
		String uniqueId = "unknown";
		
		try{
			Context ctx = SystemManager.getInstance().getContext();
			WifiManager wfManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
			uniqueId = wfManager.getConnectionInfo().getMacAddress();
		}catch(SecurityException e){
			e.printStackTrace();
		}
		
		return uniqueId;
	}
	
		
	/**
	 * Uses the top of the main window's visible frame as the bar height. Without a main activity
	 * it falls back to the platform dimen read by getStatusBarSize.
	 */
	public static int getTaskBarSize(){
		Rect visibleFrame = new Rect();
		
		Activity activity = TalrifenAppHelper.getInstance().getMainActivity();
		if(activity == null) {
			return getStatusBarSize();
		}
		Window window = activity.getWindow();
				
		window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
			    
		int statusBarHeight = visibleFrame.top;
		
		return statusBarHeight;
	}
	
	public static int getStatusBarSize(){
		Context ctx = SystemManager.getInstance().getContext();
		
		Resources resources = ctx.getResources();
		int statusBarHeight = 0;
		// Looks up a platform dimen by name; an id of 0 means not found, and the height stays 0.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		if(resourceId > 0){
			statusBarHeight = resources.getDimensionPixelSize(resourceId);
		}
		
		return statusBarHeight;
	}

	public static int getNavigationBarSize(){
		Context ctx = SystemManager.getInstance().getContext();
		
		Resources resources = ctx.getResources();
		int navigationBarHeight = 0;
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if(resourceId > 0){
			navigationBarHeight = resources.getDimensionPixelSize(resourceId);
		}
		
		return navigationBarHeight;
	}
	
	public static int getNavigationbarHideBarEnabled(){
		// -1 means the global setting could not be read; any Throwable is swallowed and also
		// leaves -1.
		int nHideBarEnabled = -1;
		
		try{
			Context ctx = SystemManager.getInstance().getContext();
			nHideBarEnabled = Settings.Global.getInt(ctx.getContentResolver(), "navigationbar_hide_bar_enabled");
		}catch(Settings.SettingNotFoundException e){
			e.printStackTrace();
		}catch(Throwable e){}
		return nHideBarEnabled;
	}
	
	public static String getEnableHideNavigationApps(){
		String strHideApps = "";
		
		Context ctx = SystemManager.getInstance().getContext();
		// Settings.System.getString returns null when the key is absent, so callers must handle
		// null.
		strHideApps = Settings.System.getString(ctx.getContentResolver(), "enable_hide_navigation_apps");
		
		return strHideApps;
	}
	
	/**
	 * True when either the package name appears in the hide-apps setting or the global hide-bar
	 * setting equals 1. With a null list and -1 the result is false.
	 */
	public static boolean getNavigationBarStatus(){
		boolean bHideBarLG = false;		///<  for LG
		boolean bHideBarSamsung = false;	///< for Samsung
		
		
		String strHideApps = getEnableHideNavigationApps();	///< for LG
		int nHideBarEnabled = getNavigationbarHideBarEnabled();///< for Samsung
		
		Context ctx = SystemManager.getInstance().getContext();
		if(strHideApps != null && strHideApps.contains(ctx.getPackageName())){
			bHideBarLG = true;
		}
		
		if(nHideBarEnabled == 1){
			bHideBarSamsung = true;
		}
		
		if(bHideBarLG || bHideBarSamsung){
			return true;
		}
		
		return false;
	}
	
	@Deprecated
	public static String getPhonenumber(){
		// As with getPhoneUniqueID, "unknown" survives only a SecurityException.
		String phoneNum = "unknown";
		
		try{
			Context ctx = SystemManager.getInstance().getContext();
			TelephonyManager telManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			phoneNum = telManager.getLine1Number();
		}catch(SecurityException e){
			e.printStackTrace();
		}
		
		return phoneNum;
	}

	/**
	 * Returns {width, height} in pixels, indexed 0 and 1. Without a main activity it falls back to
	 * system display metrics.
	 */
	public static int[] getScreenInfo(){
		int info[] = new int[2];
		int width = 0;
		int height = 1;
		
		Activity activity = TalrifenAppHelper.getInstance().getMainActivity();
		if(activity == null) {
			DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
			
			info[width] = displayMetrics.widthPixels;
			info[height] = displayMetrics.heightPixels;
			
			return info;
		}
		Point outSize = new Point();
		Display display = activity.getWindowManager().getDefaultDisplay();
		// From API 17 getRealSize gives the full physical size. On API 14 to 16 the raw size
		// methods are called by reflection, with plain getWidth and getHeight used if reflection
		// fails. Older levels use getWidth and getHeight directly.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) { // API 17
		    display.getRealSize(outSize);
		}else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try{
			    Method getRawHeight = Display.class.getMethod("getRawHeight");
			    Method getRawWidth = Display.class.getMethod("getRawWidth");
			    
			    outSize.x = (Integer)getRawWidth.invoke(display);
			    outSize.y = (Integer)getRawHeight.invoke(display);
			}catch (Exception e) {
			    outSize.x = display.getWidth();
			    outSize.y = display.getHeight();
			    Log.e(LOG_TAG, "getScreenInfo() :: Couldn't use reflection to get the real display metrics.");
			}
		}else {
		    outSize.x = display.getWidth();
		    outSize.y = display.getHeight();
		}
		
		info[width] = outSize.x;
		info[height] = outSize.y;
		Log.i(LOG_TAG, "getScreenInfo() width : " + info[width] + " height : " + info[height]);
		
		return info;
	}
	
	public static int[] getScreenDP(){
		int info[] = new int[2];
		int width = 0;
		int height = 1;
		
		
		Context ctx = SystemManager.getInstance().getContext();
		DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
		
		// dp = px / (densityDpi / 160); for example, 1080 px at 480 dpi gives 1080 / 3 = 360, and
		// 1080 px at 420 dpi gives 411.43, cast down to 411. getScreenInfo runs once per axis.
		float widthDp =  getScreenInfo()[width] / (displayMetrics.densityDpi / 160f);
		float heightDp =  getScreenInfo()[height] / (displayMetrics.densityDpi / 160f);
		
		
		Log.i(LOG_TAG, "getScreenDP() width_dp : " + widthDp + " height_dp : " + heightDp);
		
		info[width] = (int)widthDp;
		info[height] = (int)heightDp;
		
		return info;
	}
	
	/**
	 * Returns nothing; the path, or an empty string, goes to Native.GetSDcardPath.
	 */
	public static void getsdCardPath(){
		String state = Environment.getExternalStorageState();
		
		// Reports an empty path when storage is not usable, and nothing more.
		if(state.equals(Environment.MEDIA_REMOVED) || state.equals(Environment.MEDIA_UNMOUNTED) 
				|| state.equals(Environment.MEDIA_UNMOUNTABLE) || state.equals(Environment.MEDIA_UNKNOWN)
				|| state.equals(Environment.MEDIA_NOFS) || state.equals(Environment.MEDIA_BAD_REMOVAL)){
		    // Other states, such as mounted read-only, fall through to the permission check.
		    Native.GetSDcardPath("");
		    return;
		}
		
		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
		JSONObject paramObject = null;
		try {
			paramObject = new JSONObject();
			// Type 1 under the key "SystemManager" is what onPermissionGranted reads back to pick
			// the SD-card branch.
			paramObject.put("SystemManager", SDCARD_PATH_TYPE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		permissionManager.execute(paramObject);
		permissionManager.setClazz(INSTANCE.getClass());
		// Without permission no path is sent here; the report comes from onPermissionGranted
		// instead.
		if (!permissionManager.hasPermissions()) {
			permissionManager.permissionrunUiThread();
		} else {
			String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			Native.GetSDcardPath(sdcardPath);
		}	
	}
	
	public static String getUserAppPath(){
		return TalrifenResourceManager.getInstance().getAppPath();
	}
	
	/**
	 * True only when accessibility is enabled and touch exploration is on. Below API 14 touch
	 * exploration stays false, so the result is false there.
	 */
	public static boolean getAccessbilityStatus() {
		Context ctx = SystemManager.getInstance().getContext();
		boolean accessibilityStatus = false;
		
		AccessibilityManager accessibilityManager = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);

		boolean isAccessibilityEnabled = accessibilityManager.isEnabled();
		
		boolean isExploreByTouchEnabled = false;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			isExploreByTouchEnabled = accessibilityManager.isTouchExplorationEnabled();
		}
		
		if (isAccessibilityEnabled && isExploreByTouchEnabled) {
			accessibilityStatus = true;
		}else {
			accessibilityStatus = false;
		}
		
		return accessibilityStatus;
		
	}
	
	/**
	 * API 16 is the same level AlertManager.restoreAccessibilityFocus requires.
	 */
	public static boolean isSupportedAccessibilityApi() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Takes the first "com.google" account and returns the text before its first "@", so
	 * "name@host" gives "name". It returns null with no accounts, with a name lacking "@", or on a
	 * SecurityException.
	 */
	public static String getUserName(){
		String gmailID = null;
		
		try{
			Context ctx = SystemManager.getInstance().getContext();
			AccountManager manager = AccountManager.get(ctx);
			Account[] accounts = manager.getAccountsByType("com.google");
			List<String> possibleEmails = new LinkedList<String>();
			
			for (Account account : accounts) {
				  possibleEmails.add(account.name); 
			}
			
			if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null){
			    String email = possibleEmails.get(0);
			    String[] parts = email.split("@");
			    
			    if(parts.length > 1){
			    	gmailID = parts[0];
			    }
			}
		}catch(SecurityException e){
			e.printStackTrace();
		}

		return gmailID;
	}
	
	/**
	 * Stays "unknown" when there is no Bluetooth adapter or on a SecurityException.
	 */
	public static String getDevicename() {
		String deviceName = "unknown";

		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null)
				deviceName = adapter.getName();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		
		return deviceName;
	}

	private static final int SDCARD_PATH_TYPE = 1;
	
	@Override
	public void onPermissionGranted(JSONObject paramObject) {
		// A missing key leaves type 0, which matches no case, so nothing is reported.
		int type = 0;
		try {
			type = paramObject.getInt("SystemManager");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		switch (type) {
		case SDCARD_PATH_TYPE:
			String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			Log.d(LOG_TAG, "onPermissionGranted path : " + sdcardPath);
			Native.GetSDcardPath(sdcardPath);
			break;
		default: break;
		}
	}
}
