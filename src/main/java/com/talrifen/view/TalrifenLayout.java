/*
 * Hosts a natively rendered application inside an Android FrameLayout. Construction reads startup
 * URLs from the launching Activity's Intent, puts the main TalrifenView at child index 0, shows a
 * splash over it and starts loading, either at once or after TalrifenAppHelper reports
 * initialization. Native code then calls the public methods to create, move and remove extra
 * platform and plugin views, run timers, drive the splash text and set screenshot protection. View
 * changes go through UiTask subclasses whose delegates do the work in excute; the create tasks
 * close a ConditionVariable in begin, open it in excute's finally block and wait on it for at most
 * 3000 ms in end.
 */
package com.talrifen.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenAppHelper;
import com.talrifen.TalrifenResourceManager;
import com.talrifen.TalrifenUpdateManager;
import com.talrifen.common.AlertManager;
import com.talrifen.notification.XPushHandler;
import com.talrifen.notification.XPushTopicInfo;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.timer.MakeTimer;
import com.talrifen.timer.TimerException;
import com.talrifen.timer.TimerKey;
import com.talrifen.timer.TimerManager;
import com.talrifen.util.Constant;
import com.talrifen.util.TalrifenApplicationScroll;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.util.ThreadUtils.UiTask;
import com.talrifen.util.ThreadUtils.UiTaskDelegate;
import com.talrifen.util.ThreadUtils.UiTaskException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TalrifenLayout extends FrameLayout 
{
	private static final String LOG_TAG = "TalrifenLayout";
	/**
	 * Reused bitmap filled by buildWindowBitmapCache and recycled and cleared by
	 * destroyWindowBitmapCache, so getWindowBitmapCache may return null.
	 */
	private Bitmap windowBitmapCache = null;
	
	/**
	 * Main rendering view. The constructors create it, and PlatformViewTask reuses it instead of
	 * making a new view when native code asks for the main window.
	 */
	private TalrifenView mainView = null;
	/**
	 * Script text from the Intent extra "script", passed to callScript after the application load
	 * starts; null when the extra is absent.
	 */
	private String script = null;
	/**
	 * Current splash, either SplashView or OldSplashView. Both implement SplashHandler, which the
	 * message and close methods cast to. Null while no splash is shown.
	 */
	private View splashView;
	/**
	 * Live timers keyed by TimerKey, built from the timer id as a string plus the window handle.
	 * The map is synchronized, and the insert and delete methods are also synchronized on this
	 * layout.
	 */
	private Map<TimerKey, Object> timerList = Collections.synchronizedMap(new HashMap<TimerKey, Object>());

	/**
	 * setupJNI runs before the edit-mode check, so native binding happens even in the layout
	 * editor; everything after the check is skipped there.
	 */
	public TalrifenLayout(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);

		setupJNI();
		
        if (isInEditMode()) return;
        
        // Intent values must reach the resource manager before loadApplication reads the ADL and
        // project URLs from it.
        initBootstrapFromIntent(context);
		mainView = new TalrifenView(context);
		// Index 0 keeps the main view beneath the splash and beneath the platform and plugin views
		// added later.
		addView(mainView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		loadApplication();
	}

	/**
	 * Delegates to the three-argument constructor with style 0, then calls setupJNI again.
	 */
	public TalrifenLayout(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
		setupJNI();
	}

	/**
	 * Same sequence as the three-argument constructor, for code that builds the layout without XML
	 * attributes.
	 */
	public TalrifenLayout(Context context) 
	{
		super(context);

		setupJNI();
		
        if (isInEditMode()) return;

		initBootstrapFromIntent(context);
		mainView = new TalrifenView(context);
		addView(mainView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        loadApplication();
	}
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) 
    {
        // Children see the event first, and their result is returned for every key except a TAB
        // that arrives while focus is inside this layout.
        boolean value = super.dispatchKeyEvent(event);
        
        // TAB is consumed while this layout has focus
        if (this.hasFocus()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_TAB)  { 
                return true;
            }
        }
        return value;
    }

    /**
     * Copies launch parameters from the Activity's Intent into the resource manager and app
     * helper. The context must be an Activity, or the cast throws ClassCastException. Each URL
     * setter runs only when its extra is present, so values set earlier survive for missing
     * extras.
     */
    public void initBootstrapFromIntent(Context context)
    {
        Intent intent = ((Activity)context).getIntent();
        
        if (intent != null)
        {
            Log.d(LOG_TAG, "intent: " + intent.toString());
            String startupURL = intent.getStringExtra("StartupURL");
            String projectURL = intent.getStringExtra("ProjectURL");
            String bootstrapURL = intent.getStringExtra("BootstrapURL");
            String adlURL = intent.getStringExtra("AdlURL");
            String startupFilename = intent.getStringExtra("StartupFilename");
            this.script = intent.getStringExtra("script");
            
            Log.i(LOG_TAG, "startupURL : " + startupURL);
            Log.i(LOG_TAG, "projectURL : " + projectURL);
            Log.i(LOG_TAG, "bootstrapURL : " + bootstrapURL);
            Log.i(LOG_TAG, "startupFilename : " + startupFilename);
        
            // getUpdateType must not return null, since equals is called on it. A "server" type
            // switches on direct mode before setBootstrapURL receives isDirect, so this check has
            // to come first.
            String updateType = TalrifenUpdateManager.getInstance().getUpdateType();
            if (updateType.equals("server")) {
                TalrifenResourceManager.getInstance().setDirect(true);
                Log.i(LOG_TAG, "updateType : " + updateType + ", direct : " + TalrifenResourceManager.getInstance().isDirect());
            }

            if (startupURL != null)
        	{
            	TalrifenResourceManager.getInstance().setStartupURL(startupURL);
        	}
            if (projectURL != null) {
                TalrifenResourceManager.getInstance().setProjectURL(projectURL);
            }
            if (startupFilename != null)
            {
            	TalrifenResourceManager.getInstance().setStartupFilename(startupFilename);
            }
            if (bootstrapURL != null)
            {
            	TalrifenResourceManager.getInstance().setBootstrapURL(bootstrapURL, TalrifenResourceManager.getInstance().isDirect());
            }
            if (adlURL != null)
            {
            	TalrifenResourceManager.getInstance().setAdlURL(adlURL);
            }
            
            // The license domain is the bootstrap URL when one is given; otherwise it is the
            // startup URL now held by the resource manager, which may have been set before this
            // call.
            if (bootstrapURL == null) {
                TalrifenAppHelper.getInstance().setLicenseDomainURL(TalrifenResourceManager.getInstance().getStartupURL());
            } 
            else {
                TalrifenAppHelper.getInstance().setLicenseDomainURL(bootstrapURL);
            }
            TalrifenAppHelper.getInstance().setDeployUpdateType(TalrifenUpdateManager.getInstance().getUpdateType());
        }
    }
    
    /**
     * Registered by loadApplication when the helper isn't initialized yet;
     * loadApplication_internal removes it again, so one load runs per registration.
     */
    private TalrifenAppHelper.ApplicationListener applicationListener = new TalrifenAppHelper.ApplicationListener() {
        public void onInitialized() {
            loadApplication_internal();
        }
    };
    
    /**
     * Shows the splash, then loads either from a posted UI task when the helper is already
     * initialized, or later from the listener. The listener is registered before
     * initializeApplication is called, so it is in place for any callback that call triggers.
     */
    protected void loadApplication() {
        
        TalrifenAppHelper appHelper = TalrifenAppHelper.getInstance();

        showSplash();

        if (appHelper.isInitialized()) {
            ThreadUtils.postToUiThread(new Runnable() {

                @Override
                public void run() {
                    loadApplication_internal();
                }
            });
        }
        else {
            appHelper.addApplicationListener(applicationListener);
            appHelper.initializeApplication();
        }
    }
    
    /**
     * With an ADL URL, loads by key name, ADL URL and project URL; without one, uses the helper's
     * default load. The Intent script is handed to callScript after either path.
     */
    protected void loadApplication_internal()
    {
        String adlUrl = TalrifenResourceManager.getInstance().getAdlURL();
                
        TalrifenAppHelper appHelper = TalrifenAppHelper.getInstance();
        
        if (adlUrl != null) {
            
            String keyName    = TalrifenResourceManager.getInstance().getKeyName();
            String projectUrl = TalrifenResourceManager.getInstance().getProjectURL();
            
            appHelper.loadApplication(keyName, adlUrl, projectUrl);
        }
        else {
            appHelper.loadApplication();
        }

        appHelper.callScript(script);
        appHelper.removeApplicationListener(applicationListener);
    }
    
    
    /**
     * Fills windowBitmapCache with the main window's pixels from native code. The bitmap is
     * created on first use, reused when its size matches, reconfigured in place when its
     * allocation is big enough, and otherwise recycled and recreated.
     */
    public void buildWindowBitmapCache( )
    {
        if (mainView == null) return;
        
        long windowHandle = mainView.getHandle();
        
        Point p = TalrifenElementUtils.getWindowBitmapSize(windowHandle);
        // A null size means native code reported no size for this handle; the cache is left as it
        // was.
        if (p == null) {
            Log.e(LOG_TAG, "Unknown window size");
            
            return;
        }
        
        if (windowBitmapCache == null) {
            windowBitmapCache = Bitmap.createBitmap(p.x, p.y, Bitmap.Config.ARGB_8888);
        } else {
            if (windowBitmapCache.getWidth() != p.x || windowBitmapCache.getHeight() != p.y) {
                // ARGB_8888 takes 4 bytes per pixel. A cache first built at 1080x1920 holds
                // 8,294,400 bytes, so 720x1280 (3,686,400 bytes) is reconfigured in place, while
                // 1440x2560 (14,745,600 bytes) is reallocated. reconfigure and
                // getAllocationByteCount need API 19.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && windowBitmapCache.getAllocationByteCount() >= p.x * p.y * 4) {
                    windowBitmapCache.reconfigure(p.x, p.y, Bitmap.Config.ARGB_8888);
                } else {
                    destroyWindowBitmapCache();
                    windowBitmapCache = Bitmap.createBitmap(p.x, p.y, Bitmap.Config.ARGB_8888);
                }
            }
        }

        // The pixels are written into windowBitmapCache; the returned reference is only checked
        // for null to log a failure.
        Bitmap cache = TalrifenElementUtils.copyWindowBitmap(windowHandle, windowBitmapCache);
        if (cache == null) {
            Log.e(LOG_TAG, "Failed to copy bitmap");
        }
    }
    
    /**
     * recycle frees the pixel memory, so the field is nulled to keep later calls off a recycled
     * bitmap; a second call does nothing.
     */
    public void destroyWindowBitmapCache() {
        if (windowBitmapCache != null) {
            windowBitmapCache.recycle();
            windowBitmapCache = null;
        }
    }
    
    public Bitmap getWindowBitmapCache() {
        return windowBitmapCache;
    }
    	
	public TalrifenLayout getMainLayout() {
		return this;
	}

	public TalrifenView getMainView() {
		return mainView;
	}
	
	/**
	 * Only replaces the reference; it doesn't add the new view to the hierarchy or remove the old
	 * one. PlatformViewTask with isMain reuses whatever is stored here.
	 */
	public void setMainView(TalrifenView mainView) {
		this.mainView = mainView;
	}

	/*
	 * View creation methods
	 */
	public TalrifenView createPlatformView(final long handle, long parentHandle, final Rect rect, boolean isMain) 
		throws TalrifenWindowException 
	{
        // Runs a PlatformViewTask and returns its view, turning UiTaskException into
        // TalrifenWindowException. If excute hasn't assigned the view by the time the task
        // returns, the result is null.
        PlatformViewTask task = new PlatformViewTask(this, handle, parentHandle, rect, isMain);
        try {
            task.excute();
        } catch (UiTaskException e) {
            e.printStackTrace();
            throw new TalrifenWindowException(e);
        }
		return task.getPlatformView();
	}

	/**
	 * Builds a plugin view for native code and attaches it under a window view, returning it to
	 * the caller.
	 */
	public TalrifenPluginView createPluginView(String pluginName, long elementHandle, long windowHandle, Rect rect, TalrifenView target)
		throws TalrifenPluginException 
	{
	    PluginViewTask task = new PluginViewTask(this, pluginName);
	    task.setHandle(elementHandle);
	    
        // Falls back to the main view when the handle is 0, the target is null, or the target
        // belongs to another window; for example windowHandle 32 with a target whose handle is 48
        // places the plugin in the main view.
        if (windowHandle == 0 || target == null || target.getHandle() != windowHandle) {
            windowHandle = getMainView().getHandle();
            target = getMainView();
        }

	    // setParent also copies the target's handle into parentHandle, which excute passes to the
	    // plugin view.
	    task.setParent(target);
	    
	    task.setRect(rect);
	    
	    try {
            task.excute();
        } catch (UiTaskException e) {
            e.printStackTrace();
            throw new TalrifenPluginException(e);
        }
	    
	    return task.getPluginView();
	}

	/**
	 * Removes a platform or plugin view. For any other view type the handle stays 0, and
	 * removeWindow is still called with 0.
	 */
	public void destroyView(View view) 
		throws TalrifenPluginException 
	{
	    try {
            long handle = 0;
            if (view instanceof TalrifenView) {
                handle = ((TalrifenView) view).getHandle();
            }
            else if (view instanceof TalrifenPluginView) {
                handle = ((TalrifenPluginView) view).getHandle();
            }
            
            RemoveViewTask task = new RemoveViewTask(view, handle);
            task.excute();
        } catch (UiTaskException e) {
            e.printStackTrace();
            throw new TalrifenPluginException(e);
        }
	}
	
	/**
	 * Moves and resizes a child so its left and top become margins and its size matches rect, then
	 * shows it. The child's parent must be a FrameLayout.
	 */
	public void updateChildPosition(View view, Rect rect) 
		throws TalrifenWindowException {
	    try {
            UpdatePositionTask task = new UpdatePositionTask(view, rect);
            task.excute();
        } catch (UiTaskException e) {
            e.printStackTrace();
            throw new TalrifenWindowException(e);
        }
	}
	
	/**
	 * Creates or adopts a TalrifenView for a native window handle and registers it with
	 * TalrifenWindowManager. The ConditionVariable lets the caller wait for the view: begin closes
	 * it, excute opens it in finally even when setup throws, and end blocks on it for at most 3000
	 * ms.
	 */
	class PlatformViewTask extends UiTask {
        protected Rect rect = new Rect();
        protected long handle = 0;
        protected long parentHandle = 0;
        protected boolean isMain = false;
	    
	    protected TalrifenLayout layout;
	    protected TalrifenView platformView;
	    protected Context context;
	    protected ConditionVariable condition;
	    
	    public PlatformViewTask(TalrifenLayout layout, long handle, long parentHandle, Rect rect, boolean isMain) {
	        this.layout = layout;
	        this.context = this.layout.getContext();
	        
	        this.handle = handle;
	        this.parentHandle = parentHandle;
	        this.rect = rect;
	        
	        this.isMain = isMain;
	        
	        this.condition = new ConditionVariable();
	        
	        setDelegate(new UiTaskDelegate() {

	            @Override
	            public void excute(UiTask task) 
	                throws UiTaskException 
	            {
	                PlatformViewTask platformTask = (PlatformViewTask)task;
	                
	                try {
	                    // The main window reuses the view the constructor already added, so it
	                    // isn't added to the layout again below.
	                    if (platformTask.isMain()) {
	                        platformView = platformTask.getLayout().getMainView();
	                    }
	                    else {
	                        platformView = new TalrifenView(context);
	                    }

	                    // Binds the view to its native handle and parent handle before anything
	                    // reads from it, including nativeIsPreventScreenshot.
	                    platformView.setup(platformTask.getHandle(), platformTask.getParentHandle());

	                    Log.d(LOG_TAG, "PlatformViewTask RECT<" + platformTask.getRect().left + "," 
	                        + platformTask.getRect().top + "," + platformTask.getRect().right + ","
	                        + platformTask.getRect().bottom + ">");
	                    
	                    if (platformTask.isMain()) {
	                        // Only the main window's answer sets FLAG_SECURE on the Activity
	                        // window here; false leaves the flag as it is.
	                        boolean isPreventScreenshot = platformView.nativeIsPreventScreenshot();
	                        if (isPreventScreenshot == true)
	                            setSecure(true);
	                    }
	                    else 
	                    {
	                        // Secondary surfaces are drawn as a media overlay above the main
	                        // surface and start hidden; UpdatePositionTask makes them visible once
	                        // they are placed.
	                        platformView.renderer.getSurfaceView().setZOrderMediaOverlay(true);
	                        platformView.setVisibility(View.INVISIBLE);
	                    }

	                    // Both main and secondary views are registered, and a secondary view is
	                    // registered before it joins the hierarchy.
	                    TalrifenWindowManager.getInstance().addWindow(platformView);
	                    
	                    if (!platformTask.isMain()) {
	                        FrameLayout.LayoutParams params;
	    
	                        // An empty rect gives a WRAP_CONTENT view; otherwise the size equals
	                        // the rect. For example rect (10,20,310,220) gives 300x200 at left
	                        // margin 10 and top margin 20.
	                        if (platformTask.getRect().isEmpty())
	                            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
	                                FrameLayout.LayoutParams.WRAP_CONTENT);
	                        else
	                            params = new FrameLayout.LayoutParams(platformTask.getRect().width(),
	                                platformTask.getRect().height());
	    
	                        int mleft = platformTask.rect.left;
	                        int mtop = platformTask.rect.top;
	    
	                        // TOP|LEFT gravity makes the margins act as offsets from the layout's
	                        // top-left corner.
	                        params.gravity = Gravity.LEFT | Gravity.TOP;
	    
	                        params.setMargins(mleft, mtop, 0, 0);
	                
	                        TalrifenLayout.this.addView(platformView, params); 
	                    }
	                }
	                finally {
	                    // Opening in finally releases the waiting caller even if setup threw;
	                    // without it end would wait the full 3000 ms.
	                    condition.open();
	                }
	            }

	            @Override
	            public boolean end(UiTask task) 
	                throws UiTaskException 
	            {
	                // Wait for the UI thread to finish, at most 3 sec
	                condition.block(3000);
	                
	                return true;
	            }

	            @Override
	            public boolean begin(UiTask task) 
	                throws UiTaskException 
	            {
	                // Resets the condition so end waits for this run's open() rather than a
	                // leftover open state.
	                condition.close();

	                return true;
	            }
	            
	        });
	    }
	    
	    public TalrifenLayout getLayout() {
            return layout;
        }

        public Rect getRect() {
	        return rect;
	    }
	    
	    public void setRect(Rect rect) {
	        this.rect = rect;
	    }
	    
	    public long getHandle() {
	        return handle;
	    }
	    
	    public long getParentHandle() {
            return parentHandle;
        }
        
        public boolean isMain() {
            return isMain;
        }

        public void setMain(boolean isMain) {
            this.isMain = isMain;
        }

        public TalrifenView getPlatformView() {
	        return platformView;
	    }
	}
	
	/**
	 * Creates a plugin view through TalrifenPluginManager and adds it to a parent TalrifenView,
	 * using the same close, open and block handshake as PlatformViewTask. setParent must be called
	 * before excute, which adds to parent and reads parentHandle.
	 */
	class PluginViewTask extends UiTask {
        protected Rect rect = new Rect();
        protected long handle = 0;
        protected long parentHandle = 0;
        protected String pluginName;
        /**
         * Passed to newPluginView; null unless setObjectId was called.
         */
        protected String objectId;
        
        protected TalrifenLayout layout;
        protected TalrifenPluginView pluginView;
        protected Context context;
        protected ConditionVariable condition;
        protected TalrifenView parent;
        
        public PluginViewTask(TalrifenLayout layout, String pluginName) {
            this.layout = layout;
            this.context = this.layout.getContext();
            
            this.pluginName = pluginName;
            this.condition = new ConditionVariable();
            
            setDelegate(new UiTaskDelegate() {

                @Override
                public void excute(UiTask task) 
                    throws UiTaskException 
                {
                    PluginViewTask pluginTask = (PluginViewTask)task;
                    
                    try 
                    {
                        // The handle, parentHandle and rect read below are the enclosing task's
                        // fields, the same object as pluginTask.
                        pluginView = 
                            TalrifenPluginManager.getInstance().newPluginView(pluginTask.pluginName, pluginTask.objectId, pluginTask.context);
                        pluginView.setHandle(handle, parentHandle);
                        pluginView.init();
                        
                        Log.d(LOG_TAG, "PluginViewTask RECT<" + rect.left + "," 
                            + rect.top + "," + rect.right + ","
                            + rect.bottom + ">");
                        
                        FrameLayout.LayoutParams params;

                        // Same sizing rule as PlatformViewTask: an empty rect wraps content,
                        // otherwise the rect's width and height; no gravity is set on these
                        // params.
                        if (rect.isEmpty())
                            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        else
                            params = new FrameLayout.LayoutParams(rect.width(), rect.height());

                        int mleft = rect.left;
                        int mtop = rect.top;

                        params.setMargins(mleft, mtop, 0, 0);

                        // The cast to TalrifenWindow means every plugin view returned by the
                        // manager has to implement it.
                        TalrifenWindowManager.getInstance().addWindow((TalrifenWindow)pluginView);
                        parent.addView((View)pluginView, params);

                    } 
                    catch (TalrifenPluginException e) 
                    {
                        // A plugin error is only printed; createPluginView then returns whatever
                        // pluginView holds, which is null if newPluginView threw.
                        e.printStackTrace();
                    }
                    finally {
                        // Opened on every path, so the caller's wait ends even after a failure.
                        condition.open();
                    }
                }

                @Override
                public boolean end(UiTask task) 
                    throws UiTaskException 
                {
                    // Wait for the UI thread to finish, at most 3 sec
                    condition.block(3000);

                    return true;
                }

                @Override
                public boolean begin(UiTask task) 
                    throws UiTaskException 
                {
                    condition.close();
                    
                    return true;
                }
                
            });
        }
        
        public String getObjectId() {
            return objectId;
        }
        
        public void setObjectId(String objectId) {
            this.objectId = objectId;
        }

        public Rect getRect() {
            return rect;
        }
        
        public void setRect(Rect rect) {
            this.rect = rect;
        }
        
        public long getHandle() {
            return handle;
        }

        public void setHandle(long handle) {
            this.handle = handle;
        }

        public long getParentHandle() {
            return parentHandle;
        }

        public void setParentHandle(long parentHandle) {
            this.parentHandle = parentHandle;
        }
        
        /**
         * Also copies the parent's handle into parentHandle; a null parent throws here.
         */
        public void setParent(TalrifenView parent) {
            this.parent = parent;
            this.parentHandle = parent.getHandle();
        }
        
        public String getPluginName() {
            return pluginName;
        }

        public TalrifenPluginView getPluginView() {
            return pluginView;
        }
    }
	
	/**
	 * Unregisters a window, detaches its view and, for plugin views, calls release afterwards.
	 * begin and end return true without waiting, so no condition is involved.
	 */
	class RemoveViewTask extends UiTask {
	    protected View view;
	    protected long handle;

	    public RemoveViewTask(View view, long handle) {
	        this.view = view;
	        this.handle = handle;

	        setDelegate(new UiTaskDelegate() {

	            @Override
	            public void excute(UiTask task) 
	                throws UiTaskException 
	            {
	                TalrifenWindowManager.getInstance().removeWindow((((RemoveViewTask)task).getHandle()));
	                
	                // The parent is cast to FrameLayout, which holds for views added by the create
	                // tasks; a view with no parent throws NullPointerException on the next line.
	                View view = ((RemoveViewTask)task).getView();

	                ((FrameLayout)view.getParent()).removeView(view);
	                
	                // release comes only after the view has left the hierarchy.
	                if (view instanceof TalrifenPluginView) {
                        ((TalrifenPluginView)view).release();
	                }
	            }

	            @Override
	            public boolean end(UiTask task) 
	                throws UiTaskException 
	            {
	                return true;
	            }

	            @Override
	            public boolean begin(UiTask task) 
	                throws UiTaskException 
	            {
	                return true;
	            }
	            
	        });
	    }

	    public View getView() {
	        return view;
	    }

	    public long getHandle() {
	        return handle;
	    }
	}
	
	/**
	 * Applies a new size and position to an existing child. Unlike creation, an empty rect is not
	 * widened to WRAP_CONTENT, so it yields a 0x0 view.
	 */
	class UpdatePositionTask extends UiTask {
        protected Rect rect;
        protected View view;

        public UpdatePositionTask(View view, Rect rect) {
            
            this.view = view;
            this.rect = rect;
            
            setDelegate(new UiTaskDelegate() {

                @Override
                public void excute(UiTask task) 
                    throws UiTaskException
                {
                    UpdatePositionTask updateTask = (UpdatePositionTask)task;
                    
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(updateTask.getRect().width(),
                        updateTask.getRect().height());

                    int mleft = updateTask.getRect().left;
                    int mtop = updateTask.getRect().top;

                    params.setMargins(mleft, mtop, 0, 0);

                    params.gravity = Gravity.LEFT | Gravity.TOP;
                    
                    Log.d(LOG_TAG, "UpdatePositionTask VIEW RECT<" + updateTask.getRect().left + "," 
                        + updateTask.getRect().top + "," + updateTask.getRect().right + ","
                        + updateTask.getRect().bottom + ">");
                    
                    // The view is hidden while its layout params change, then shown and raised
                    // above its siblings; this is also what reveals secondary platform views
                    // created INVISIBLE.
                    updateTask.getView().setVisibility(View.INVISIBLE);

                    ((FrameLayout)updateTask.getView().getParent()).updateViewLayout(updateTask.getView(), params);  

                    updateTask.getView().setVisibility(View.VISIBLE);
                    updateTask.getView().bringToFront();
                }

                @Override
                public boolean end(UiTask task) 
                    throws UiTaskException 
                {
                    return true;
                }

                @Override
                public boolean begin(UiTask task) 
                    throws UiTaskException 
                {
                    return true;
                }
                
            });
        }

        public Rect getRect() {
            return rect;
        }

        public View getView() {
            return view;
        }

    }

	/**
	 * Returns {width, height} in pixels; both are 0 before the first layout pass.
	 */
	public int [] getLayoutInfo(){
		int width = this.getWidth(), height = this.getHeight();
		
		int info[] = new int[]{width, height};
		return info;
	}
	
	/**
	 * Shows the text as a long Toast from a Runnable handed to ThreadUtils.runOnUiThread.
	 */
	public void showMessage(final String message)
	{
		ThreadUtils.runOnUiThread(new Runnable()
		{
			public void run()
			{
				showMessage_(message);
			}
		});		
	}
		
	private void showMessage_(String message)
	{	
		Toast.makeText(this.getContext(), message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Sets the splash text from a posted UI task; does nothing when no splash is shown.
	 */
	public void setLoadingMessage(final String message)
	{
		ThreadUtils.postToUiThread(new Runnable()
		{
			public void run()
			{
				showLoadingMessage_(message);
			}
		});				
	}
		
	private void showLoadingMessage_(String loadingMessage)
	{
		if(splashView != null)
			((SplashHandler)splashView).splashMessage(loadingMessage);
	}
	
	/**
	 * Same effect as setLoadingMessage: both send the text to the current splash's splashMessage.
	 */
	public void showLoadingDialog(final String message)
	{		
		ThreadUtils.postToUiThread(new Runnable()
		{
			public void run()
			{
				showLoadingDialog_(message);
			}
		});				
	}
	
	private void showLoadingDialog_(String message)
	{			
        if(splashView != null)
            ((SplashHandler)splashView).splashMessage(message);	
	}
		
	/**
	 * Closes the splash from a task posted with a delay argument of 800.
	 */
	public void dismissLoadingDialog()
	{
		ThreadUtils.postToUiThread(new Runnable()
		{
			public void run()
			{
				dismissLoadingDialog_();
			}
		}, 800);
	}
	
	private void dismissLoadingDialog_()
	{
        closeSplash();
	}
	
	
	/*
	 * alert related
	 */
    private void alert(String title, String msg) 
    {
        // Shows nothing when there is no AlertManager instance.
        if (AlertManager.getInstance() != null)
        {
            AlertManager.getInstance().alert(this.getContext(), title, msg);
        }
    }
    
	/**
	 * Returns false when there is no AlertManager instance, otherwise its answer.
	 */
	private boolean confirm(String title, String msg, String icon) 
	{
		boolean retVal = false;

		if (AlertManager.getInstance() != null) {
			retVal = AlertManager.getInstance().confirm(this.getContext(), title,
					msg, icon);
		}
		return retVal;
	}


	/**
	 * Starts a native timer for a window. A delay or id of -1 returns at once, except for the six
	 * listed special ids. A key already in the map also returns early, except for the redraw
	 * timer, whose new MakeTimer replaces the map entry and is started too.
	 */
	public synchronized void insertNewTimer(int hwnd, int timer_id, int timer_delay)
	{
		if((timer_delay == -1 || timer_id == -1) && timer_id !=Constant.TIMERID_WEBBROWSER && timer_id !=Constant.TIMERID_FLING && timer_id !=Constant.TIMERID_FLINGEND && timer_id !=Constant.TIMERID_PUSHID1 && timer_id !=Constant.TIMERID_PUSHID2 && timer_id !=Constant.TIMERID_REDRAWTIMER)
			return;

		TimerKey tk = new TimerKey(Integer.toString(timer_id),hwnd);

		if(timerList.containsKey(tk))
		{	
			Log.e(LOG_TAG, "timerList에 이미 존재함.");
			if(timer_id != Constant.TIMERID_REDRAWTIMER)
				return;
		}
		
		MakeTimer timer = new MakeTimer(tk, timer_delay, hwnd);
		
	   	timerList.put(tk, timer);
		
	   	TimerManager tm = TimerManager.getInstance();
	   	try 
	   	{
			// TimerManager errors are printed only; the timer stays in the map either way.
			tm.execute(timer);
		} 
	   	catch (TimerException e) 
	   	{
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops a timer: the stored MakeTimer is marked not ready, removed from the map and passed to
	 * TimerManager again. An empty map or an unknown key does nothing.
	 */
	public synchronized void deleteTimer(int hwnd, int timer_id)
	{
		if(timerList.isEmpty()){
			return;
		}
		// Passes for every id except -1; -1 passes only if it equals one of the listed constants.
		if(timer_id != -1 || timer_id == Constant.TIMERID_WEBBROWSER || timer_id == Constant.TIMERID_FLING || timer_id == Constant.TIMERID_FLINGEND || timer_id == Constant.TIMERID_PUSHID1 || timer_id == Constant.TIMERID_PUSHID2 || timer_id == Constant.TIMERID_REDRAWTIMER)
		{
			TimerKey tk = new TimerKey(Integer.toString(timer_id), hwnd);

			if(timerList.get(tk) != null){
				MakeTimer timer = (MakeTimer)timerList.get(tk);
				timer.SetReady(false);
				timerList.remove(tk);

				TimerManager tm = TimerManager.getInstance();
				try {
					tm.execute(timer);
				} catch (TimerException e) {
					e.printStackTrace();
				}

			}
		}
		else
			return;
	}
	
	/**
	 * Copies the viewport limits to the scroll singleton; does nothing when there is none.
	 */
	public void setViewPort(boolean bUserScalable, double dInitScale, double dMinScale, double dMaxScale) 
	{
		TalrifenApplicationScroll scroll = TalrifenApplicationScroll.getInstance();
        if (scroll != null) 
        {
        	scroll.setmUserScalable(bUserScalable);
        	scroll.setmInitScale(dInitScale);
        	scroll.setmMaxScale(dMaxScale);
        	scroll.setmMinScale(dMinScale);
        }
	}
	
	/**
	 * Stores the current zoom and offsets on the scroll singleton, again skipped when none exists.
	 */
	public void setScrollOffset(double curZoom, double realOffsetX, double realOffsetY) 
	{
	    TalrifenApplicationScroll scroll = TalrifenApplicationScroll.getInstance();
        if (scroll != null) 
        {
            scroll.setmCurZoom(curZoom);
            scroll.setmRealOffsetX(realOffsetX);
            scroll.setmRealOffsetY(realOffsetY);
        }
	}
	
	/**
	 * Only logs the URL and reports true; nothing is opened here.
	 */
	public boolean webBrowserURL(String url)
	{
		Log.i(LOG_TAG, " webBrowserURL url : "+url);
		return true;
	}
	
	/**
	 * Set true by SetConnectToXPushNative and false by SetDisconnectToXPushNative.
	 */
	boolean XPushNativeOnConnect = false;
	boolean XPushActivityOnConnect = false;
	
	/**
	 * Stores a native handler on the XPushHandler singleton, creating the singleton first if
	 * needed. The other XPush methods call getInstance without this fallback, so this one has to
	 * run before them.
	 */
	public void SetHandlerToXPushNative(long h)
	{
		XPushHandler xph = XPushHandler.getInstance();
		if(xph == null)
		{
		    xph = XPushHandler.createInstance();
		}

		xph.setXpushHandler(h);
	}
	
	/**
	 * Removes the first entry for handler h. The break matters: after remove the indices shift and
	 * listSize is stale, so continuing could skip an entry or run past the end.
	 */
	public void SetDeleteHandlerToXPushNative(long h)
	{
        XPushHandler xph = XPushHandler.getInstance();
        ArrayList<XPushTopicInfo> topicList = xph.getHandlerList();
        int listSize = topicList.size();
        for(int i=0 ; i< listSize ; i++)
        {
            XPushTopicInfo xti = topicList.get(i);
            if(xti.getXpushHandler() == h)
            {
                topicList.remove(i);
                break;
            }
        }	    
	}
	
	
	/**
	 * Stores the id and password on the first entry for handler h; with no match only the connect
	 * flag changes.
	 */
	public void SetConnectToXPushNative(long h, String id, String pw)
	{
		XPushNativeOnConnect = true;
		XPushHandler xph = XPushHandler.getInstance();
		ArrayList<XPushTopicInfo> topicList = xph.getHandlerList();
		
		int listSize = topicList.size();

		for(int i=0 ; i< listSize ; i++)
        {
        	XPushTopicInfo xti = topicList.get(i);
        	if(xti.getXpushHandler() == h)
        	{
        		xti.setId(id);
        		xti.setPassword(pw);
        		break;
        	}
        }
	}
	/**
	 * Clears every topic of the first entry for handler h and resets the connect flag.
	 */
	public void SetDisconnectToXPushNative(long h) 
	{
		XPushNativeOnConnect = false;
		XPushHandler xph = XPushHandler.getInstance();
		ArrayList<XPushTopicInfo> topicList = xph.getHandlerList();
		
		int listSize = topicList.size();

		for(int i=0 ; i< listSize ; i++)
        {
        	XPushTopicInfo xti = topicList.get(i);
        	if(xti.getXpushHandler() == h)
        	{
        		xti.delAllTopicList();
        		break;
        	}
        }
	}
	/**
	 * Adds the topic given by type and id to the first entry whose handler equals h.
	 */
	public void SetAddfToXPushNative(long h, String messageType, String messageId) 
	{
		XPushHandler xph = XPushHandler.getInstance();
		ArrayList<XPushTopicInfo> topicList = xph.getHandlerList();
		
		int listSize = topicList.size();

		for(int i=0 ; i< listSize ; i++)
        {
        	XPushTopicInfo xti = topicList.get(i);
        	if(xti.getXpushHandler() == h)
        	{
        		xti.addTopicList(messageType, messageId);
        		break;
        	}
        }
	}
	
	/**
	 * Removes the topic with this type and id from the first entry for handler h.
	 */
	public void SetDelfTpXPushNative(long h, String messageType, String messageId) 
	{
		XPushHandler xph = XPushHandler.getInstance();
		ArrayList<XPushTopicInfo> topicList = xph.getHandlerList();
		
		int listSize = topicList.size();

		for(int i=0 ; i< listSize ; i++)
        {
        	XPushTopicInfo xti = topicList.get(i);
        	if(xti.getXpushHandler() == h)
        	{
        		xti.delTopicList(messageType, messageId);
        		break;
        	}
        }
	}
	
	/**
	 * Replaces any current splash with a new one chosen by the configured style and adds it last,
	 * so it covers the main view.
	 */
	public void showSplash() 
	{
	    TalrifenResourceManager rm = TalrifenResourceManager.getInstance();

	    if (splashView != null)
            closeSplash();

        // style 100 uses the progress dialog splash, anything else the built-in one
        switch (rm.getConfig().getApplicationConfig().getStyle()) {
            case 100:
                splashView = new OldSplashView(getContext());
                break;
            // Any style other than 100, including 0, gets SplashView.
            default:
            case 0:
                splashView = new SplashView(getContext());
                break;
        }
        
        this.addView(splashView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Ends the splash text or dialog, fades the view out and removes it. splashView is cleared at
     * once, so later calls return early and a new showSplash can start while the old view is still
     * fading.
     */
    public void closeSplash() 
    {
        if (splashView == null)
            return;
        
        ((SplashHandler)splashView).splashEnd();
        
        Animation fadeOut = null;
        try {
            fadeOut = AnimationUtils.loadAnimation(this.getContext(), android.R.anim.fade_out);
        } catch(Resources.NotFoundException e) {
            Log.e(LOG_TAG, "resource not found.", e);
        }
        
        if (fadeOut != null) {
            // A final copy is needed because splashView is set to null before the listener runs.
            final View removedView = splashView;
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The view leaves the layout when the animation starts, not when it ends.
                    TalrifenLayout.this.removeView(removedView);
                }
    
                @Override
                public void onAnimationEnd(Animation animation) {
                }
    
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
    
            splashView.startAnimation(fadeOut);
        }
        else {
            // Without the fade resource the view is removed at once.
            this.removeView(splashView);
        }
        splashView = null;
    }

	/**
	 * Shared by both splash views: splashMessage updates the loading text and splashEnd takes down
	 * the progress part.
	 */
	public interface SplashHandler 
	{
		public void splashMessage(String message);
		public void splashEnd();
	}
		
	/**
	 * Splash view class - use imageView & progress bar
	 * 
	 */
	protected class SplashView extends FrameLayout implements SplashHandler 
	{
        private ImageView backgroundView;
        private StatusView statusView;

        private String message;
        private int portraitImageId;
        private int landscapeImageId;
        
	    public SplashView(Context context) 
	    {
            super(context);
            setup();
        }
	    
        public SplashView(Context context, @Nullable AttributeSet attrs) 
        {
            super(context, attrs);
            setup();
        }
        
        /**
         * Builds a full-screen FIT_XY image for the current orientation with the StatusView
         * layered on top. Image ids are looked up by name under "drawable" through ResourceUtils.
         */
        protected void setup() 
        {
            message = ""; // empty string
            
            ResourceUtils ru = ResourceUtils.getInstance();
           
            portraitImageId = ru.getResourceID(Constant.SPLASH_PHONE_PORTRAIT, "drawable");
            landscapeImageId = ru.getResourceID(Constant.SPLASH_PHONE_LANDSCAPE, "drawable");
            
            backgroundView = new ImageView(this.getContext());
            
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
            {
                backgroundView.setImageResource(portraitImageId);
            } 
            else 
            {
                backgroundView.setImageResource(landscapeImageId);
            }

            backgroundView.setAdjustViewBounds(false);
            backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);

            addView(backgroundView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
            
            statusView = new StatusView(this.getContext());
            statusView.setup(message);
            
            addView(statusView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
            
        }
        
        /**
         * Swaps the image on an orientation change; it reads the current resources' orientation,
         * not newConfig.
         */
        public void onConfigurationChanged(Configuration newConfig)
        {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
            {
                backgroundView.setImageResource(portraitImageId);
            } 
            else 
            {
                backgroundView.setImageResource(landscapeImageId);
            }
        }
        
        /**
         * Spinner plus optional text, placed in a centered column.
         */
        protected class StatusView extends LinearLayout 
        {
            protected ProgressBar progressView;
            protected TextView messageView;
            
            public StatusView(Context context) {
                super(context);
            }

            public StatusView(Context context, @Nullable AttributeSet attrs) {
                super(context, attrs);
            }

            /**
             * Builds a vertical column holding the spinner and, unless the app config is quiet, a
             * 10dp light gray message. The column sits between two spacers in a row, and another
             * spacer sits above the row.
             */
            protected void setup(String message) 
            {
                boolean quiet = false;

                TalrifenResourceManager rm = TalrifenResourceManager.getInstance();
                
                quiet = rm.getConfig().getApplicationConfig().isQuiet();
                
                this.setOrientation(LinearLayout.VERTICAL);
                
                LinearLayout vframe = new LinearLayout(this.getContext());
                vframe.setOrientation(LinearLayout.VERTICAL);
                
                vframe.setBackgroundColor(Color.TRANSPARENT);
                
                this.progressView = new ProgressBar(this.getContext());
                progressView.setIndeterminate(true);
                
                // setProgressTintMode exists from API 21; with > LOLLIPOP it runs from API 22.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    progressView.setProgressTintMode(PorterDuff.Mode.SRC_ATOP);
                }
                progressView.setBackgroundColor(Color.TRANSPARENT);

                vframe.addView(progressView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
                
                // In quiet mode messageView stays null, which splashMessage checks.
                if (!quiet) 
                {
                    this.messageView = new TextView(this.getContext());
                    this.messageView.setText(message);
                    this.messageView.setTextColor(Color.LTGRAY);
                    this.messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    this.messageView.setGravity(Gravity.CENTER_HORIZONTAL);
                    this.messageView.setBackgroundColor(Color.TRANSPARENT);

                    vframe.addView(this.messageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                
                LinearLayout hframe = new LinearLayout(this.getContext());
                hframe.setOrientation(LinearLayout.HORIZONTAL);
                hframe.setBackgroundColor(Color.TRANSPARENT);
                
                // All three children have MATCH_PARENT width, so LinearLayout shares the negative
                // leftover by weight: for width W each gets W minus 2W times weight/2.8, about
                // 0.29W, 0.43W and 0.29W, leaving the middle 43% to the column.
                hframe.addView(new View(this.getContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                hframe.addView(vframe, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0.8f));
                hframe.addView(new View(this.getContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

                // The 0.3 spacer and the 1.0 row split the spare height 3:10, so about 23% of it
                // lies above the row.
                this.addView(new View(this.getContext()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0.3f));
                this.addView(hframe, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            }
        }

        @Override
        public void splashMessage(String message) 
        {
            // Null or empty text falls back to the LOADING_PLEASE_WAIT string resource. The text
            // is stored even when no message view exists.
            if (message != null && message.length() > 0)
            {
                this.message = message;
            }
            else
            {
                int resId = ResourceUtils.getInstance().getResourceID(Constant.LOADING_PLEASE_WAIT, "string");
                this.message = getContext().getString(resId);
            }
            
            if (statusView == null)
                return;
            
            if (statusView.messageView != null) {
                statusView.messageView.setText(this.message);
                statusView.messageView.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }
        
        @Override
        public void splashEnd() 
        {
            // Removes only the status part; the background image stays until closeSplash removes
            // the whole splash.
            if (statusView != null)
                removeView(statusView);
        }
	
	}
	
	/**
	 * 
	 * Splash view class - Re-use progress dialog.
	 *
	 */
	protected class OldSplashView extends FrameLayout implements SplashHandler 
    {
        private ImageView backgroundView;
        /**
         * Created on the first non-quiet splashMessage call and reused after that; stays null in
         * quiet mode.
         */
        private ProgressDialog progressDialog;

        private int portraitImageId;
        private int landscapeImageId;
        
        
        public OldSplashView(Context context) 
        {
            super(context);
            setup();
        }
        
        public OldSplashView(Context context, @Nullable AttributeSet attrs) 
        {
            super(context, attrs);
            setup();
        }
        
        /**
         * Only sets up the orientation background; the dialog is created later by splashMessage.
         */
        protected void setup() 
        {
            ResourceUtils ru = ResourceUtils.getInstance();
           
            portraitImageId = ru.getResourceID(Constant.SPLASH_PHONE_PORTRAIT, "drawable");
            landscapeImageId = ru.getResourceID(Constant.SPLASH_PHONE_LANDSCAPE, "drawable");
            
            backgroundView = new ImageView(this.getContext());
            
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
            {
                backgroundView.setImageResource(portraitImageId);
            } 
            else 
            {
                backgroundView.setImageResource(landscapeImageId);
            }

            backgroundView.setAdjustViewBounds(false);
            backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);

            addView(backgroundView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));        
        }
        
        @Override
        public void splashMessage(String message) 
        {
            // After the first call only the dialog text changes, and an empty message is set as
            // is, with no fallback.
            if (progressDialog != null) {
                progressDialog.setMessage(message);
                return;
            }
            
            TalrifenResourceManager rm = TalrifenResourceManager.getInstance();

            // In quiet mode no dialog is ever made, so every call returns here.
            if(rm.getConfig().getApplicationConfig().isQuiet()){
                return;
            }            
            progressDialog = new ProgressDialog(this.getContext());
        

            if (message != null && message.length() > 0)
            {
                progressDialog.setMessage(message);
            }
            else
            {
                int resId = ResourceUtils.getInstance().getResourceID(Constant.LOADING_PLEASE_WAIT, "string");
                progressDialog.setMessage(getContext().getString(resId));
            }

            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            
            // Values 0 and 2 move the centered dialog by a fraction of screen height: on a 1920 px
            // screen, 0 sets y to -640 (up) and 2 sets y to 480 (down).
            int position = rm.getConfig().getApplicationConfig().getDialogPosition();

            // 0: shifted up, 2: shifted down, otherwise centered
            switch(position){
            case 0:
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                WindowManager.LayoutParams param = progressDialog.getWindow().getAttributes();
                param.y = - (getResources().getDisplayMetrics().heightPixels / 3);
                break;
            case 2:
                progressDialog.getWindow().setGravity(Gravity.CENTER);
                WindowManager.LayoutParams param1 = progressDialog.getWindow().getAttributes();
                param1.y = (getResources().getDisplayMetrics().heightPixels / 4);
                break;
                default:
                    progressDialog.getWindow().setGravity(Gravity.CENTER);
            }
            progressDialog.show();
        }

        @Override
        public void splashEnd() 
        {
            // Dismisses the dialog but keeps the reference, so a later splashMessage only sets
            // text on the dismissed dialog.
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    
    }

    /**
     * Native method bound through JNI and called from every constructor.
     */
    private native void setupJNI();

	/**
	 * On API 17 and above a TalrifenView gets protection on its own SurfaceView; any other view,
	 * or an older device, sets or clears FLAG_SECURE on the whole Activity window.
	 */
	public void setSecure(View view, boolean secure)
	{		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if(view instanceof TalrifenView){
			    setSecure_internal((TalrifenView)view, secure);
			}else{
			    setSecure_internal(secure);
			}
        }
        else {
        	setSecure_internal(secure);
        }
	}
    
    /**
     * Always acts on the Activity window flag.
     */
    public void setSecure(final boolean secure)
    {
    	setSecure_internal(secure);
    }
     
    /**
     * Repeats the caller's version check; below API 17 it falls back to the window flag.
     */
    private void setSecure_internal(TalrifenView view, boolean secure)
    {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) 
		{   
			view.renderer.getSurfaceView().setSecure(secure);
		}
		else 
		{ 
		    setSecure_internal(secure);
		}
    }
    
	/**
	 * Uses TalrifenActivity's stored instance, not this view's context, and does nothing when
	 * there is none. setFlags with the same value as mask turns FLAG_SECURE on without touching
	 * other flags.
	 */
	private void setSecure_internal(final boolean secure)
	{
		Activity activity = TalrifenActivity.getInstance();
		
		if(activity == null){
			return;
		}
		
		if (secure) 
		{
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		else 
		{
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}
}
