/*
 * A FrameLayout that hosts a Google Maps SupportMapFragment and turns script property sets and
 * method calls into work on a TalrifenMapView. A "load" call reads bUseSensor, may wait on the
 * permission manager (which calls back onPermissionGranted), checks GPS, and then builds a new
 * fragment and map view that it registers with the TalrifenMapEvent singleton. Until a load
 * succeeds, other calls are only logged. Geocoding calls go to the TalrifenMapService singleton,
 * and its errors come back to script through TalrifenMapEvent.onerror. The singletons are created
 * in the one-argument constructor, and setHandle then binds the event sender to this view's native
 * handle.
 */
package com.talrifen.view.googlemap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.ImageDescription;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenWindow;
import com.talrifen.view.TalrifenWindowException;
import com.talrifen.view.TalrifenWindowManager;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container view that hosts a SupportMapFragment and routes script property sets and method calls
 * to TalrifenMapView.
 */
public class TalrifenMapManager extends FrameLayout implements TalrifenWindow, TalrifenPluginView, TalrifenPermissionListener{

	private final static String LOG_TAG = "TalrifenMapManager";

    private long handle;
    private long parentHandle;

	/**
	 * Static and shared by all instances; each one-argument construction overwrites it.
	 * InitMapFragment casts it to FragmentActivity, so it must be one.
	 */
	private static Context mcontext = null;
	private boolean visible = true;
	private boolean enable = true;
	private Bitmap bitmap = null;
	private ByteBuffer imageBuffer = null;
	private ImageDescription imageInfo = new ImageDescription();

	private TalrifenMapView talrifenMapView = null;
	/**
	 * A static counter that makes each fragment tag unique across all managers: the first load
	 * gives "MAP_COUNT1", the next "MAP_COUNT2", and so on.
	 */
	private static int indexMapFragment = 0;
	/**
	 * Each instance takes the next id, starting at 10101010. InitMapFragment adds fragments into
	 * the view with this id, so distinct ids keep each map in its own container.
	 */
	private static int nextViewId = 10101010;
	
	private TalrifenPermissionManager permissionManager = null;

	/**
	 * Only this constructor initializes Maps, the event and service singletons and the permission
	 * manager. The AttributeSet constructors leave permissionManager null.
	 */
	public TalrifenMapManager(Context context) throws GooglePlayServicesNotAvailableException {
		super(context);

		mcontext = context;
	    
		MapsInitializer.initialize(mcontext);
		
		setId(nextViewId);
		nextViewId++;
		setFocusableInTouchMode(false);
		clearFocus();
		
		// Must run before setHandle or InitMapFragment, which call TalrifenMapEvent.getInstance()
		// without a null check.
		TalrifenMapEvent.createInstance(mcontext);
		TalrifenMapService.createInstance(mcontext);
		// Uses the shared permission manager and registers this manager and its class with it.
		permissionManager = TalrifenPermissionManager.getInstance();
		permissionManager.setMapManager(this);
		permissionManager.setClazz(this.getClass());
	}
	
