/*
 * Wraps an Android WebView in a FrameLayout so the host's native layer can place, show, focus and
 * drive an embedded browser as a plugin window. The host gives it a handle through setup or
 * setHandle, sizes it with updatePosition from the element's rectangles, and drives it by name
 * through callMethod. Page events such as a finished load or a script notification go back through
 * Native tagged with that handle. Key, touch, hover and focus handling pass between the inner web
 * view, the parent TalrifenView and TalrifenWindowManager, and downloads go either to an app that
 * can view the file or to the system DownloadManager.
 */
package com.talrifen.view.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;

import com.talrifen.Native;
import com.talrifen.common.SystemManager;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.ImageDescription;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.util.ResourceUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenWindow;
import com.talrifen.view.TalrifenWindowException;
import com.talrifen.view.TalrifenWindowManager;

@SuppressLint("SetJavaScriptEnabled")
public class TalrifenWebView2 extends FrameLayout implements TalrifenPluginView, TalrifenWindow, View.OnKeyListener, DownloadListener {
	private static final String LOG_TAG = "NexacroWebView2";
	/**
	 * Inner browser built by setupWebView; it stays null when the TalrifenView constructor is
	 * used, which is why callMethod, release, updatePosition and setAccessibilityFocus check it
	 * first.
	 */
	private WebView webView = null;
	/**
	 * Static, so the TalrifenView passed most recently to the two-argument constructor is shared
	 * by every instance.
	 */
	private static TalrifenView mainView = null;
	
	/**
	 * Native handle stored by setHandle; every event sent through Native carries it so the host
	 * can tell which element raised it.
	 */
	private long handle;
	private long parentHandle;
	
	/**
	 * Registered on the web view in setupWebView, so page script can call its annotated methods
	 * through the global object named there.
	 */
	public class JavascriptInterfaceClass {
		private TalrifenWebView2 talrifenView;
		public JavascriptInterfaceClass(TalrifenWebView2 view) {
			talrifenView = view;
		}
		
		/**
		 * Passes a script-supplied string to the native side as a TitleChange plugin event, tagged
		 * with the outer view's handle.
		 */
		@JavascriptInterface
		public void fireUserNotify(String userdata) {
			Log.d(LOG_TAG, "fireUserNotify userdata : "+userdata);
			Native.SendWapperEvent(getHandle(), "_on_plugin_event", "TitleChange",  userdata);
		}
	}
	
	private class WebViewClientClass extends WebViewClient {
		private TalrifenWebView2 talrifenView;
		/**
		 * setupWebView turns scroll bars off, and this flag lets onPageFinished turn them back on
		 * once, when the first page has loaded.
		 */
		private boolean scrollBarsSet = false;
		
		public WebViewClientClass(TalrifenWebView2 view) {
			talrifenView = view;
		}
		
	    /**
	     * Loads every link in this same view and returns true, so a navigation never leaves for an
	     * external browser.
	     */
	    @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	view.loadUrl(url);
	    	return true;
		}

	    /**
	     * Reports each finished load to the host twice: as a DocumentComplete plugin event for
	     * this handle and as a LocationURL device event, both carrying the URL.
	     */
	    @TargetApi(Build.VERSION_CODES.KITKAT)
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(LOG_TAG, "onPageFinished url : "+url);
			if(scrollBarsSet == false) {
				scrollBarsSet = true;
				view.setHorizontalScrollBarEnabled(true);
				view.setHorizontalScrollbarOverlay(true);
				view.setVerticalScrollBarEnabled(true);
				view.setVerticalScrollbarOverlay(true);
			}
			Native.SendWapperEvent(getHandle(), "_on_plugin_event", "DocumentComplete",  url);
			Native.SendWapperDeviceEvent("LocationURL", url);

