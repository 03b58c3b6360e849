/*
 * Embeds a 360-degree video player in a TalrifenView page and drives it through the plugin and
 * window interfaces. The three standard constructors build a full-size VrVideoGLSurfaceView child
 * and look up the gyroscope. After that, setProperty sets the source and playback options, and
 * callMethod runs play, pause, stop, vr360fullScreen and close by checking the surface view's
 * current state first. The private play/pause/stop helpers also register or unregister the
 * gyroscope, whose readings go to the surface view. vr360fullScreen pauses inline playback and
 * loads the same URL into a separate Google VR SDK VrVideoView, whose listener reports load, click
 * and completion events to native code through Native.SendWapperEvent.
 */
package com.talrifen.view.videoplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;
import com.talrifen.Native;
import com.talrifen.common.SystemManager;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.ImageDescription;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenWindow;
import com.talrifen.view.TalrifenWindowException;
import com.talrifen.view.TalrifenWindowManager;

import java.io.IOException;

public class TalrifenVrVideoView extends FrameLayout implements
		TalrifenPluginView, TalrifenWindow, View.OnKeyListener,
		SensorEventListener {
	private static String LOG_TAG = "TalrifenVrVideoView";

	/**
	 * Inline player; its getCurrentState() values are compared against the STATE_* constants
	 * below.
	 */
	private VrVideoGLSurfaceView vrVideoGLSurfaceView = null;
	/**
	 * Static, so it is shared by every instance; only the TalrifenView constructor assigns it.
	 */
	private static TalrifenView mainView = null;
	/**
	 * Full-screen SDK view; non-null only from a vr360fullScreen call until release, a
	 * display-mode-1 change or the next full-screen call replaces it.
	 */
	private VrVideoView vrVideoSDKView = null;
	/**
	 * One options object is reused for every full-screen load; inputType is overwritten before
	 * each loadVideo.
	 */
	private VrVideoView.Options videoOptions = new VrVideoView.Options();

	/**
	 * Native element handle; it keys the rect lookups in updatePosition and every SendWapperEvent
	 * call.
	 */
	private long handle;
	private long parentHandle;
	private boolean visible = true;
	private boolean enable = true;
	private Activity activity;

	/**
	 * Last value given through setProperty; play (in the idle state) and vr360fullScreen load from
	 * it.
	 */
	public String sVideoURL = null;

	private TalrifenMediaController mMediaController = null;

	public static final int URL = 1;
	public static final int SDCARD = 2;

	public static final int PLAYER_READY = 101;
	public static final int PLAYER_PLAY = 102;
	public static final int PLAYER_PAUSE = 103;
	public static final int PLAYER_STOP = 104;

	private int playerState = 0;

	/**
	 * Compared against vrVideoGLSurfaceView.getCurrentState() in the switches of setProperty and
	 * callMethod.
	 */
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;

	public static final int LOAD_VIDEO_STATUS_UNKNOWN = 0;
	public static final int LOAD_VIDEO_STATUS_SUCCESS = 1;
	public static final int LOAD_VIDEO_STATUS_ERROR = 2;

	/**
	 * Outcome of the last full-screen load; the error value 2 is also sent as the MediaError
	 * argument.
	 */
	private int loadVideoStatus = LOAD_VIDEO_STATUS_UNKNOWN;

	/**
	 * Pause state of the full-screen SDK view only; it starts false, so the first click there
	 * pauses.
	 */
	private boolean isPaused = false;

	private SensorManager sensorManager = null;
	/**
	 * Null on devices without a gyroscope; every later use checks it before touching
	 * sensorManager.
	 */
	private Sensor gyroscopeSensor = null;

    /**
     * The three standard constructors turn off touch focus before building the surface view.
     */
    public TalrifenVrVideoView(Context context) {
		super(context);
		setFocusableInTouchMode(false);
		clearFocus();
        setupVideoView();
	}

	public TalrifenVrVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusableInTouchMode(false);
		clearFocus();
        setupVideoView();
	}

	public TalrifenVrVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusableInTouchMode(false);
		clearFocus();
        setupVideoView();
	}

	/**
	 * Only stores the shared TalrifenView; setupVideoView is not called, so the surface view,
	 * activity and sensor fields stay null.
	 */
	public TalrifenVrVideoView(Context context, TalrifenView talrifenView) {
		super(context);
		mainView = talrifenView;
	}

	/**
	 * Builds the surface view, adds it filling the frame, and wires key handling, layering and the
	 * gyroscope lookup; the constructors call it once.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void setupVideoView() {
        this.vrVideoGLSurfaceView = new VrVideoGLSurfaceView(getContext());

        this.vrVideoGLSurfaceView.requestFocus();
        this.vrVideoGLSurfaceView.bringToFront();

		// The activity must already be set on the plugin manager, because getSystemService is
		// called on it below and toasts use it later.
		activity = TalrifenPluginManager.getInstance().getActivity();

		LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		param.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		addView(this.vrVideoGLSurfaceView, param);

		loadVideoStatus = LOAD_VIDEO_STATUS_UNKNOWN;

		this.vrVideoGLSurfaceView.setFocusableInTouchMode(false);
		this.vrVideoGLSurfaceView.clearFocus();
		this.vrVideoGLSurfaceView.setOnKeyListener(this);

		this.vrVideoGLSurfaceView.setBackgroundColor(Color.TRANSPARENT);

		// The software layer type applies only to the listed brand and version ranges; all other
		// devices keep the default layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			String brand = SystemManager.getDeviceModelName();

			// software layer on affected device/OS combinations
			if (brand.equalsIgnoreCase("PANTECH")
					&& Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				vrVideoGLSurfaceView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			if (brand.equalsIgnoreCase("LGE")
					&& ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
							|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
							)
					) {
				vrVideoGLSurfaceView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

		}
		
		// Both calls together place the video surface above the window's own surface.
		this.vrVideoGLSurfaceView.setZOrderMediaOverlay(true);
		this.vrVideoGLSurfaceView.setZOrderOnTop(true); 
		sensorManager = (SensorManager)(activity.getSystemService(Context.SENSOR_SERVICE));
		gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
	}

	/**
	 * Reapplies the enable flag to the view's focus, click and pressed state on every touch or
	 * click, then shows or hides it from the visible flag. setVisible and setEnable both call
	 * this.
	 */
	@SuppressLint("NewApi")
	private void setProperty(final TalrifenVrVideoView view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(enable);
				v.setFocusableInTouchMode(enable);
				v.setHapticFeedbackEnabled(enable);

				v.setLongClickable(enable);
				v.setClickable(enable); 
			
				v.setPressed(enable);
				v.setSelected(enable);

				// Returning false lets the touch continue to the normal click handling and to
				// onTouchEvent.
				return false;
			}
		});

		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setFocusable(enable);
				v.setFocusableInTouchMode(enable);
				v.setHapticFeedbackEnabled(enable);

				v.setLongClickable(enable);
				v.setClickable(enable);
				v.setClickable(enable);
				
				v.setPressed(enable);
				v.setSelected(enable);
			}
		});

		if (visible) {
			view.setVisibility(VISIBLE);
			onVisibilityChanged(view, View.VISIBLE);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				view.setActivated(false);
			}
			view.setFocusable(false);
			
			view.setVisibility(INVISIBLE);
			onVisibilityChanged(view, View.INVISIBLE);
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
	public void init() {

	}

	@Override
	public void release() {
        // Lets go of the gyroscope and shuts the full-screen widget down, then detaches the surface
        // view (which releases its player) but leaves its field set. A later setProperty or
        // callMethod still reaches the detached surface view.
		if (gyroscopeSensor != null) {
			// Stops sensor callbacks whether or not playVideo registered them.
			sensorManager.unregisterListener(this);
		}
		if (vrVideoSDKView != null) {
			vrVideoSDKView.pauseRendering();
			vrVideoSDKView.shutdown();
			vrVideoSDKView = null;
		}
        removeAllViews();
		destroyDrawingCache();
	}

	@Override
	public void setPluginName(String pluginName) {
	}

	@Override
	public void setObjectId(String objectId) {
	}

	@Override
	public void setHandle(long handle, long parentHandle) {
		this.handle = handle;
		this.parentHandle = parentHandle;

        vrVideoGLSurfaceView.setHandle(handle);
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
	public void show() throws TalrifenPluginException {
		this.setVisibility(View.VISIBLE);
		onVisibilityChanged(this, View.VISIBLE);
	}

	@SuppressLint("NewApi")
	@Override
	public void hide() throws TalrifenPluginException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.setActivated(false);
		}
		this.setFocusable(false);
		this.setVisibility(View.INVISIBLE);
		onVisibilityChanged(this, View.INVISIBLE);
	}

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

	/**
	 * Places the frame at the visible (clipped) element rect and the surface at the full element
	 * rect, relative to the frame. Example: element (0,100,400,400), visible (0,150,400,400),
	 * scrollY 50 give a 400x250 frame at top 100 and a 400x300 surface at top -50, so its first 50
	 * px are clipped.
	 */
	@Override
	public void updatePosition() throws TalrifenPluginException {
		int scrollY = 0;
		if (getParent() instanceof TalrifenView) {
			TalrifenView talrifenView = (TalrifenView) getParent();
			// Scroll offset is taken only when the parent is a TalrifenView with a renderer;
			// otherwise it stays 0.
			if (talrifenView.getRenderer() != null)
				scrollY = talrifenView.getRenderer().getScrollY();
		}

		Rect obound = TalrifenElementUtils.getRect(getHandle());

		Rect rbound = TalrifenElementUtils.getRealBoundRect(getHandle());

		// Missing rects become empty ones, so the steps below run on zero sizes instead of
		// failing.
		if (rbound == null)
			rbound = new Rect();

		if (obound == null) {
			obound = new Rect();
		}

		// Hides when nothing is visible but still applies the layout; nothing here calls show()
		// again when the rect grows back.
		if (rbound.isEmpty()) {
			hide();
		}

		if (scrollY != 0) {
			obound.offset(0, -scrollY);
			rbound.offset(0, -scrollY);
		}

		// Makes the surface position relative to the frame's top-left corner, which is where the
		// frame's own top-left margins put it.
		obound.offsetTo(obound.left - rbound.left, obound.top - rbound.top);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				rbound.width(), rbound.height());
		params.setMargins(rbound.left, rbound.top, rbound.right, rbound.bottom);
		params.gravity = Gravity.TOP | Gravity.LEFT;

		// A detached view has no parent, and then only the surface layout is updated.
		FrameLayout layout = (FrameLayout) getParent();
		if (layout != null) {
			layout.updateViewLayout(this, params);
		}

		params = new FrameLayout.LayoutParams(obound.width(), obound.height());
		params.setMargins(obound.left, obound.top, obound.right, obound.bottom);
		params.gravity = Gravity.TOP | Gravity.LEFT;

		if (vrVideoGLSurfaceView != null) {
			// After release() the surface is no longer a child, so its layout is left alone.
			if (vrVideoGLSurfaceView.getParent() == this) {
				updateViewLayout(vrVideoGLSurfaceView, params);
			}
		}
	}

	@Override
	public String getProperty(String name) throws TalrifenPluginException {
		// Returns the handle as a decimal string whatever the name.
		return String.valueOf(handle);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setProperty(String name, String value)
			throws TalrifenPluginException {
		// The name must be non-null. Float values throw NumberFormatException on bad text, and
		// Boolean.valueOf yields false for anything but "true" in any case.
		Log.i(LOG_TAG, "setProperty : " + "name : " + name + " value : "
				+ value);

		if (name.equals("volume")) {
			vrVideoGLSurfaceView.setVolume(Float.parseFloat(value));
		} else if (name.equals("mute")) {
			vrVideoGLSurfaceView.setMute(Boolean.valueOf(value));
		} else if (name.equals("repeat")) {
			vrVideoGLSurfaceView.setLoop(Boolean.valueOf(value));
		}
		else if (name.equals("currenttime")) {
			vrVideoGLSurfaceView.setCurrentTime(Float.valueOf(value));
		}  
		else if (name.equals("vr360mode")) {
			vrVideoGLSurfaceView.set360VRMode(Boolean.valueOf(value));
		}
		else if (name.equals("URL")) {
			// An active or finished player is stopped first, so the new source replaces it; error,
			// idle and preparing players are left as they are.
			switch (vrVideoGLSurfaceView.getCurrentState()) {
			case STATE_PREPARED:
			case STATE_PLAYING:
			case STATE_PAUSED:
			case STATE_PLAYBACK_COMPLETED:
				stopVideo();
				break;
			case STATE_ERROR:
			case STATE_IDLE:
			case STATE_PREPARING:
			default:

			}
			sVideoURL = value;
			// A null value throws here. An empty string clears the URL without loading anything.
			if (!sVideoURL.isEmpty()) {
				vrVideoGLSurfaceView.setVideoURI(Uri.parse(sVideoURL));
				vrVideoGLSurfaceView.requestFocus();
				vrVideoGLSurfaceView.bringToFront();
			}
		} else {
			// Any unrecognised property name also overwrites sVideoURL with its value.
			sVideoURL = value;
		}
	}

	/**
	 * Returns "true" for play, pause or stop when the surface view exists, and for vr360fullScreen
	 * once a load was attempted. close and unknown names return "false".
	 */
	@Override
	public String callMethod(String name, String args)
			throws TalrifenPluginException {

		Log.i(LOG_TAG, "callMethod " + "name : " + name + " args : " + args);

		boolean returnValue = false;
		if (name.equals("play")) {
			if (vrVideoGLSurfaceView != null) 
			{
				switch (vrVideoGLSurfaceView.getCurrentState()) {
				// From idle it only loads the URL and sets the target state, so playback begins
				// after preparation; the gyroscope is not registered on this path.
				case STATE_IDLE:
					if (sVideoURL != null && !sVideoURL.isEmpty()) {
						vrVideoGLSurfaceView.setVideoURI(Uri.parse(sVideoURL));
						vrVideoGLSurfaceView.requestFocus();
						vrVideoGLSurfaceView.bringToFront();
						vrVideoGLSurfaceView.setTargetState(STATE_PLAYING);
					}
					break;
				case STATE_PAUSED:
				case STATE_PREPARED:
				case STATE_PLAYBACK_COMPLETED:
					// Resuming goes through playVideo, which also starts gyroscope updates.
					playVideo();
					break;
				case STATE_ERROR:
				case STATE_PLAYING:
				case STATE_PREPARING:
				default:

				}
				returnValue = true;
			}
		} else if (name.equals("pause")) {
			if (vrVideoGLSurfaceView != null) {
				switch (vrVideoGLSurfaceView.getCurrentState()) {
				// Only a playing player is paused; in every other state the call does nothing but
				// still returns "true".
				case STATE_PLAYING:

					pauseVideo();
					break;
				case STATE_IDLE:
				case STATE_ERROR:
				case STATE_PREPARED:
				case STATE_PAUSED:
				case STATE_PREPARING:
				case STATE_PLAYBACK_COMPLETED:
				default:

				}
				returnValue = true;
			}
		} else if (name.equals("stop")) {
			if (vrVideoGLSurfaceView != null) {
				switch (vrVideoGLSurfaceView.getCurrentState()) {
				case STATE_PREPARED:
				case STATE_PLAYING:
				case STATE_PAUSED:
				case STATE_PLAYBACK_COMPLETED:
					stopVideo();
					break;
				case STATE_ERROR:
				case STATE_IDLE:
				case STATE_PREPARING:
				default:

				}
				returnValue = true;
			}
		} else if (name.equals("vr360fullScreen")) {
			// Without a URL there is no video to hand over, and "false" is returned.
			if (vrVideoGLSurfaceView != null && sVideoURL != null) {
				// Inline playback and the gyroscope stop before the hand-over, and any earlier SDK
				// view is shut down so only one exists at a time.
				pauseVideo();
				if (vrVideoSDKView != null) {
			        vrVideoSDKView.pauseRendering();
			        vrVideoSDKView.shutdown();
			        vrVideoSDKView = null;
			      }

				vrVideoSDKView = new VrVideoView(getContext());
		        // The listener is an inner class, so its callbacks read this instance's handle and
		        // vrVideoSDKView fields.
		        vrVideoSDKView.setEventListener(new ActivityEventListener());
		        
		        vrVideoSDKView.setVisibility(VISIBLE);
		        vrVideoSDKView.setFullscreenButtonEnabled(true);
		        vrVideoSDKView.setStereoModeButtonEnabled(true);
		        vrVideoSDKView.setTouchTrackingEnabled(true);
		        vrVideoSDKView.setInfoButtonEnabled(false);
		        vrVideoSDKView.setTransitionViewEnabled(false);
		        
		        
		        // args must be non-null. Only the two recognised strings set display modes 2 and
		        // 3; any other value keeps the SDK's default mode.
		        if (args.equalsIgnoreCase("360mono")){
		        	vrVideoSDKView.setDisplayMode(2);
		        }
		        else if (args.equalsIgnoreCase("360stereo")){
		        	vrVideoSDKView.setDisplayMode(3);
		        }

		        // The input type is mono for both display modes.
		        videoOptions.inputType = VrVideoView.Options.TYPE_MONO;
		       

		        try {
		            vrVideoSDKView.loadVideo(Uri.parse(sVideoURL), videoOptions);
		        } catch (IOException e) {
		          // A failed open records the error and posts a toast to the view's thread; the
		          // method still returns "true".
		          loadVideoStatus = LOAD_VIDEO_STATUS_ERROR;
		          vrVideoSDKView.post(new Runnable() {
		            @Override
		            public void run() {
		              Toast.makeText(
		            		  activity,
		                  "Error opening file. ",
		                  Toast.LENGTH_LONG)
		                  .show();
		            }
		          });

		          Log.e(LOG_TAG, "Could not open video: " + e);
		        }
				
				returnValue = true;
			}
		} else if (name.equals("close")) {
			// Shuts everything down but returns "false", since returnValue is never set on this
			// branch.
			release();
		} else {
			Log.i(LOG_TAG, "methodName : " + name);
		}
		return returnValue == true ? "true" : "false";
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
	protected void dispatchVisibilityChanged(View changedView, int visibility) {
		super.dispatchVisibilityChanged(changedView, visibility);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

	}

	@Override
	public void setup(long handle, long parentHandle) {
		setHandle(handle, parentHandle);
	}

	@Override
	public void imeAction(int nMessage, int wParam, long lParam) {

	}

	@Override
	public void clipboardAction(int wParam, long lParam) {

	}

	/**
	 * Decides from the frame's own focus. Losing focus clears the surface's focus; gaining it
	 * makes the surface focusable in touch mode and tells the parent window which child took
	 * focus.
	 */
	@Override
	public void setFocus(boolean focus, MotionEvent motion) {

		if (hasFocus() && !focus) {
			this.vrVideoGLSurfaceView.setFocusableInTouchMode(false);
			this.vrVideoGLSurfaceView.clearFocus();
		} else if (!hasFocus() && focus) {
			this.vrVideoGLSurfaceView.setFocusableInTouchMode(true);
			TalrifenWindow parentWindow = TalrifenWindowManager.getInstance()
					.getWindow(getParentHandle());

			Log.e(LOG_TAG, "parentWindow : " + parentWindow
					+ " getParentHandle() : " + getParentHandle());

			// The parent window is looked up by the handle given to setHandle; no parent means no
			// notification.
			if (parentWindow != null)
				parentWindow.childToParentNotify(true, motion, getHandle());
		}
	}

	@Override
	public void childToParentNotify(boolean isChildFocused, MotionEvent motion,
			long childWindowHandle) {

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch first updates the window manager's focus tracking, then goes through normal
		// dispatch.
		TalrifenWindowManager.getInstance().updateFocus(this, event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected boolean dispatchHoverEvent(MotionEvent event) {

		return super.dispatchHoverEvent(event);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returning false leaves every key event to the default handling.
		return false;
	}

	@Override
	public void setAccessibilityFocus(boolean focus) {
	}


	/**
	 * Starts the inline player and begins gyroscope updates at game rate; pauseVideo and stopVideo
	 * undo the registration.
	 */
	private void playVideo() {
		Log.i(LOG_TAG, "playVideo");
		vrVideoGLSurfaceView.start();
		if(gyroscopeSensor != null) {
            sensorManager.registerListener(this, gyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	private void pauseVideo() {
        vrVideoGLSurfaceView.pause();
		if(gyroscopeSensor != null) {
            sensorManager.unregisterListener(this);
		}
	}

	private void stopVideo() {
        vrVideoGLSurfaceView.stopPlayback();
		if(gyroscopeSensor != null) {
            sensorManager.unregisterListener(this);
		}
	}

	  /**
	   * Acts on the full-screen SDK view, which must be non-null. The "2" state event is sent only
	   * when pausing, and the flag flips after the call.
	   */
	  private void togglePause() {
	    if (isPaused) {
	    	vrVideoSDKView.playVideo();
	    } else {
			Native.SendWapperEvent(handle, "_on_plugin_event","PlayStateChange", "2");
			vrVideoSDKView.pauseVideo();
	    }
	    isPaused = !isPaused;
	  }

	  /**
	   * Reports SDK view events to native code: load success as state "10", completion as "8",
	   * load errors as MediaError with status 2.
	   */
	  private class ActivityEventListener extends VrVideoEventListener {
	    @Override
	    public void onLoadSuccess() {
	      // The logged duration is the inline surface view's, not the SDK view's.
	      Log.i(LOG_TAG, "Sucessfully loaded video " + vrVideoGLSurfaceView.getDuration());
	      loadVideoStatus = LOAD_VIDEO_STATUS_SUCCESS;
			Native.SendWapperEvent(handle, "_on_plugin_event","PlayStateChange", "10");
	    }
	  
	    @Override
	    public void onLoadError(String errorMessage) {
	      loadVideoStatus = LOAD_VIDEO_STATUS_ERROR;
	      Toast.makeText(
	    		  activity, "Error loading video: " + errorMessage, Toast.LENGTH_LONG)
	          .show();
	      Log.e(LOG_TAG, "Error loading video: " + errorMessage);
	      Native.SendWapperEvent(handle, "_on_plugin_event","MediaError", Integer.toString(loadVideoStatus));
	    }

	    @Override
	    public void onClick() {
	      togglePause();
	    }

	    @Override
	    public void onDisplayModeChanged(int newDisplayMode) {
	    	// leaving fullscreen releases the SDK view
	    	if(newDisplayMode == 1){
		        // The field is cleared after shutdown, so release() and a later full-screen call
		        // skip this view.
		        vrVideoSDKView.pauseRendering();
		        vrVideoSDKView.shutdown();
		        vrVideoSDKView = null;
	    	}
	    }

	    @Override
	    public void onNewFrame() {
	    }

	    @Override
	    public void onCompletion() {
			Native.SendWapperEvent(handle, "_on_plugin_event", "PlayStateChange", "8");
	    }
	  }
	  /**
	   * Passes every touch to the surface view, where present, and returns true so the frame
	   * consumes the whole gesture.
	   */
	  @SuppressLint("NewApi")
	@Override
	  public boolean onTouchEvent(MotionEvent event)
	  {
	     if (vrVideoGLSurfaceView != null) {
	    	 vrVideoGLSurfaceView.setTouchEvent(event);
		  }
	     return true;
	  }

	@Override
	public void onSensorChanged(SensorEvent event) {

		// Holds this view's monitor while passing each gyroscope reading to the surface view.
		synchronized(this) {
			if (vrVideoGLSurfaceView != null) {
				vrVideoGLSurfaceView.setSensorEvent(event);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Resets the surface to fill the frame whenever a new video size is reported; the width and
	 * height are not used.
	 */
	private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener (){

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			
			LayoutParams lp = new LayoutParams(
	    			LayoutParams.MATCH_PARENT,
	    			LayoutParams.MATCH_PARENT);

			vrVideoGLSurfaceView.setLayoutParams(lp);
		}};
		
}