	public TalrifenMapManager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TalrifenMapManager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setup(long handle, long parentHandle) {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Lets the window manager update focus from the touch before the default handling runs.
		TalrifenWindowManager.getInstance().updateFocus(this, event);
		return super.onTouchEvent(event);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {

		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
	
	@Override
	public long getHandle() {

		return this.handle;
	}
	
	@Override
	public void resize(Rect rect) throws TalrifenWindowException {

	}
	
	/**
	 * Params go to the service unchanged. The null check covers the AttributeSet constructors,
	 * which never create the service. A failure's code goes to onerror, which formats only 1503
	 * and 1504.
	 */
	private void getAddress(String params){
		if(TalrifenMapService.getInstance() != null )
		{
			try {
				TalrifenMapService.getInstance().getAddress(params);
			} catch (TalrifenMapException e) {
				e.printStackTrace();
				TalrifenMapEvent.getInstance().onerror(e.getCode());
			}
		}
	}
	
	private void getCoordinates(String address ){
		if(TalrifenMapService.getInstance() != null )
		{
			try {
				TalrifenMapService.getInstance().getCoordinates(address);
			} catch (TalrifenMapException e) {
				e.printStackTrace();
				TalrifenMapEvent.getInstance().onerror(e.getCode());
			}
		}
	}
	
	/**
	 * Expects {"item":...,"itemname":...}. If either key is missing, a JSONException is printed
	 * and nothing is removed.
	 */
	private void removeItem(String params)
	{
		if(talrifenMapView != null)
		{
			try {
				JSONObject jsonObj = new JSONObject(params);
				String item = jsonObj.getString("item");
				String itemName = jsonObj.getString("itemname");
				talrifenMapView.removeItem(item, itemName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
	
	private void setCircle(String params)
	{
		if(talrifenMapView != null)
		{
			talrifenMapView.CircleHandler(params);
		}
		else{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}

	
	private void setPolygon(String params)
	{
		if(talrifenMapView != null)
		{
			talrifenMapView.PolygonHandler(params);
		}
		else{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
	
	private void setPolyline(String params)
	{
		if(talrifenMapView != null)
		{
			talrifenMapView.PolylineHandler(params);
		}
		else{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
	
	private void setMarker(String params)
	{
		if(talrifenMapView != null)
		{
			talrifenMapView.MakerHandler(params);
		}
		else{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
	
    /**
     * If bUseSensor is missing or the params are not valid JSON, bUseSensor stays false and the
     * load runs at once. With bUseSensor true and permissions missing, the load is left to
     * onPermissionGranted.
     */
    private void setLoad(String params) {
    	boolean bUseSensor = false; 
    	JSONObject paramObject = null;
    	try {
    		paramObject = new JSONObject(params);
			bUseSensor = paramObject.getBoolean("bUseSensor");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	if(bUseSensor)
    	{
    		// Hands the load parameters to the permission manager before the permission check.
    		permissionManager.execute(paramObject);

    		if(!permissionManager.hasPermissions())
    		{
    			permissionManager.permissionrunUiThread();	
    		}
    		else
    		{
    			executeLoad(paramObject);
    		}
    	}
    	else
    	{
    		executeLoad(paramObject);
    	}
    }
    
    /**
     * Each call that passes the GPS check creates a new fragment and replaces talrifenMapView;
     * the earlier map's fragment is taken out first.
     */
    private void executeLoad(JSONObject params)
    {
    	if(!IsOnUseSensorGPS(params)){
    		InitMapFragment();
    		if(talrifenMapView != null)
    		{
    			talrifenMapView.LoadHandler(params.toString());
    		}
    		else{
    			Log.e(LOG_TAG, "talrifenMapView is null");
    		}
    	}
    }
    
    /**
     * Returns true only when bUseSensor is true and the GPS provider is disabled; in that case it
     * sends error 1503 and the caller builds no map. For example, {"bUseSensor":true} with GPS off
     * gives true, while {"bUseSensor":false} gives false whatever the GPS state.
     */
    private boolean IsOnUseSensorGPS(JSONObject params)
    {
    	boolean bUseSensor = false; 
		try {
			bUseSensor = params.getBoolean("bUseSensor");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		LocationManager locationManager = (LocationManager) mcontext.getSystemService( Context.LOCATION_SERVICE );
    	//GPS status check
      	if(bUseSensor && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) { //GPS OFF
      		try {
    			// The exception carries code 1503, which onerror sends as "Device provider
    			// disable".
    			throw new TalrifenMapException( "GPS OFF", 1503);
    		} catch (TalrifenMapException e) {
    			e.printStackTrace();
    			TalrifenMapEvent.getInstance().onerror(e.getCode());
    	    	return true;
    		}
      	}
      	return false;
    }
    
    private void InitMapFragment() {

	    FragmentManager fragmentManager = ((FragmentActivity)mcontext).getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Incremented before the tag is built, so the first tag ends in 1.
		indexMapFragment++;
		String fragmentTag = "MAP_COUNT" + Integer.toString(indexMapFragment);
		
		SupportMapFragment mapFragment = SupportMapFragment.newInstance();

	    if(talrifenMapView != null) {
	    	// Destroys the previous map view before its reference is replaced.
	    	talrifenMapView.destroy();
	    }
	    talrifenMapView = new TalrifenMapView(mapFragment, (FragmentActivity)mcontext, this);
	    
	    // The event singleton reads view mode and zoom from this view for onload and
	    // oncenterchanged, so rebinding it keeps those events on the newest map.
	    TalrifenMapEvent.getInstance().setMapView(talrifenMapView);
		
		// Puts the fragment into this view, found by its id.
		fragmentTransaction.add(this.getId(), mapFragment, fragmentTag); 
		fragmentTransaction.show(mapFragment);
		
		// commitAllowingStateLoss lets the commit run even after the activity has saved its state;
		// the catch is that the transaction may be lost if that state is restored.
		fragmentTransaction.commitAllowingStateLoss();
		
		Log.d(LOG_TAG, "fragmentTransaction commit!! MAP_FRAGMENT_TAG : " + fragmentTag);
    }
    
	@Override
	protected void dispatchVisibilityChanged(View changedView, int visibility) {

		super.dispatchVisibilityChanged(changedView, visibility);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {

		super.onVisibilityChanged(changedView, visibility);
	}
	
	@Override
	public void imeAction(int nMessage, int wParam, long lParam) {

	}

	@Override
	public void clipboardAction(int wParam, long lParam) {

	}

	private native void sendWebviewEvent(int nEventCode);

	@Override
	public boolean isFocused() {

		return super.isFocused();
	}
	
	/**
	 * Acts only when focus changes. Losing focus clears it. Gaining focus makes the view focusable
	 * in touch mode and notifies the parent window, looked up by parentHandle.
	 */
	@Override
	public void setFocus(boolean focus, MotionEvent motion) {

		if(this.hasFocus() && !focus) {
			Log.v(LOG_TAG, "TalrifenGoogleMap_Focus Kill - HandleID: " + this.getHandle());
			setFocusableInTouchMode(false);
			clearFocus();
		} else if(!this.hasFocus() && focus) {
			Log.v(LOG_TAG, "TalrifenGoogleMap_Focus Set - HandleID: " + this.getHandle());		
			setFocusableInTouchMode(true);	
			TalrifenWindow parentWindow = TalrifenWindowManager.getInstance().getWindow(this.getParentHandle());
			if(parentWindow != null) {
				parentWindow.childToParentNotify(true, motion, this.getHandle());
			}
		}
	}

	@Override
	public void childToParentNotify(boolean result, MotionEvent motion, long childHandle) {

	}

	@Override
	public void setAccessibilityFocus(boolean focus) {

	}
	
	/**
	 * Expects {"value":<int>}. A missing or non-integer value is printed and leaves the mode
	 * unchanged. The zoom, show-zoom, navigator and compass setters below follow the same pattern.
	 */
	public void setMapViewMode(String params)
	{
		if(talrifenMapView != null)
		{
			int viewmode = 0;
			try {
				JSONObject jsonObj = new JSONObject(params);
				viewmode = jsonObj.getInt("value"); 
				talrifenMapView.SetViewMode(viewmode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
	
	public void setMapZoomLevel(String params)
	{
		if(talrifenMapView != null)
		{
			int zoomlevel = 0;
			try {
				JSONObject jsonObj = new JSONObject(params);
				zoomlevel = jsonObj.getInt("value"); 
				talrifenMapView.SetZoomLevel(zoomlevel);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
	
	/**
	 * The local default of true is never applied: on a JSONException the setter is not called, so
	 * the map keeps its current setting.
	 */
	public void setMapShowZoom(String params)
	{
		if(talrifenMapView != null)
		{
			boolean showzoom = true;
			try {
				JSONObject jsonObj = new JSONObject(params);
				showzoom = jsonObj.getBoolean("value"); 
				talrifenMapView.SetShowZoom(showzoom);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
	
	public void setMapShowNavigator(String params)
	{
		if(talrifenMapView != null)
		{
			boolean shownavi = true;
			try {
				JSONObject jsonObj = new JSONObject(params);
				shownavi = jsonObj.getBoolean("value"); 
				talrifenMapView.SetShowNavigator(shownavi);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}
	
	public void setMapShowCompass(String params)
	{
		if(talrifenMapView != null)
		{
			boolean showcompass = true;
			try {
				JSONObject jsonObj = new JSONObject(params);
				showcompass = jsonObj.getBoolean("value"); 
				talrifenMapView.SetShowCompass(showcompass);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			Log.e(LOG_TAG, "talrifenMapView is null");
		}
	}

	@Override
	public void setCenterLocation(int lat, int lon) throws TalrifenWindowException {

	}
	
	/**
	 * These getters require a completed load, because talrifenMapView is dereferenced without a
	 * check.
	 */
	@Override
	public int getMapViewMode()  throws TalrifenWindowException {

		return talrifenMapView.GetViewMode();
	}
	
	@Override
	public int getMapZoomLevel()  throws TalrifenWindowException {

		return talrifenMapView.GetZoomLevel();

	}
	
	@Override
	public boolean isMapShowZoom()  throws TalrifenWindowException {

		return talrifenMapView.GetShowZoom();

	}
	
	@Override
	public boolean isMapShowNavigator()  throws TalrifenWindowException {
		return talrifenMapView.GetShowNavigator();
	}
	
	@Override
	public boolean isMapShowCompass()  throws TalrifenWindowException {

		return talrifenMapView.GetShowCompass();

	}

	@Override
	public int[] getCenterLocation() throws TalrifenWindowException {


		return talrifenMapView.GetCenterLocation();
	}

	@Override
	public void init() {

	}

	/**
	 * talrifenMapView is null if load never created a map, so destroy is skipped.
	 */
	@Override
	public void release() {
		
        removeAllViews();
        destroyDrawingCache();
        
        if(talrifenMapView != null){
        	talrifenMapView.destroy();
        }
	}

	@Override
	public String getPluginName() {

		return null;
	}

	@Override
	public String getObjectId() {

		return null;
	}

	@Override
	public boolean isView() {

		return true;
	}

	@Override
	public void setPluginName(String pluginName) {

	}

	@Override
	public void setObjectId(String objectId) {

	}
	
	/**
	 * Also passes the handle to the shared event sender, so events go out with the handle of
	 * whichever manager called setHandle last.
	 */
	@Override
	public void setHandle(long handle, long parentHandle) {

		this.handle = handle;
		this.parentHandle = parentHandle;
		Log.d(LOG_TAG, "setHandle handle : "+handle+" parentHandle : "+parentHandle);
		TalrifenMapEvent.getInstance().setHandle(handle);
		
	}

	@Override
	public long getParentHandle() {

		return this.parentHandle;
	}

	/**
	 * Reports only the flag written by setVisible; show and hide change the view's visibility but
	 * not this flag.
	 */
	@Override
	public boolean isVisible() throws TalrifenPluginException {

		return visible;
	}

	@Override
	public void show() throws TalrifenPluginException {

		setVisibility(View.VISIBLE);
		onVisibilityChanged(this, View.VISIBLE);
	}

	@SuppressLint("NewApi")
	@Override
	public void hide() throws TalrifenPluginException {

		// setActivated exists only from API level 11 (Honeycomb), hence the version guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setActivated(false);
		setFocusable(false);
		setVisibility(View.INVISIBLE);
		onVisibilityChanged(this, View.INVISIBLE);
	}

	@SuppressLint("NewApi")
	@Override
	public void setVisible(boolean visible) throws TalrifenPluginException {
	 	this.visible = visible;
        if(visible){
            setVisibility(View.VISIBLE);
            onVisibilityChanged(this, View.VISIBLE);
        } else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                setActivated(false);
            setFocusable(false);
            setVisibility(View.INVISIBLE);
            onVisibilityChanged(this, View.INVISIBLE);
        }
	}

	/**
	 * Reads the element's real bounds; a null result becomes an empty Rect, which hides the view.
	 * The rect is then moved up by the parent renderer's scrollY. For example, r=(10,100,310,400)
	 * with scrollY=40 becomes (10,60,310,360), so the view is 300 by 300 with a left margin of 10
	 * and a top margin of 60. The layout is updated even when the rect is empty.
	 */
	@Override
	public void updatePosition() throws TalrifenPluginException {

		Rect r = TalrifenElementUtils.getRealBoundRect(this.getHandle());
		if( r == null )
			r = new Rect();
		if(r.isEmpty()) {
			this.hide();
		} else {
			Rect pr = new Rect(getLeft(), getTop(), getRight(), getBottom());
			// The equality check only logs; the layout update below runs either way.
			if( pr.equals(r) ) {
				Log.d(LOG_TAG, "rect equal!");
			}
		}
		int scrollY=0;
		// Only a TalrifenView parent with a renderer supplies a scroll offset; otherwise scrollY
		// stays 0.
		if( getParent() instanceof TalrifenView ){
			TalrifenView talrifenView = (TalrifenView)getParent();
			if( talrifenView.getRenderer() != null ){
				scrollY = talrifenView.getRenderer().getScrollY();
			}
		}
		if( scrollY != 0 )
			r.offset(0, -scrollY);
		final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(r.width(), r.height());
		Log.i(LOG_TAG, "updatePosition run thread mleft : " + r.left + " mtop : " + r.top + " mright : " + r.right + 
				" mbottom : " + r.bottom + " width : " + r.width() + " height : " + r.height());
		lp.setMargins(r.left, r.top, r.right, r.bottom);
		lp.gravity =  android.view.Gravity.LEFT|android.view.Gravity.TOP;
		((FrameLayout)getParent()).updateViewLayout(this, lp);
	}

	@Override
	public String getProperty(String key) throws TalrifenPluginException {	
		return null;
	}
	
	/**
	 * Routes five keys to the setters above and passes the raw JSON value string through; any
	 * other key is ignored.
	 */
	@Override
	public void setProperty(String key, String value) throws TalrifenPluginException {
		Log.i(LOG_TAG, "setProperty name : "+key+" value : "+value);
		if( key.equals("viewmode") ){
			setMapViewMode(value);
		} else if( key.equals("zoomlevel") ){
			setMapZoomLevel(value);
		} else if( key.equals("showzoom") ){
			setMapShowZoom(value);
		} else if( key.equals("shownavigator") ){
			setMapShowNavigator(value);
		} else if( key.equals("showcompass") ){
			setMapShowCompass(value);
		}
	}

	/**
	 * Always returns null, and names that match nothing are ignored. Results reach script only
	 * through TalrifenMapEvent.
	 */
	@Override
	public String callMethod(String name, String args) throws TalrifenPluginException {
		
		Log.i(LOG_TAG, "callMethod name : "+name+" args : "+args);
		if(name.equals("load")){
			setLoad(args);
		}
		else if(name.equals("removeItem"))
		{
			removeItem(args);
		}
		else if(name.equals("getAddress"))
		{
			getAddress(args);
		}
		else if(name.equals("getCoordinates"))
		{
			getCoordinates(args);
		}
		else if(name.equals("Marker"))
		{
			setMarker(args);
		}
		else if(name.equals("Polyline"))
		{
			setPolyline(args);
		}
		else if(name.equals("Polygon"))
		{
			setPolygon(args);
		}
		else if(name.equals("Circle"))
		{
			setCircle(args);
		}
		return null;
	}

	@Override
	public void beginBitmapDrawing() throws TalrifenPluginException {

	}

	@Override
	public void endBitmapDrawing() throws TalrifenPluginException {

	}

	@Override
	public ImageDescription getBitmap() throws TalrifenPluginException {

		return null ;
	}

	/**
	 * Stores the flag and switches gestures only on the current map view; when no map exists yet,
	 * only the field changes.
	 */
	@Override
	public void setEnable(boolean enable) throws TalrifenPluginException {
		
		this.enable = enable;
		if(talrifenMapView != null) {
			talrifenMapView.SetScrollGesturesEnabled(enable);
			talrifenMapView.SetAllGesturesEnabled(enable);	
					
		}
	}

	/**
	 * The permission manager's callback after a deferred load; it takes the same executeLoad path,
	 * including the GPS check.
	 */
	@Override
	public void onPermissionGranted(JSONObject paramObject) {
		executeLoad(paramObject);
	}
}
