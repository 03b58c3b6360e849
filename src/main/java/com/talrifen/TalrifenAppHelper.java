/*
 * Bridges the Android app to a native platform library that is loaded when the class initializes.
 * One process-wide helper, built from the application context, relaxes StrictMode, records the UI
 * thread, creates the manager singletons and hands class, context and asset references to native
 * code. The lifecycle runs in this order: initializeApplication starts the platform, onStarted
 * feeds update type, license URL and parameters into native init, onInitialized sets the
 * initialized flag and notifies listeners, and loadApplication or destroy follow. The static
 * mainThread flag chooses whether native work runs inline on the UI thread or is posted to the
 * platform thread. Private getters wrap device, locale, storage and network queries.
 */
package com.talrifen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrifen.common.AlertManager;
import com.talrifen.common.SystemManager;
import com.talrifen.component.FileDownload;
import com.talrifen.component.FileDownloadTask;
import com.talrifen.component.FileUpload;
import com.talrifen.deviceAPI.Browser;
import com.talrifen.notification.TalrifenNotificationException;
import com.talrifen.notification.TalrifenNotificationManager;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.JavaScriptInterface;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.timer.TimerManager;
import com.talrifen.util.ConnectionDetector;
import com.talrifen.util.Constant;
import com.talrifen.util.NetworkUtils;
import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.util.Version;
import com.talrifen.view.TalrifenLayout;
import com.talrifen.view.TalrifenWindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

public class TalrifenAppHelper {
	private static final String LOG_TAG = new String("NXAppHelper");

	private Context context;
	private List<ApplicationListener> applicationListeners;
	private TalrifenActivity mainActivity;
	private TalrifenUpdatorActivity updatorActivity;
	
	private boolean initialized = false;
	private boolean destroyed = false;
	
	private native void nativeSetupJNIHelper(Class<TalrifenAppHelper> klass, Class<TalrifenActivity> activityklass, Class<TalrifenLayout> layoutklass, Class<Context> contextKklass, Context context );
	private native void nativeSetupAssetManager(AssetManager assetManager);
	private native void nativeSetupActivity(TalrifenActivity activity);
	private native void nativeStartupPlatform(boolean isMainThread);
	private native void nativeReleasePlatform();
	private native void nativeShutdownPlatform();
	private native void nativeInitializeApplication(String parameters);
	private native void nativeLoadApplication();
	private native void nativeLoadApplication2(String key, String adlUrl, String projectPath);
	private native void nativeSetDeployUpdateType(String type);
	private native void nativeSetLicenseDomainURL(String URL);
	private native void nativeExit();
	
	
    static {
    	// Runs once at class initialization, before any native method here can be invoked; if the
    	// library cannot be found, class initialization fails with UnsatisfiedLinkError.
    	System.loadLibrary("talrifen17");
    }

    /**
     * When true, platform work runs inline on the UI thread; when false, it is posted to the
     * platform thread. The value is also passed to nativeStartupPlatform.
     */
    private static boolean mainThread = false;
    
    // Single instance
    private static TalrifenAppHelper INSTANCE;
   
	/**
	 * Create an application helper object.
	 *
	 * @param context Application context
	 */
	private TalrifenAppHelper( Context context ) {
		// Both factory methods pass getApplicationContext(), so the helper holds the application
		// context rather than an activity that may later be destroyed.
		this.context = context;
		
		applicationListeners = new ArrayList<ApplicationListener>();

		// permitAll disables thread-policy detection on the constructing thread, so disk and
		// network calls made on it raise no StrictMode penalties.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		// A builder with no detections set installs a VM policy that checks nothing, replacing any
		// earlier VM policy.
		StrictMode.setVmPolicy(builder.build());

		// Marks the constructing thread as the UI thread. The guarded lifecycle methods compare
		// against it, so construction must happen on the main thread. The no-argument Handler
		// binds to this thread's Looper and throws if the thread has none.
		ThreadUtils.setUiThread(Thread.currentThread(), new Handler());		
		
		// These singletons are created before native setup, because later methods here, such as
		// startActivity and initializeApplication_internal, fetch them through getInstance.
		TalrifenResourceManager.createInstance(context);
		TalrifenUpdateManager.createInstance(context);
		TalrifenPluginManager.createInstance(context);
		TalrifenWindowManager.createInstance();
		SystemManager.createInstance(context);
		TimerManager.createInstance();
		ResourceUtils.createInstance(context);
		TalrifenPermissionManager.createInstance(context);
		FileDownload.createInstance(context);
		FileUpload.createInstance(context);
		AlertManager.createInstance();
		
		// Gives native code the class objects and the context it needs to call back into Java.
		nativeSetupJNIHelper(TalrifenAppHelper.class, TalrifenActivity.class, TalrifenLayout.class, Context.class, this.context);
		nativeSetupAssetManager(context.getResources().getAssets());
	}    
    
