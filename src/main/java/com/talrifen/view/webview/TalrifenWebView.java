/*
 * Wraps an Android WebView as a native-side window and plugin view, addressed by a handle and
 * parent handle assigned through setup or setHandle. The host drives it through callMethod
 * (navigate, back, forward, refresh), visibility, enable and position calls, and reads its pixels
 * back through getBitmap. Page loads report back through Native events tagged with this view's
 * handle, and touches go through the shared TalrifenWindowManager so focus passes between this
 * view and its parent window. Position comes from TalrifenElementUtils using the handle, so
 * setHandle must run before updatePosition gives a useful rect.
 */
package com.talrifen.view.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.talrifen.Native;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.ImageDescription;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.view.TalrifenWindow;
import com.talrifen.view.TalrifenWindowException;
import com.talrifen.view.TalrifenWindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class TalrifenWebView extends WebView implements TalrifenWindow, TalrifenPluginView {	
	private static final String LOG_TAG = "TalrifenWebView";
	/**
	 * Static, so every instance overwrites it with its own context and the last one constructed
	 * wins.
	 */
	private static Context mcontext = null;
	
	/**
	 * Both handles stay 0 until setHandle runs.
	 */
	private long handle;
	private long parentHandle;
	
	/**
	 * Stored flags read by setProperty; isVisible returns this flag, which show and hide leave
	 * unchanged.
	 */
	private boolean visible = true;
	private boolean enable = true;
	
	/**
	 * Reused by each getBitmap call, so the returned ImageDescription instance is the same object
	 * every time and holds only the latest capture.
	 */
	private Bitmap bitmap = null;
	private ByteBuffer imageBuffer = null;
	private ImageDescription imageInfo = new ImageDescription();


	
	@SuppressLint("SetJavaScriptEnabled") 
	public TalrifenWebView(Context context) {
		super(context);

		
		// Only this constructor applies the settings below; views built through the AttributeSet
		// constructors keep WebView defaults and the default id.
		mcontext = context;
		
		setId(69905);	
 		this.getSettings().setJavaScriptEnabled(true);
		this.setWebChromeClient(new WebChromeClient());
		this.setWebViewClient(new WebViewClientClass());		
		this.getSettings().setUseWideViewPort(true);
		this.getSettings().setSupportZoom(true);
		this.getSettings().setBuiltInZoomControls(true);
		this.getSettings().setGeolocationEnabled(true);
		this.getSettings().setDomStorageEnabled(true);
		this.getSettings().setDatabaseEnabled(true);      
		this.getSettings().setLoadWithOverviewMode(true);
		this.setHorizontalScrollBarEnabled(true);
		this.setHorizontalScrollbarOverlay(true);
		this.setVerticalScrollBarEnabled(true);
		this.setVerticalScrollbarOverlay(true);		
		
		// The initial scale is whatever the utility returns for handle -1, since no real handle
		// exists yet during construction.
		this.setInitialScale(TalrifenElementUtils.getScale(-1L));
			
		this.setFocusableInTouchMode(false); 
		this.clearFocus();        
		
		
	    setBackgroundColor(Color.TRANSPARENT);
		
	    // Drawing in software on Honeycomb and later, alongside the transparent background, so
	    // that the drawing cache read in convertBitmap comes from software rendering.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    }

	}
	
	public TalrifenWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
 
	public TalrifenWebView(Context context , AttributeSet attrs , int defStyle){
		super(context , attrs , defStyle);
	}

	@Override
	public void setup(long handle , long parentHandle) {
		// Delegates so both entry points store the handles the same way.
		setHandle(handle , parentHandle);
		
	}
	
    @Override
	public boolean onTouchEvent(MotionEvent event) {	    	
		// The window manager sees every touch before WebView handles it, so focus can move to this
		// view before scrolling or clicks take effect.
		TalrifenWindowManager.getInstance().updateFocus(this , event);		
		return super.onTouchEvent(event);	    		    
    }
    
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{		
		super.onFocusChanged(focused, direction, previouslyFocusedRect);				
	}
	
    
	private class WebViewClientClass extends WebViewClient {
        /**
         * Loading the URL here and returning true keeps every link navigation inside this view
         * instead of handing it to another app.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            
            return true;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i(LOG_TAG, "onPageFinished url : "+url);
            
            
      
         	// Sends the DocumentComplete plugin event for this handle first, then the device-level
         	// LocationURL event, both carrying the finished URL.
         	Native.SendWapperEvent(getHandle(), "_on_plugin_event", "DocumentComplete", url);
         	Native.SendWapperDeviceEvent("LocationURL", url);
    
            super.onPageFinished(view, url);
        }
	}  

	
	@Override
	public void init() {
		
	}

	@Override
	public void release() {
		// Child views and the drawing cache are dropped before destroy; after destroy the view
		// must not be used again.
		removeAllViews();
		destroyDrawingCache();
		destroy();
	
	}

	@Override
	public long getHandle() {
		return handle;
	}

	@Override
	public long getParentHandle() {
		return parentHandle;
	}

	@Override
	public void resize(Rect rect) throws TalrifenWindowException {
	}

	
	@Override
	public void imeAction(int nMessage, int wParam, long lParam) {
	}

	@Override
	public void clipboardAction(int wParam, long lParam) {
	}

	@Override
	public boolean isFocused() {
		return super.isFocused();
	}

	@Override
	public void setFocus(boolean focused, MotionEvent ev) {
		
		// Acts only when focus actually changes; a request that matches the current state does
		// nothing.
		if(hasFocus() == true && focused == false)
		{
			Log.v(LOG_TAG, "TalrifenWebview_Focus Kill - HandleID: " + getHandle() ); 	
			setFocusableInTouchMode(false);
			this.clearFocus();				
		}
		else if(hasFocus() == false && focused == true)
		{
			Log.v(LOG_TAG, "TalrifenWebview_Focus Set - HandleID: " + getHandle());
			setFocusableInTouchMode(true);
			// The parent is found by parentHandle; if no window is registered for it, the parent
			// is simply not notified.
			TalrifenWindow parentWindow = TalrifenWindowManager.getInstance().getWindow(getParentHandle());
			Log.e(LOG_TAG, "parentWindow : "+parentWindow+" getParentHandle() : "+getParentHandle());
			if(parentWindow != null) {
				parentWindow.childToParentNotify(true, ev, getHandle());
			}
		}
	
	}

	@Override
	public void setAccessibilityFocus(boolean focused) {
		
	}

	@Override
	public void childToParentNotify(boolean focused, MotionEvent ev,
			long handle) {
				
	}
	
	

	@Override
	public int getMapViewMode() throws TalrifenWindowException {		
		return 0;
	}

	@Override
	public void setCenterLocation(int lat, int lon)
			throws TalrifenWindowException {
		
	}

	@Override
	public int[] getCenterLocation() throws TalrifenWindowException {
		return null;
	}

	@Override
	public int getMapZoomLevel() throws TalrifenWindowException {
		return 0;
	}

	@Override
	public boolean isMapShowZoom() throws TalrifenWindowException {
		return false;
	}

	@Override
	public boolean isMapShowNavigator() throws TalrifenWindowException {
		return false;
	}

	@Override
	public boolean isMapShowCompass() throws TalrifenWindowException {
		return false;
	}
  
	
	/**
	 * Fails quietly with a log entry when there is no forward history.
	 */
	private void setGoForward() {
		  if (this.canGoForward()) {
			  this.goForward();
			  } else {
			    Log.e(LOG_TAG, "Cannot Page GoForward");
			  }  
	}
	
	private void setGoBack() {
		 if (this.canGoBack()) {
		      this.goBack();
		 } else {
		      Log.e(LOG_TAG, "Cannot Page GoBack");
		 }  
	}
	
	private void setRefresh() {
		
		this.reload();		  			
	}
	
	private void setloadUrl(String url) {
		this.loadUrl(url);
	}
	
	public void convertBitmap() {
		
    	// The cache must be enabled before getDrawingCache returns a bitmap, and its pixels are
    	// copied out before destroyDrawingCache discards it.
    	this.setDrawingCacheEnabled(true);
		bitmap = this.getDrawingCache();
		
		setBitmapToArray();
		this.destroyDrawingCache();
		this.setDrawingCacheEnabled(false);
		
		
		setImageDescription();
		
	}
	
	private void setBitmapToArray() {
		
	
		if (bitmap != null) {
			// Sized at four bytes per pixel, e.g. a 200x100 view needs 80,000 bytes.
			imageBuffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);			
			
			// Derived from row stride, e.g. 400 row bytes over a width of 100 gives 4, which
			// differs from 32 and takes the copy branch, writing an ARGB_8888 copy into the
			// buffer.
			int bytesPerPixel = bitmap.getRowBytes()/bitmap.getWidth(); 
			if(bytesPerPixel != 32) {
				bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, true).copyPixelsToBuffer(imageBuffer);
			}else {
				bitmap.copyPixelsToBuffer(imageBuffer);
			}
		}
	}
	
	private void setImageDescription() {
		if (bitmap != null) {
			imageInfo.height = bitmap.getHeight();
			imageInfo.width = bitmap.getWidth();
			// Shares the buffer's backing array rather than copying it; clear only resets the
			// buffer's position and limit, so the pixel bytes stay readable through image_data.
			imageInfo.image_data = imageBuffer.array();
			
			Log.i(LOG_TAG, "ImageDescription bitmap : "+bitmap+" imageInfo.height : "+imageInfo.height+" imageInfo.width : "+imageInfo.width);				
			
		
			// The bitmap is recycled here, after its width and height are read, so nothing may
			// touch it later.
			bitmap.recycle();
			imageBuffer.clear();
		} else {
			// On a null bitmap imageInfo keeps the values from the previous capture.
			Log.i(LOG_TAG, "ImageDescription bitmap : "+bitmap);				
		}
	}

	/**
	 * Shared by all instances and bumped before the write, so a failed write still uses up a
	 * number.
	 */
	static int count = 0;
	
	private void makeBitmapToFile(Bitmap bitmap) {	

		OutputStream out = null;  

		File path = Environment.getExternalStorageDirectory();
		Log.i(LOG_TAG, "path : "+path);
		// The file goes to a fixed path; the external storage directory above is only logged.
		File copyFile = new File("/storage/sdcard0/devuser/java/webview-"+count+".jpg" );	
		count++;
		
		try {    
		    copyFile.createNewFile();    
		    out = new FileOutputStream(copyFile);    
		    // JPEG at quality 100; any failure is printed and the stream is still closed in
		    // finally.
		    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);    
		    out.flush(); 
		} catch (Exception e) {    
		   	e.printStackTrace();
		} finally {
			try {
			   if (out != null) {
			      out.close();
			   }
			} catch (IOException e) {
			   e.printStackTrace();
			}
		}
	}

	@Override
	protected void dispatchVisibilityChanged(View changedView, int visibility) {	    	 
		super.dispatchVisibilityChanged(changedView, visibility);	
	}
	
	@Override 
	protected void onVisibilityChanged(View changedView, int visibility) {
	    	
		super.onVisibilityChanged(changedView, visibility);
	}	
	

	@SuppressLint("NewApi")
	private void setProperty(final TalrifenWebView view) {
		view.setOnTouchListener(new View.OnTouchListener(){
			// Each touch copies the current enable flag onto the view's interaction states;
			// returning false lets the touch still reach onTouchEvent.
			public boolean onTouch(View v, MotionEvent event) {		
				v.setFocusable(enable);
				v.setFocusableInTouchMode(enable);		
				v.setHapticFeedbackEnabled(enable);
				v.setLongClickable(enable);
				v.setClickable(enable);
				v.setPressed(enable);
				v.setSelected(enable);

			    return false;
			}
		});		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setFocusable(enable);
				v.setFocusableInTouchMode(enable);		
				v.setHapticFeedbackEnabled(enable);
				v.setLongClickable(enable);
				v.setClickable(enable);
				v.setPressed(enable); 
				v.setSelected(enable);
			}
		});	
		
		// Same steps as show and hide, driven by the stored visible flag.
		if(visible == true) {
			view.setVisibility(RelativeLayout.VISIBLE);
			onVisibilityChanged(view, RelativeLayout.VISIBLE);
		}else {
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
		    	view.setActivated(false);
		    }
			view.setFocusable(false);
			view.setVisibility(RelativeLayout.INVISIBLE);			
			onVisibilityChanged(view, RelativeLayout.INVISIBLE);		
		}
		
	}
		
	private native void sendWebviewEvent(int type);
	

	@Override
	public void setPluginName(String pluginName) {
	
	}

	@Override
	public String getPluginName() {
		return null;
	}

	@Override
	public void setObjectId(String objectId) {
		
	}

	@Override
	public String getObjectId() {
		return null;
	}

	@Override
	public void setHandle(long handle, long parentHandle) {
		this.handle = handle;
		this.parentHandle = parentHandle;
		Log.e(LOG_TAG, "setHandle handle : "+handle+" parentHandle : "+parentHandle);
	}

	@Override
	public boolean isVisible() throws TalrifenPluginException {
		return visible;
	}

	@Override
	public void show() throws TalrifenPluginException {
		setVisibility(RelativeLayout.VISIBLE);
		onVisibilityChanged(this, RelativeLayout.VISIBLE);
	}

	@SuppressLint("NewApi") 
	@Override
	public void hide() throws TalrifenPluginException {
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	    	setActivated(false);
	    }

		setFocusable(false); 
		setVisibility(RelativeLayout.INVISIBLE);
		onVisibilityChanged(this, RelativeLayout.INVISIBLE);
	}

	@Override
	public boolean isView() {
		return true;
	}

	@Override
	public void setVisible(boolean visible) throws TalrifenPluginException {
		this.visible = visible;
		setProperty(this);
	}

	@Override
	public void setEnable(boolean enable) throws TalrifenPluginException {
		this.enable = enable;
		setProperty(this);	
	}

	@Override
	public void updatePosition() throws TalrifenPluginException {
	   	// A null result is treated like an empty rect.
	   	Rect r = TalrifenElementUtils.getRealBoundRect(getHandle());
	   	if(r == null) r = new Rect();
	    	
	   	if(r.isEmpty() == true) {
	           // Hiding does not return, so the layout below still runs with a 0x0 size.
	           this.hide();
	    } else {
	           Rect org = new Rect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
	           // Unchanged bounds skip the layout pass entirely.
	           if(org.equals(r)) {
	               Log.d(LOG_TAG, "rect equal!");
	               return;
	        }
	    }
	       
	    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(r.width(), r.height());
	       
	    // For rect (10,20,110,220) the params are 100x200 with margins left 10, top 20, right 110,
	    // bottom 220.
	    params.setMargins(r.left, r.top, r.right, r.bottom);
	    params.gravity = Gravity.LEFT | Gravity.TOP;
	      
	    FrameLayout layout = (FrameLayout)getParent();
	    // A view not yet attached to a FrameLayout parent gets no layout update.
	    if(layout != null) {
	        layout.updateViewLayout(this, params);				
	        	    	
	    }
		
	}

	@Override
	public String getProperty(String propName) throws TalrifenPluginException {
		return null;
	}

	@Override
	public void setProperty(String propName, String value)
			throws TalrifenPluginException {
	
	}

	@Override
	public String callMethod(String methodName, String params)
			throws TalrifenPluginException {
		Log.i(LOG_TAG, "callMethod name : "+methodName+" args : "+params);	
	
		// Names are matched exactly and case-sensitively; for Navigate, params is loaded as the
		// URL, unknown names are only logged, and the result is always null. A null methodName
		// throws from equals.
		if(methodName.equals("Navigate")) {

			setloadUrl(params);		
		} else if (methodName.equals("GoBack")) {
			
			setGoBack();
		} else if (methodName.equals("GoForward")) {

			setGoForward();
		} else if (methodName.equals("Refresh")) {
			
			setRefresh();
		}  else {
			Log.i(LOG_TAG, "methodName : "+methodName);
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
		// Captures afresh on every call, so each caller gets the pixels of the moment it asks.
		convertBitmap();
		return imageInfo;
	}
	
	


}