			super.onPageFinished(view, url);
		}
	    
	    /**
	     * Asks the user before continuing: the positive button lets the load proceed past the
	     * certificate error and the negative button cancels it.
	     */
	    @Override
	    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(talrifenView.getContext());
			String message = "";
			// If the resource is missing, built-in English text is used instead.
			try {
				message = ResourceUtils.getInstance().getStringFromResourceName("ssl_invalid");
			} catch (Resources.NotFoundException e) {
				message = "The SSL certificate is invalid. Continue?";
			}
			builder.setMessage(message);
			String ok = ResourceUtils.getInstance().getStringFromResourceName("ok");
			String cancel = ResourceUtils.getInstance().getStringFromResourceName("cancel");
	        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                handler.proceed();
	            }
	        });
	        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                handler.cancel();
	            }
	        });
	        final AlertDialog dialog = builder.create();
	        dialog.show();
	    }
	}
	
	/**
	 * Plain WebView subclass that only keeps a reference to the container that owns it.
	 */
	private class WebRenderer extends WebView {
		private TalrifenWebView2 parent;
		public WebRenderer(Context context, TalrifenWebView2 view) {
			super(context);
			parent = view;
		}
	}

	public TalrifenWebView2(Context context) {
		super(context);
		// Every instance gets the same fixed id.
		setId(69905);
		// Starts out unable to take touch focus until setFocus or setAccessibilityFocus grants it.
		setFocusableInTouchMode(false);
		clearFocus();
		setupWebView() ;
	}
	public TalrifenWebView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setId(69905);
		setFocusableInTouchMode(false);
		clearFocus();
		setupWebView() ;
	}
	
	public TalrifenWebView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		setId(69905);
		setFocusableInTouchMode(false);
		clearFocus();
		setupWebView() ;
	}
	
	/**
	 * Only records the shared mainView; no inner web view is built, so webView remains null for
	 * this instance.
	 */
	public TalrifenWebView2(Context context, TalrifenView view) {
		super(context);
		mainView = view;
	}
	
	/**
	 * Builds the inner web view, configures it, and adds it as this container's only child,
	 * filling it from the top-left until updatePosition gives it its own bounds.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void setupWebView() {
		webView = new WebRenderer(getContext(), this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClientClass(this));
		
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setDownloadListener(this);

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
		
		// Page script reaches JavascriptInterfaceClass through the global name talrifen.
		webView.addJavascriptInterface(new JavascriptInterfaceClass(this), "talrifen");

		webView.setFocusableInTouchMode(false);
		webView.clearFocus();
		// The same key listener is set on both the inner view and the container, so onKey handles
		// Back and Menu whichever one has focus.
		webView.setOnKeyListener(this);
		
		// A transparent background lets the host content under this view show through wherever the
		// page draws nothing.
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		// Software rendering on specific vendor/OS version combinations
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// For two device brands, drawing falls back to a software layer on some OS ranges;
			// every other brand keeps the default layer.
			String brand = SystemManager.getDeviceModelName();
			if(brand.equalsIgnoreCase("PANTECH")) {
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				
			}
			if(brand.equalsIgnoreCase("LGE")) {
				boolean enable = false;
				// For this brand, software rendering is used below API 14 or from API 16 up to but
				// not including 19; at API 15 the test fails, and at API 16 it passes.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					enable = true;
				}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					enable = true;
				}
				if(enable)
					webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		addView(webView , params);
		
		this.setOnKeyListener(this);
	} 

	/**
	 * Applies the current enable and visible fields to the given view; it is rerun by setVisible
	 * and setEnable.
	 */
	@SuppressLint("NewApi") 
	private void setProperty(final TalrifenWebView2 view) {
		// The listeners read the enable field when each event arrives, not when they are
		// registered. Returning false lets the touch carry on to normal dispatch.
		view.setOnTouchListener(new OnTouchListener() {
			
			@Override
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
		view.setOnClickListener(new OnClickListener() {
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
		// Each branch also calls onVisibilityChanged directly, so subclasses and listeners see the
		// change right away.
		if(visible) {
			view.setVisibility(View.VISIBLE);
			onVisibilityChanged(view, View.VISIBLE);
		}else {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				view.setActivated(false);
			}
			view.setFocusable(false);
			view.setVisibility(View.INVISIBLE);
			onVisibilityChanged(view, View.INVISIBLE);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The window manager is told about the touch before normal dispatch, so focus can move
		// between host windows first.
		TalrifenWindowManager.getInstance().updateFocus( this, ev );
		return super.dispatchTouchEvent(ev);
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
	public void init() {
	}

	@Override
	public void release() {
		if(webView != null) {
			webView.removeAllViews();
			webView.destroyDrawingCache();
			webView.destroy();			
		}
		removeAllViews();
		destroyDrawingCache();
	}

	@Override
	public void setPluginName(String name) {
	}

	@Override
	public void setObjectId(String id) {
	}

	@Override
	public void setHandle(long handle, long parentHandle) {
		this.handle = handle;
		this.parentHandle = parentHandle;
		Log.e(LOG_TAG , "setHandle handle : "+handle+" parentHandle : "+parentHandle);
	}
	
	@Override
	public long getHandle() {
		return handle;
	}

	@Override
	public long getParentHandle() {
		return parentHandle;
	}

	/**
	 * Does not change the visible field, so isVisible keeps reporting the last value given to
	 * setVisible.
	 */
	@SuppressLint("NewApi") 
	@Override
	public void hide() throws TalrifenPluginException {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setActivated(false);
		}
		setFocusable(false);
		setVisibility(View.INVISIBLE);
		onVisibilityChanged(this, View.INVISIBLE);
	}
	
	@Override
	public void show() throws TalrifenPluginException {
		setVisibility(View.VISIBLE);
		onVisibilityChanged(this, View.VISIBLE);
	}
	
	/**
	 * Last values passed to setVisible and setEnable; setProperty copies them onto the view and
	 * its listeners.
	 */
	private boolean visible = true;
	private boolean enable = true;

	@Override
	public boolean isVisible() throws TalrifenPluginException {
		return visible;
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
		int scrollY = 0;
		// When the parent is a TalrifenView, its renderer's scroll offset is subtracted from both
		// rectangles below, so the view follows the scrolled content.
		if(getParent() instanceof TalrifenView) {
			TalrifenView talrifenView = (TalrifenView)this.getParent();
			if(talrifenView.getRenderer() != null) {
				scrollY = talrifenView.getRenderer().getScrollY();
			}
		}
		Rect obound = TalrifenElementUtils.getRect(getHandle());
		Rect rbound = TalrifenElementUtils.getRealBoundRect(getHandle());
		// A missing rectangle is treated as an empty one instead of failing.
		if(rbound == null)
			rbound = new Rect();
		if(obound == null)
			obound = new Rect();
		// An empty visible bound hides the view, but the layout below still runs.
		if(rbound.isEmpty()) {
			hide();
		}
		
		if (scrollY != 0)
		{
			obound.offset(0, -scrollY);
			rbound.offset(0, -scrollY);
		}
		
		// Position of the web view relative to the visible bound
		obound.offsetTo(obound.left - rbound.left, obound.top - rbound.top);
		
		// Example: obound (100,200,500,600), rbound (120,250,500,600), scrollY 50 give
		// (100,150,500,550) and (120,200,500,550); offsetTo then moves obound to
		// (-20,-50,380,350). The container becomes 380x350 at left 120, top 200, and the page
		// 400x400 at -20,-50 inside it.
		LayoutParams params = new LayoutParams(rbound.width(), rbound.height());
		params.setMargins(rbound.left, rbound.top, rbound.right, rbound.bottom);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		// Only a FrameLayout parent is supported; the cast is not checked before use.
		FrameLayout layout = (FrameLayout)getParent();
		if(layout != null)
			layout.updateViewLayout(this, params);
			
		params = new LayoutParams(obound.width(), obound.height());
		params.setMargins(obound.left , obound.top, obound.right, obound.bottom);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		// The page is only laid out while the web view is still this container's child, which is
		// no longer true after release.
		if(webView != null && webView.getParent() == this) {
			updateViewLayout(webView, params);
		}
	}
	@Override
	public String getProperty(String name) throws TalrifenPluginException {
		return null;
	}

	@Override
	public void setProperty(String name, String value)
			throws TalrifenPluginException {
	}


	@Override
	public String callMethod(String name, String param)
			throws TalrifenPluginException {
		Log.i(LOG_TAG, "callMethod name : "+name +" args : "+param);
		boolean handled = false;
		if(name.equals("Navigate")){
			if(webView != null) {
				if(param.startsWith("javascript:")) {
					
					// From API 19, javascript: text runs through evaluateJavascript with no result
					// callback; older versions load it as a URL.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						webView.evaluateJavascript(param, null);
					}else {
						webView.loadUrl(param);
					}
				}else {
					webView.loadUrl(param);					
				}
				handled = true;
			}
		}else if(name.equals("GoBack")){
			if(webView != null) {
				if(webView.canGoBack()) {
					webView.goBack();
					handled = true;
				}
			}
		}else if(name.equals("GoForward")){
			if(webView != null) {
				if(webView.canGoForward()) {
					webView.goForward();					
					handled = true;
				}
			}
		}else if(name.equals("Refresh")){
			if(webView != null) {
				webView.reload();
				handled = true;
			}
		}else {
			Log.i(LOG_TAG, "methodName : "+name);
		}
		return handled == true ? "true" : "false";
	}

	@Override
	public void beginBitmapDrawing() throws TalrifenPluginException {
	}

	@Override
	public void endBitmapDrawing() throws TalrifenPluginException {
	}

	@Override
	public ImageDescription getBitmap() throws TalrifenPluginException {
		return null;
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
	public int getMapViewMode() throws TalrifenWindowException {
		return 0;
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

	@Override
	public void resize(Rect rect) throws TalrifenWindowException {
	}

	@Override
	public void setup(long handle, long parentHandle) {
		setHandle(handle, parentHandle);
	}

	@Override
	public void imeAction(int nMessage, int wParam, long lParam) {
	}

	@Override
	public void clipboardAction(int nCommand, long lParam) {
	}

	@Override
	public void setFocus(boolean focus, MotionEvent event) {
		if( ((hasFocus() == true) && (focus == false)) )
		{
			Log.v(LOG_TAG , "TalrifenWebview_Focus Kill - HandleID: " + this.getHandle() );
			
			webView.setFocusableInTouchMode(false);
			webView.clearFocus() ;
		}
		else if((hasFocus() == false) && (focus == true) )
		{			
			Log.v(LOG_TAG , "TalrifenWebview_Focus Set - HandleID: " + this.getHandle() );
            
			webView.setFocusableInTouchMode(true) ;
			
			TalrifenWindow parentWindow = TalrifenWindowManager.getInstance().getWindow(this.getParentHandle());
			Log.e(LOG_TAG , "parentWindow : "+parentWindow+" getParentHandle() : "+this.getParentHandle());
			if(parentWindow != null)
				parentWindow.childToParentNotify(true , event , getHandle()) ;
		}
	}

	@Override
	public void childToParentNotify(boolean isChildFocused, MotionEvent event,
			long childWindowHandle) {
	}

	@Override
	protected boolean dispatchHoverEvent(MotionEvent event) {
		TalrifenWindowManager.getInstance().requestAccessibilityFocus(getHandle());
		return super.dispatchHoverEvent(event);
	}
	
	@Override
	public void setAccessibilityFocus(boolean active)
	{
		// Accessibility focus makes the page focusable and moves focus into it; removing it only
		// makes the page unfocusable and does not clear focus.
		if (webView == null) {
			return;
		}
		
		if(active)
		{
			webView.setFocusable(true) ;
			webView.setFocusableInTouchMode(true) ;
          
  			webView.requestFocus(View.FOCUS_DOWN);
		}
		else
		{			
			webView.setFocusable(false) ;
			webView.setFocusableInTouchMode(false) ;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Back first walks the page history; only with no history left does it go to the host.
			if (webView.canGoBack() == true) 
			{
				webView.goBack(); 
				return true;
			} else {
				// Focus is dropped while the key goes to the parent TalrifenView and touch focus
				// is restored afterwards. True is returned either way, so the web view never
				// handles Back or Menu itself.
				webView.setFocusableInTouchMode(false);
				webView.clearFocus() ;

				ViewParent parent = getParent();
				if(parent instanceof TalrifenView) {
					TalrifenView talrifenView = (TalrifenView)parent;
					talrifenView.sendKeyEvent(event);
				}
				webView.setFocusableInTouchMode(true);
				return true; 
			}
		}else if((keyCode == KeyEvent.KEYCODE_MENU) && (event.getAction() == KeyEvent.ACTION_DOWN)){
			webView.setFocusableInTouchMode(false);
			webView.clearFocus() ;
			
			ViewParent parent = getParent();
			if(parent instanceof TalrifenView) {
				TalrifenView talrifenView = (TalrifenView)parent;
				talrifenView.sendKeyEvent(event);
			}
			webView.setFocusableInTouchMode(true);
			return true;
		}
		return false;
	}

	/**
	 * Keeps only the part after the last forward or backward slash, so a name cannot point into
	 * another folder. For example, a/b\c.pdf gives c.pdf and dir/ gives an empty string.
	 */
	private static String baseFileName(String name) {
		if(name == null)
			return null;
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(sep + 1);
		// Returns null for . and .. on their own, so these names are never used as the file name.
		if(base.equals(".") || base.equals(".."))
			return null;
		return base;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		Uri webUrl = Uri.parse(url);
		String filename = null;
		
		if(contentDisposition != null && !contentDisposition.isEmpty()){
			// 9 is the length of: filename=
			int pos = contentDisposition.toLowerCase().lastIndexOf("filename=");
			// The header is searched in lower case for the last filename= match; a match at the
			// very start of the header is ignored.
			if(pos > 0){
				filename = contentDisposition.substring(pos + 9);
			}
			// Example: attachment; filename="report.pdf" gives report.pdf after the opening quote
			// is dropped and the text is cut at the closing quote. filename=a.txt; size=3 gives
			// a.txt.
			if(filename != null){
				// a quoted name ends at its closing quote, a bare one at the next ';'
				boolean quoted = filename.startsWith("\"");
				if(quoted)
					filename = filename.substring(1);
				pos = filename.indexOf(quoted ? "\"" : ";");
				if(pos > 0)
					filename = filename.substring(0, pos);
			}
		}
		// Without a usable header, the last segment of the URL path is used as the name.
		if(filename == null){
			filename = webUrl.getLastPathSegment();
		}
		filename = baseFileName(filename);
		
		// A missing or generic MIME type is replaced by one guessed from the file name's
		// extension.
		if(filename != null && !filename.isEmpty() && (mimetype == null || mimetype.isEmpty() || mimetype.equalsIgnoreCase("application/octet-stream"))){
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			// Takes the text after the last dot in lower case; with no dot, lastIndexOf gives -1,
			// so the whole name is used. For example, report.PDF gives pdf.
			String mimetypeExt = filename.substring(filename.lastIndexOf(".") + 1 , filename.length()).toLowerCase();
			mimetype = mimeTypeMap.getMimeTypeFromExtension(mimetypeExt);
		}
		
		// If the extension lookup also fails, the type falls back to the generic binary type,
		// which forces the download path below.
		if(mimetype == null || mimetype.isEmpty()){
			mimetype = "application/octet-stream";
		}
		
		Log.d(LOG_TAG , "onDownloadStart: filename = \"" + filename + "\", mimetype = " + mimetype);

		Activity activeActivity = TalrifenPluginManager.getInstance().getActivity();
		
		boolean manualDownload = false;
		
		// A specific type is first offered to a viewing app; resolveActivity decides whether one
		// exists before startActivity is tried.
		if(!mimetype.equalsIgnoreCase("application/octet-stream")){
			Intent intentView = new Intent(Intent.ACTION_VIEW);
			intentView.setDataAndType(webUrl, mimetype);
			
			ResolveInfo info = activeActivity.getPackageManager().resolveActivity(intentView, PackageManager.MATCH_DEFAULT_ONLY);
			
			if(info != null) {
				try {
					activeActivity.startActivity(intentView);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}else {
				manualDownload = true;
			}
		}else{
			manualDownload = true;
		}
		
		if(manualDownload){
			DownloadManager downloadManager = (DownloadManager) activeActivity.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(webUrl);
			
			request.setTitle(filename);
			request.setDescription(url);
			request.setMimeType(mimetype);
			// Saves the file under the chosen name in the shared Downloads folder; the
			// notification setting depends on the API level.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				request.setShowRunningNotification(true);
			else
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			// Makes sure the Downloads folder exists before the request is queued.
			dir.mkdirs();
			
			downloadManager.enqueue(request);
		}
	}
}