    /**
     * The lock on the class makes the first caller's context win; later calls return the existing
     * instance and ignore their argument.
     */
    synchronized public static TalrifenAppHelper createInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new TalrifenAppHelper(context.getApplicationContext());
        }
        return INSTANCE;
    }
    
    /**
     * Returns null until createInstance or getInstance(Context) has run.
     */
    synchronized public static TalrifenAppHelper getInstance() {
        return INSTANCE;
    }
    
	/**
	 * Behaves exactly like createInstance: it creates the instance on first use and otherwise
	 * ignores the context.
	 */
	synchronized public static TalrifenAppHelper getInstance( Context context ) {
        if ( INSTANCE == null ) {
        	INSTANCE = new TalrifenAppHelper(context.getApplicationContext());
        }
        return INSTANCE;
    }

	public Context getContext() {
		return context;
	}
	
	public TalrifenActivity getMainActivity() {
		return mainActivity;
	}
	 
	/**
	 * Also passes the activity to native code. activityFinish uses this path to hand null to
	 * native.
	 */
	protected void setMainActivity( TalrifenActivity activity ) {
		this.mainActivity = activity;
		nativeSetupActivity(this.mainActivity);
	}
	 
	public TalrifenUpdatorActivity getUpdatorActivity() {
		return updatorActivity;
	}
	 
	protected void setUpdatorActivity( TalrifenUpdatorActivity activity ) {
		this.updatorActivity = activity;
	}

	public boolean isInitialized() {
		return initialized;
	}
	
	public boolean isDestroyed() {
		return destroyed;
	}
	
	/**
	 * onInitialized posts each callback to the UI thread through ThreadUtils.runOnUiThread.
	 */
	public interface ApplicationListener {
		public void onInitialized();
	}
	
	/**
	 * Duplicates are detected with equals, so adding the same listener twice keeps only one entry.
	 */
	public void addApplicationListener( ApplicationListener listener ) {
		synchronized (applicationListeners) {
			if (applicationListeners.contains(listener)) {
				return;
			}

			applicationListeners.add(listener);
		}
	}

	/**
	 * Removing a listener that was never added does nothing.
	 */
	public void removeApplicationListener( ApplicationListener listener ) {
		synchronized (applicationListeners) {
			if (!applicationListeners.contains(listener)) {
				return;
			}
			
			applicationListeners.remove(listener);
		}
	}

	/**
	 * The checks run in a fixed order: wrong thread, then destroyed, then already initialized.
	 * This method does not set initialized itself; onInitialized does.
	 */
	synchronized public void initializeApplication() {
		if (!ThreadUtils.isUiThread()) {
			Log.e(LOG_TAG, "initializeApplication: Not on the main thread");
			throw new IllegalStateException("Not on the main thread");
		}
		
		if (destroyed) {
			throw new IllegalStateException("Already Destroyed");
		}

		if (initialized) {
			throw new IllegalStateException("Already initialized");
		}
		
		// With mainThread false, onStarted is not called from here after startup.
		nativeStartupPlatform(mainThread);
		
		if ( mainThread ) {
			onStarted();
		}
	}
	
	synchronized private void initializeApplication_internal() {
		
		// A notification startup failure is logged and swallowed, so native initialization still
		// proceeds without notifications.
		if ( TalrifenResourceManager.getInstance().getConfig().enableNotification() ) {
			try {
				TalrifenNotificationManager.getInstance(context).startup();
			} catch ( TalrifenNotificationException e ) {
				e.printStackTrace();
				Log.e(LOG_TAG, "TalrifenNotificationManager initialize error", e);
			}
		}

		// The update type and license URL are pushed before nativeInitializeApplication, so both
		// are in place when native init reads its parameter string.
		nativeSetDeployUpdateType(TalrifenUpdateManager.getInstance().getUpdateType());
		nativeSetLicenseDomainURL(TalrifenResourceManager.getInstance().getStartupURL());

		nativeInitializeApplication(TalrifenResourceManager.getInstance().getParameterString());
	}
	
	synchronized public void loadApplication() {
		if (!ThreadUtils.isUiThread()) {
			Log.e(LOG_TAG, "loadApplication: Not on the main thread");
			throw new IllegalStateException("Not on the main thread");
		}
		
		if (destroyed) {
			throw new IllegalStateException("Already Destroyed");
		}

		if (!initialized) {
			throw new IllegalStateException("Not initialized");
		}

		// Inline native load happens only when mainThread is true; otherwise the work is posted.
		if( mainThread ) { 
			nativeLoadApplication();
		}
		else {
			// The method returns before the native load runs, so exceptions thrown there never
			// reach the caller.
			ThreadUtils.runOnPlatformThread(new Runnable() {
				@Override
				public void run() {
					nativeLoadApplication();
				}
			});
		}
	}

	/**
	 * The parameters are final so the posted Runnable can capture them. The guards are the same as
	 * in the no-argument overload.
	 */
	synchronized public void loadApplication( final String key, final String adlUrl, final String projectPath ) {
		if (!ThreadUtils.isUiThread()) {
			Log.e(LOG_TAG, "loadApplication: Not on the main thread");
			throw new IllegalStateException("Not on the main thread");
		}
		
		if (destroyed) {
			throw new IllegalStateException("Already Destroyed");
		}

		if (!initialized) {
			throw new IllegalStateException("Not initialized");
		}

		if( mainThread ) { 
			nativeLoadApplication2(key, adlUrl, projectPath);
		}
		else {
			ThreadUtils.runOnPlatformThread(new Runnable() {
				@Override
				public void run() {
					nativeLoadApplication2(key, adlUrl, projectPath);
				}
			});
		}
	}
	
	/**
	 * Does not set destroyed; onDestroyed does. Until onDestroyed runs, a second call passes the
	 * destroyed check.
	 */
	synchronized public void destroy() {
		if (!ThreadUtils.isUiThread()) {
			Log.e(LOG_TAG, "destroy: Not on the main thread");
			throw new IllegalStateException("Not on the main thread");
		}
		
		if (destroyed) {
			throw new IllegalStateException("Already Destroyed");
		}
		
		if (!initialized) {
			throw new IllegalStateException("Not initialized");
		}

		// On the inline path, release and shutdown run back to back and nativeExit is not called.
		if( mainThread ) { 
			nativeReleasePlatform();
			nativeShutdownPlatform();
		}
		else {
			ThreadUtils.runOnPlatformThread(new Runnable() {
				@Override
				public void run() {
					nativeReleasePlatform();
					
					// Shutdown and exit are posted back to the UI thread after release finishes on
					// the platform thread, which keeps release ahead of shutdown.
					ThreadUtils.postToUiThread(new Runnable() {
						@Override
						public void run() {
							nativeShutdownPlatform();
							nativeExit();
						}
					});
				}
			});
		}
	}

	/**
	 * Unlike the lifecycle methods, this one is neither synchronized nor restricted to the UI
	 * thread. Its state checks throw even for an empty script.
	 */
	public void callScript( @NonNull String script ) {
		if (destroyed) {
			throw new IllegalStateException("Already Destroyed");
		}

		if (!initialized) {
			throw new IllegalStateException("Not initialized");
		}

		if ( script == null || script.length() == 0 ) {
			return;
		}
		// The script is wrapped as a member call on application. For example, "foo(1)" is sent as
		// the "_callscript" event "(function() { application.foo(1); })();".
		Native.SendApplicationEvent("_callscript", "(function() { application." + script + "; })();");
	}
	
	/**
	 * Starts the given activity with the current resource manager URLs as extras.
	 *
	 * @param context
	 * @param activityClass
	 */
	public void startActivity( @NonNull Context context, @NonNull Class<? extends TalrifenActivity> activityClass ) {
		
		// The extras are read from the resource manager at call time, so earlier setters such as
		// setAdlURL decide the values the activity receives.
		Intent intent = new Intent(context, activityClass);

	    TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
	    intent.putExtra("StartupURL", resourceManager.getStartupURL());
	    intent.putExtra("ProjectURL", resourceManager.getProjectURL());
	    intent.putExtra("StartupFilename", resourceManager.getStartupFilename());
	    intent.putExtra("BootstrapURL", resourceManager.getBootstrapURL());
	    intent.putExtra("AdlURL", resourceManager.getAdlURL());		
		
		context.startActivity(intent);
	}

	/**
	 * Sets the ADL URL (and the project URL, if given) before starting the activity.
	 *
	 * @param context
	 * @param activityClass
	 * @param adlUrl
	 * @param projectUrl
	 */
	public void startActivity( @NonNull Context context, @NonNull Class<? extends TalrifenActivity> activityClass, @NonNull String adlUrl, @Nullable String projectUrl) {
	    
	    TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance(); 
	    // The ADL URL is always overwritten, while the project URL changes only when it is
	    // non-null. The delegated call then copies both into the intent.
	    resourceManager.setAdlURL( adlUrl );
	    
	    if ( projectUrl !=  null ) {
	    	resourceManager.setProjectURL( projectUrl );
	    }

	    startActivity(context, activityClass);
	}

	public void setBootstrapURL( String bootstrapURL ) {
		TalrifenResourceManager.getInstance().setBootstrapURL(bootstrapURL);
	}

	public void setBootstrapURL( String bootstrapURL, boolean direct ) {
		TalrifenResourceManager.getInstance().setBootstrapURL(bootstrapURL, direct);
	}

	public String getBootstrapURL() {
		return TalrifenResourceManager.getInstance().getBootstrapURL();
	}	

	public void setProjectURL( String projectURL ) {
		TalrifenResourceManager.getInstance().setProjectURL( projectURL );
	}	

	public String getProjectURL() {
		return TalrifenResourceManager.getInstance().getProjectURL();
	}

	public void setAdlURL(String adlURL) {
		TalrifenResourceManager.getInstance().setAdlURL( adlURL );
	}

	public void getAdlURL() {
		TalrifenResourceManager.getInstance().getAdlURL();
	}

	public void setThreadCount( int numberOfThreads ) {
		TalrifenResourceManager.getInstance().setThreadCount( numberOfThreads );
	}	

	public void getThreadCount() {
		TalrifenResourceManager.getInstance().getThreadCount();
	}	

	public void setScreenId(String screenId) {		
		TalrifenResourceManager.getInstance().setScreenid(screenId);
	}

	public void getScreenId() {
		TalrifenResourceManager.getInstance().getScreenid();
	}
	
	/**
	 * Sends the value straight to native code, the same call initializeApplication_internal makes
	 * with the update manager's type.
	 */
	public void setDeployUpdateType(String type) {
		nativeSetDeployUpdateType(type);
	}
	/**
	 * Sends the URL straight to native code. During init, the startup URL is sent through this
	 * same native call.
	 */
	public void setLicenseDomainURL(String URL) {
		nativeSetLicenseDomainURL(URL);
	}
	
	/**
	 * Reads the locale from the resource configuration, which reflects the context's current
	 * locale.
	 */
	private String getCountry() {
    	 // Android getCountry() : using deprecated old configuration.
    	return context.getResources().getConfiguration().locale.getCountry();
	}
	
	private String getLanguage() {
    	 // Android getLanguage() : using deprecated old configuration.
    	return context.getResources().getConfiguration().locale.getLanguage();
	}

	private String getOsVersion() {
    	// The value is logged before it is returned.
    	String osversion = SystemManager.getOsVersion();
    	Log.i(LOG_TAG, "getOsVersion : " + osversion);
    	return osversion;
	}
	
	private String getLibraryVersion() {
		new Version();
	    return "1.0";
	}

	private String getDeviceModel() {
		return SystemManager.getDeviceModelName();
	}

	private String getProductType() {
		return SystemManager.getProductType();
	}

	/**
	 * Both deprecated wrappers delegate to SystemManager without further processing.
	 */
	@Deprecated
	private String getPhoneUniqueID() {
		return SystemManager.getPhoneUniqueID();
	}

	@Deprecated
	private String getPhoneNumber() {
		return SystemManager.getPhonenumber();
	}

	private String getUserAppPath() {
		String userapppath = TalrifenResourceManager.getInstance().getAppPath();
		Log.i(LOG_TAG, "getUserAppPath : " + userapppath);
		return userapppath;		
	}

	private void getSDCardPath() {
		SystemManager.getsdCardPath();
	}

	private boolean getAccessbilityStatus() {
		return SystemManager.getAccessbilityStatus();
	}

    private String computername() {
		return SystemManager.getDevicename();
	}

	public String loginuser() {
		return SystemManager.getUserName();
	}
	
	/**
	 * Returns the int array from SystemManager unchanged; getScreenDP below does the same.
	 */
	private int[] getScreenInfo() {
		return SystemManager.getScreenInfo();
	}
	
	private int[] getScreenDP() {
		return SystemManager.getScreenDP();
	}
	
	private int getTaskBarSize() {
		int taskbarSize = SystemManager.getTaskBarSize();
		Log.i(LOG_TAG, "getTaskBarSize : " + taskbarSize);
		return taskbarSize; 		
	}
	
	/**
	 * 
	 * @param json
	 * @throws IOException
	 * @throws JSONException
	 */
	private void execDeviceAPI(String json) throws JSONException, IOException {
		// A new JavaScriptInterface is created per call. JSONException and IOException from exec
		// propagate to the caller.
		Log.i(LOG_TAG, "getTalrifenPlugin() json :" + json);	
		JavaScriptInterface jsInterface = new JavaScriptInterface();
		jsInterface.exec(json, context);
	}
	
	/**
	 * 
	 * @param url
	 */
	private void execBrowser(String url) {
		Log.i(LOG_TAG, "execBrowser() url : " + url);
		// A new Browser is built on the application context for each URL.
		Browser browser = new Browser(context);
		browser.execBrowser(url);
	}
	
	private String getParameterString() {
		return TalrifenResourceManager.getInstance().getParameterString();
	}
	
	private int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}
	
	private boolean hasVibrator() {
		// Vibrator.hasVibrator exists only from API 11, so older devices are reported as having a
		// vibrator without being queried.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			Vibrator vibrator = (Vibrator) this.getContext().getSystemService(Context.VIBRATOR_SERVICE);
			return vibrator.hasVibrator();
		}
		return true;
	}	
	
	private boolean isPhone() {
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		
		// A missing resource manager counts as a phone. Otherwise a device is a phone only when it
		// is neither a tablet nor a television.
		if ( rm == null || (!rm.isTablet() && !rm.isTelevision()) ) {
			return true;
		}
		return false;
	}
	
	private void activityFinish() {
		// Requires a main activity to be set. Clearing it afterward also passes null to native
		// code through setMainActivity.
		mainActivity.finish();
		setMainActivity(null);
	}
	
	private String getFilesPath() {
		return getContext().getFilesDir().getPath();
	}
	
	private String getCachePath() {
		return getContext().getCacheDir().getPath();
	}
	
	private String getExternalFilesPath() {
		String state = Environment.getExternalStorageState();
		// Returns null unless external storage is mounted. getExternalCachePath follows the same
		// rule.
		if ( Environment.MEDIA_MOUNTED.equals(state) ) {
			return getContext().getExternalFilesDir(null).getPath();
		}
		return null;
	}
	
	private String getExternalCachePath() {
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals(state) ) {
			return getContext().getExternalCacheDir().getPath();
		}
		return null;
	}
	
	/**
	 * 
	 * @param path
	 */
	private void setFilePermission(String path) {
		TalrifenUtils.changeFilePermission(path);
	}
	
	private String getRegisterationId() {
		return TalrifenNotificationManager.getInstance(context).getRegistrationId();
	}
	
	private boolean isInternetConnection() {
		// A new detector is created for each check, so the result reflects current connectivity.
		ConnectionDetector detector = new ConnectionDetector( this.getContext() );
        return detector.isConnectingToInternet();
	}
	
	private String getProxyForURI(String spec, String scheme, String host, int port) {
		return NetworkUtils.getProxyForURI(spec, scheme, host, port);
	}
	
	/**
	 * 
	 * @param id
	 * @param type
	 * @return
	 */
	public String getResource(int id, String type) {
		// The id and type are mapped to an Android resource ID, which is then read as a string.
		ResourceUtils resourceUtils = ResourceUtils.getInstance();
		return getContext().getString( resourceUtils.getResourceID(id, type));
	}
		
	/**
	 * Downloads the file at url; with post data, a FileDownloadTask is used instead.
	 * @param url
	 * @param postdata
	 * @return
	 */
	public boolean fileUpDownload( String url, String postdata ) {
		Log.i(LOG_TAG, "fileUpDownload() url : " + url);
		// A null postdata uses the shared FileDownload singleton; otherwise a FileDownloadTask is
		// constructed with the post data. Both paths return true.
		if( postdata == null ){
			FileDownload.getInstance().download(url, null);
		} else {
			new FileDownloadTask(this.getContext(), url, postdata);
		}
		return true;
	}
	
	/**
	 * Opens the file browser for file upload.
	 * @param bMulti true to allow selecting several files
	 */
	public void findClick(boolean bMulti ) {
			Log.i(LOG_TAG, "findClick() bMulti : " + bMulti);
			// Delegates to the FileUpload singleton, passing through whether several files may be
			// picked.
			FileUpload.getInstance().findClick(bMulti);
	}
	
	/**
	 * Returns the custom font resource path, or null when there is no update item.
	 */
	private String[] getCustomFontPath() {
		TalrifenUpdateManager.getInstance();
		
		TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
		try {
			// Reloads the bootstrap definition first. JSON or IO errors are printed and ignored,
			// and the method continues with whatever definition is loaded.
			rm.fromBootstrap();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		TalrifenUpdateItem item = TalrifenResourceManager.getInstance().getTypeDefinition().getUpdateItem();
		// Without an update item the result is null. Otherwise it is a one-element array holding
		// the app path completed with the font resource constant.
		if (item == null) {
			return null;
		}
		
		String[] fontPath = new String[1];
		fontPath[0] = TalrifenUtils.completePath(rm.getAppPath(), Constant.FONT_RESOURCE);
		
		if (!(fontPath.length > 0)) {
			fontPath = null;
		}

		return fontPath;
	}
	
	private void setOrientation(int orientation) {
		Log.i(LOG_TAG, " setOrientation orientation : " + orientation);
		
		// Ignored when no main activity is set.
		if (mainActivity == null)
			return;

		// Codes map as 0 to portrait, 1 to reverse portrait, 2 to reverse landscape and 3 to
		// landscape; any other value changes nothing. For example, 2 locks the activity to reverse
		// landscape.
		switch (orientation){
		case 0:
			mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);			
			break;
		case 1:
			mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			break;
		case 2:
			mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		case 3:
			mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		break;
		default:
			break;
		}		
	}
	

	private String randomUUIDString(){
		// Returns a random version 4 UUID in its 36-character hyphenated form.
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Runs the Java half of initialization. Overrides must call super, or notifications and native
	 * init are skipped.
	 */
	@CallSuper
	protected void onStarted() {
		initializeApplication_internal();
	}

	@CallSuper
	protected void onStopped() {
	}

	@CallSuper
	protected void onInitialized() {
		// The flag is set before listeners are notified, so a listener may call loadApplication
		// without hitting the "Not initialized" check.
		initialized = true;
		
		synchronized (applicationListeners) {
			// Iteration happens under the list's lock, but each callback is posted through
			// runOnUiThread rather than called directly.
			for (final ApplicationListener listener : applicationListeners) {
				ThreadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onInitialized();
					}
				});
			}
		}
	}

	@CallSuper
	protected void onLoaded() {

	}

	@CallSuper
	protected void onDestroyed() {
		
		// With destroyed set, every guarded method throws "Already Destroyed", and no method here
		// sets it back, so the instance cannot be initialized again.
		initialized = false;
		destroyed = true;
		
		// Dropping the listeners releases references to them once the helper is destroyed.
		applicationListeners.clear();
	}
 }
