/*
 * Hosts a natively rendered window inside an Android view tree and passes input, surface and
 * accessibility events between Android and native code. TalrifenView builds a TalrifenRenderer,
 * which holds a TalrifenSurfaceView with a transparent DummyView stacked above it. The renderer's
 * SurfaceHolder callbacks hand the current Surface to native code, and drawing, surface changes
 * and scroll resets run on the platform thread through ThreadUtils. Touches go through a
 * GestureDetector whose GestureListener turns them into native motion and gesture events, and keys
 * become keypad messages through imeAction. Native code calls back in to move selection handles
 * and to show the clipboard menu, soft keypad and date picker, and those UI changes are posted to
 * the UI thread.
 */
package com.talrifen.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talrifen.TalrifenAppHelper;
import com.talrifen.clipboard.ClipboardContextMenu;
import com.talrifen.common.SystemManager;
import com.talrifen.input.CustomBaseInputConnection;
import com.talrifen.input.KeypadManager;
import com.talrifen.input.SelectionHandles;
import com.talrifen.plugin.TalrifenPluginException;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.systemUI.TalrifenDatePicker;
import com.talrifen.util.Constant;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.util.ThreadUtils;

@SuppressLint("NewApi")
public class TalrifenView extends FrameLayout implements TalrifenWindow
{
	private static final String LOG_TAG = "TalrifenView";
	/**
	 * Static and shared by every TalrifenView in the process: only the first renderer ever built
	 * takes the version-dependent pixel format branch in initRenderer.
	 */
	private static boolean firstView = true;
	private static boolean firstAccessibilityEvent = true;
	/**
	 * Transparent view stacked over the surface. It never consumes touches, so they fall through
	 * to the TalrifenSurfaceView beneath it.
	 */
	public class DummyView extends View
	{
		public DummyView(Context context)
		{
			super(context);
		}
		public DummyView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}
		public DummyView(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
		}
		
		/**
		 * Returning false lets each touch reach the surface view below.
		 */
		public boolean onTouchEvent (MotionEvent event)
		{
			return false;
		}


	}
	/**
	 * Receives touches, mouse events and hover events for the window and forwards them to the
	 * enclosing TalrifenView. It also owns the accessibility helper, which is created lazily once
	 * the system reports accessibility as on.
	 */
	public class TalrifenSurfaceView extends SurfaceView
	{
		/********** AccessibitlityStatus ***********/
		private boolean isAccessibilityEnabled = false;
		/**
		 * Neither flag is read or written in the shown code; the listeners call
		 * updateAccessibilityStatus directly.
		 */
		private boolean isExploreByTouchEnabled = false;
		/* for screen rotation */
		private int spaceWidth = 0; 
		/**
		 * Set in onSizeChanged as the screen height minus the view height plus the navigation bar
		 * size, and read by the rotation branch of onMeasure.
		 */
		private int spaceHeight = 0;
		/* TalrifenViewAccessHelper */
		private TalrifenViewAccessHelper accessibilityHelper = null;
		/* kept to be removed from the system's accessibility manager when the view is detached */
		private AccessibilityManager.AccessibilityStateChangeListener accessibilityStateListener = null;
		/**
		 * Stays null below KitKat, so attach and detach skip it there.
		 */
		private AccessibilityManager.TouchExplorationStateChangeListener touchExplorationListener = null;
	
		
		protected GestureDetector detector;
		protected TalrifenRenderer renderer;
		public TalrifenSurfaceView(Context context)
		{
			super(context);
		}
		public TalrifenSurfaceView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}
		public TalrifenSurfaceView(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
		}
		
		/**
		 * Must be called before the view gets touches, because onTouchEvent reads both detector
		 * and renderer without a null check.
		 */
		protected void initView(TalrifenRenderer renderer)
		{
			this.renderer = renderer;
			
			// The gesture listener targets the outer TalrifenView, so renderer.talrifenView must
			// already be set when initView runs.
			detector = new GestureDetector(getContext(), new TalrifenView.GestureListener(this.renderer.talrifenView));
			
			// Each listener is stored in its field as it is added, so onAttachedToWindow and
			// onDetachedFromWindow can re-add and remove the same instance.
			AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
			am.addAccessibilityStateChangeListener(accessibilityStateListener = new AccessibilityManager.AccessibilityStateChangeListener() {
				@Override
				public void onAccessibilityStateChanged(boolean enabled) {
					updateAccessibilityStatus();
				}
			});
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				am.addTouchExplorationStateChangeListener(touchExplorationListener = new AccessibilityManager.TouchExplorationStateChangeListener() {
					@Override
					public void onTouchExplorationStateChanged(boolean enabled) {
						updateAccessibilityStatus();
					}
				});
			}
			
			// initial setting
			updateAccessibilityStatus();
		}
		
		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			// A listener already added is not added twice, so the first attach changes nothing.
			AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
			// The listener field is read here without a null check, so initView must run before
			// the view is first attached.
			am.addAccessibilityStateChangeListener(accessibilityStateListener);
			if (touchExplorationListener != null)
				am.addTouchExplorationStateChangeListener(touchExplorationListener);
		}
		
		@Override
		protected void onDetachedFromWindow() {
			// The accessibility manager outlives the view, and its listeners hold this view.
			AccessibilityManager am = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
			am.removeAccessibilityStateChangeListener(accessibilityStateListener);
			if (touchExplorationListener != null)
				am.removeTouchExplorationStateChangeListener(touchExplorationListener);
			super.onDetachedFromWindow();
		}
		
		/**
		 * Creates the helper at most once and never clears it, so switching accessibility off
		 * later leaves the delegate installed. Below Jelly Bean no helper is ever made, and every
		 * accessibility branch that tests for a null helper is skipped.
		 */
		public void updateAccessibilityStatus() {
			if (accessibilityHelper == null && SystemManager.getAccessbilityStatus() == true) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					accessibilityHelper = new TalrifenViewAccessHelper(this);
					ViewCompat.setAccessibilityDelegate(this, accessibilityHelper);
				}
			}
		}
				
		public TalrifenViewAccessHelper getAccessibilityHelper() {
			return this.accessibilityHelper;
		}
		
		public TalrifenView getTalrifenView()
		{
			if(renderer != null)
				return renderer.talrifenView;
			else
				return null;
		}
		
		public TalrifenSurfaceView getTalrifenSurfaceview()
		{
			if(renderer != null)
				return renderer.surfaceView;
			else
				return null;
		}
		
		/**
		 * Runs only when a dimension really changes. It records the space values that onMeasure
		 * uses to spot a rotation, then reports the new size to native code through
		 * TalrifenView.resize. A zero width or height makes resize throw, and that exception is
		 * only printed.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			if (w != oldw || h != oldh) {
				try {
					// Index 0 is taken as the screen width and index 1 as the screen height.
					int[] screensize = SystemManager.getScreenInfo();
					spaceWidth = screensize[0] - w;
					spaceHeight = screensize[1] - h + SystemManager.getNavigationBarSize();
					Rect rect = new Rect(0, 0, w, h);
					renderer.talrifenView.resize(rect);
				} catch (TalrifenWindowException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Chooses between the size already on screen and the size the parent offers. Example for
		 * the first branch: current 1080x1920, offered 1080x1100, ignore 150; since 1920 > 1100 +
		 * 150, the view keeps 1080x1920 exactly and native code sees no resize.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
			
			int currentWidth = this.getWidth();
			int currentHeight = this.getHeight();
			int ignoreSize = SystemManager.getNavigationBarSize();
			// When no navigation bar size is reported, a fixed 150 px threshold is used.
			if(ignoreSize <= 0) {
				ignoreSize = 150;
			}
			
			Log.d(LOG_TAG, "current size : (" + currentWidth + "x" + currentHeight + "), measure size : (" + measuredWidth + "x"+ measuredHeight + "), ignore : " + ignoreSize); 
			
			// Branch 1: the width is the same and the height shrank by more than ignoreSize, so
			// the current size is kept.
			if (heightMode != MeasureSpec.UNSPECIFIED && measuredHeight != 0
					&& this.getWidth() == measuredWidth && this.getHeight() > measuredHeight + ignoreSize) {
				
					super.onMeasure(MeasureSpec.makeMeasureSpec(this.getWidth(), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(this.getHeight(), MeasureSpec.EXACTLY));
				
			} else if (heightMode != MeasureSpec.UNSPECIFIED && measuredHeight != 0
					&& currentHeight + spaceHeight == measuredWidth && currentWidth - spaceHeight > measuredHeight) {
				// when rotation
					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(currentWidth - spaceHeight, MeasureSpec.EXACTLY));				
				
			} else if(currentHeight > 0 && currentHeight - measuredHeight > 0 && currentHeight - measuredHeight < 200) {
				// when ime dismiss (except fullscreen case)
				if(SystemManager.getNavigationBarStatus()) {
					super.onMeasure(MeasureSpec.makeMeasureSpec(this.getWidth(), MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec(this.getHeight(), MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		} 

		@SuppressLint("NewApi")
		@Override
		public boolean onGenericMotionEvent(MotionEvent event) {
			// On Android N and later, generic motion from a mouse, such as hover or wheel
			// scrolling, is sent to native code; the return value still comes from the framework.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				int toolType = event.getToolType(0);
				if (toolType == MotionEvent.TOOL_TYPE_MOUSE) {
					sendMotionEvent(event);
				}
			}
			
			return super.onGenericMotionEvent(event);
		}
		
		@SuppressLint("NewApi")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// A mouse drag is rewritten as a hover move before it is sent, so native code sees the
			// pointer moving rather than a touch drag. Mouse events that are not moves are
			// consumed without being forwarded.
			if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				event.setAction(MotionEvent.ACTION_HOVER_MOVE);
				renderer.talrifenView.sendMotionEvent(event);
				return true;
			}
			
			if (event.getToolType(0) != MotionEvent.TOOL_TYPE_MOUSE) {
				int action = event.getAction();
				int pointerCount = event.getPointerCount();
				
				// for keypad의 상태 확인
				KeypadManager manager = KeypadManager.getInstance();
				// Commits any open IME composition before the touch can move the caret.
				manager.forceFinishIfComposing();
				
				// Lets the window manager move focus to the touched window before the event is
				// forwarded.
				TalrifenWindowManager.getInstance().updateFocus(renderer.talrifenView, event);
				
				
				if (accessibilityHelper != null) {
					//talkback - 접근성이 켜져있으면 AccessibilitySelectedState 제거
					accessibilityHelper.performActionForVirtualViewId(0, 0, null);
					
					//talkback - gesture detect를 위해 사용자의 마지막 이벤트가 ACTION_UP이 아닌 경우, ACTION_UP 이벤트 추가로 발생
					if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						event.setAction(MotionEvent.ACTION_UP);
						// The rewritten up event is placed at (0, 0).
						event.setLocation(0, 0);
					}
					
				}
				
				// By operator precedence this reads (detector did not handle it AND action is UP)
				// OR more than one pointer. Multi-touch events are always sent raw, while
				// single-finger events reach native code mainly through GestureListener callbacks.
				if(!detector.onTouchEvent(event) && action == MotionEvent.ACTION_UP || pointerCount > 1)
					renderer.talrifenView.sendMotionEvent(event);
				
				// Every non-mouse event also goes to the selection handles so they can track
				// drags.
				renderer.talrifenView.selectionHandles.parentEvent(event);
			}
			
			return true;
		}

		@Override
		protected boolean dispatchHoverEvent(MotionEvent event) {
			// Hover goes to the virtual-view helper, and then this window's handle is given
			// accessibility focus; getHandle here is the enclosing TalrifenView's native handle.
			if(accessibilityHelper != null) {
				accessibilityHelper.dispatchHoverEvent(event);
				TalrifenWindowManager.getInstance().requestAccessibilityFocus(getHandle());
			}
			return super.dispatchHoverEvent(event);
		}
	}
	
	/**
	 * Container that owns the surface view, scrolls so the focused native element stays visible,
	 * and turns SurfaceHolder lifecycle callbacks into setSurface and drawWindow calls on
	 * TalrifenView.
	 */
	public class TalrifenRenderer extends FrameLayout implements SurfaceHolder.Callback2
	{
		protected TalrifenSurfaceView surfaceView;
		protected TalrifenView talrifenView;
				
		public TalrifenRenderer(Context context)
		{
			super(context);
		}
		public TalrifenRenderer(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}
		
		public TalrifenRenderer(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
		}
		
		/**
		 * talrifenView is assigned first because surfaceView.initView reads it through this
		 * renderer to build its gesture listener.
		 */
		protected void initRenderer(TalrifenView view) {
			this.talrifenView = view;
			
			surfaceView = new TalrifenSurfaceView(getContext());
			surfaceView.initView(this);
			
			LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addView(surfaceView, layout);
			
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			// The first renderer in the process uses RGBA_8888 on Ice Cream Sandwich and later and
			// RGBX_8888 below it; every later renderer uses RGBA_8888.
			if (firstView) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					surfaceHolder.setFormat(PixelFormat.RGBA_8888);
				} else {
					surfaceHolder.setFormat(PixelFormat.RGBX_8888);
				}
				firstView = false;
			} else {
				surfaceHolder.setFormat(PixelFormat.RGBA_8888);
			}
			
			// Without this registration no surface would ever reach native code, since setSurface
			// is driven by surfaceChanged and surfaceDestroyed.
			surfaceHolder.addCallback(this);
			
			// dummy view
			DummyView dummyView = new DummyView(getContext());
			layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// Added after the surface view, so it sits on top in drawing order.
			addView(dummyView, layout);
		}
		
		protected SurfaceView getSurfaceView() {
			return surfaceView;
		}

		/**
		 * Scrolls the renderer so the bottom of the focused native element, plus room for a
		 * selection handle, stays inside the renderer's height. Example: bottom 900, handle height
		 * 50 and renderer height 800 give an offset of 150. If the surface is also 800 tall, the
		 * offset is under 200 and is dropped to 0. If the surface is 1200 tall, the offset is
		 * capped at 1200 - 800 = 400, so 150 stays while 500 would become 400.
		 */
		public void scrollTalrifenView()
		{
			long focusElement = TalrifenElementUtils.getFocusedElementHandle(talrifenView.getHandle());
			
			// A zero handle means nothing has focus, and no scroll is posted at all.
			if(focusElement != 0)
			{
				Rect rect = TalrifenElementUtils.getRect(focusElement);
				final int scrollY;
				
				int yOffset = 0;
				// Reads the enclosing TalrifenView's selection handles.
				int selectionHandleHeight = selectionHandles.getSelectionHandleHeight();
				
				int surfaceViewHeight = surfaceView.getHeight();
				int myViewHeight = getHeight();
				
				if(rect != null)
				{
					Log.d(LOG_TAG, "rect:: left="+rect.left+", top="+rect.top+", width()="+rect.width()+", height()=" + rect.height() + ", bottom="+rect.bottom);
					Log.d(LOG_TAG, "getHeight()="+myViewHeight+", surfaceView.getHeight()="+surfaceViewHeight+", selectionHandleHeight_="+selectionHandleHeight);
					
					int nowElementY = rect.bottom + selectionHandleHeight;
					
					if(nowElementY > myViewHeight)
					{
						yOffset = (nowElementY - myViewHeight);
	
						Log.d(LOG_TAG, "offset="+yOffset);
						
						if( yOffset < 200 &&  myViewHeight == surfaceViewHeight ) 
						{
							yOffset = 0;
						}
						else 
						{
							if( yOffset > (surfaceViewHeight - myViewHeight) ) 
							{
								yOffset = (surfaceViewHeight - myViewHeight);
							}
						}
					}
				}
				
				// If the element rectangle is null or already fits, the offset stays 0 and the
				// delayed scroll resets any earlier scroll to the top.
				scrollY = yOffset;

				// After a 200 ms delay the scroll is applied and the plugin views are moved to
				// match the new scroll position.
				postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						scrollTo(getScrollX(), scrollY);
						talrifenView.updatePluginView();
					}
				}, 200);
			}
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom)
		{
			super.onLayout(changed, left, top, right, bottom);
			Log.e(LOG_TAG, "TalrifenRenderer onLayout :: changed=" + changed);
			// 키입력 후 포커스 조절부터
			
			if(changed && surfaceView != null)
				scrollTalrifenView();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			Log.e(LOG_TAG, "TalrifenRenderer onTouchEvent");
			return super.onTouchEvent(event);
		}
		

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Log.e(LOG_TAG, "surfaceChanged");
			// Every format or size change passes the holder's current surface to native code on
			// the platform thread.
			talrifenView.setSurface(holder.getSurface());
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.e(LOG_TAG, "surfaceCreated");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.e(LOG_TAG, "surfaceDestroyed");
			// Native code receives null so it stops using the surface that is being destroyed.
			talrifenView.setSurface(null);
		}

		@Override
		public void surfaceRedrawNeeded(SurfaceHolder holder) {
			Log.e(LOG_TAG, "surfaceRedrawNeeded");
			// No redraw is scheduled once the view is marked destroyed; drawWindow with a null
			// rect checks app state again on the platform thread.
			if(!talrifenView.isDestoryed()) {
				ThreadUtils.runOnPlatformThread(new Runnable() {						
					@Override
					public void run() {
						talrifenView.drawWindow(null);
					}
				});
			}
		}
	}
	
	/**
	 * Set only through setDestoryed; the renderer reads it before scheduling a redraw.
	 */
	private boolean destroyed = false;
	/**
	 * Native window id from setup; it is 0 until setup runs, so early log lines show 0.
	 */
	private long handle;
	/**
	 * Compared with handle in setFocus to decide whether a focus notification is sent.
	 */
	private long parentHandle;
	private SelectionHandles selectionHandles;
	
	private KeyCharacterMap keyMap;
	
	public KeyCharacterMap getKeyMap() {
		return keyMap;
	}

	public void setKeyMap(KeyCharacterMap keyMap) {
		this.keyMap = keyMap;
	}

	private KeypadManager keypadManager = null;
	
	private ClipboardContextMenu clipboardContextMenu = null;	
	
	private Context mcontext = null;
	
	protected TalrifenRenderer renderer = null;
	
	public TalrifenView(Context context)
	{
		super(context);
		initPlatformView(context);
	}
	public TalrifenView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPlatformView(context);
	}
	public TalrifenView(Context context,AttributeSet attrs,int defStyle)
	{
		super(context,attrs,defStyle);
		initPlatformView(context);
	}
	
	/**
	 * The order matters: the renderer is built and added before the selection handles, and
	 * initSelectionHandles must run before the three addView calls, because their getters read
	 * selectionHandles. Adding the handle views last puts them above the renderer.
	 */
	protected void initPlatformView(Context context) 
	{
		mcontext = context;
		// Virtual keyboard key map, used by other classes through getKeyMap.
		setKeyMap(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD));
		keypadManager = new KeypadManager(context, this);
		clipboardContextMenu = new ClipboardContextMenu(context, this);
		renderer = new TalrifenRenderer(context);
		renderer.initRenderer(this);
		LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layout.gravity = Gravity.LEFT | Gravity.TOP;
		
		addView(renderer, layout);
		initSelectionHandles();
		TalrifenWindowManager.getInstance().updateFocus(this, null);
		gestureDetector = new GestureDetector(context,new TalrifenView.GestureListener(this));
		
		addView(getSelectionHandleCenter());
		addView(getSelectionHandleLeft());
		addView(getSelectionHandleRight());
	}
	
	GestureDetector gestureDetector;
	
	/**
	 * Turns detector callbacks into native events. Down, scroll, fling and single tap become DOWN,
	 * MOVE, UP and UP motion events; double tap and long press are sent as gesture events.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener{


		protected TalrifenView talrifenView;
		protected GestureListener(TalrifenView talrifenView)
		{
			this.talrifenView = talrifenView;
		}
		
		
		
		public boolean onDoubleTapEvent(MotionEvent event)
		{
			// 4353: double tap gesture
			talrifenView.sendGestureEvent(event, Constant.DROID_GESTURE_DBTAP);
			// The up event of a double tap is also sent as a plain motion event, so native code
			// still sees the touch end.
			if(event.getAction() == MotionEvent.ACTION_UP){
				event.setAction(MotionEvent.ACTION_UP);
				talrifenView.sendMotionEvent(event);
			}
			return true;
		}
		
		public void onLongPress(MotionEvent event) 
		{
			// 4354: long press gesture
			talrifenView.sendGestureEvent(event, Constant.DROID_GESTURE_LONGPRESS);
			// Only the gesture event is sent for a long press; no motion event follows from this
			// callback.
			super.onLongPress(event);
		}
		
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
		{
			// The second event is the one where the fling ends, and it is sent as UP with its own
			// coordinates.
			event2.setAction(MotionEvent.ACTION_UP);
			talrifenView.sendMotionEvent(event2);
			return true;
		}
		
	    public boolean onDown(MotionEvent event)
	    {
			event.setAction(MotionEvent.ACTION_DOWN);
			talrifenView.sendMotionEvent(event);
			return true;
	    }
	    
	    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY)
	    {
			// Only the latest event is forwarded; distanceX and distanceY are not used, so native
			// code works out movement from absolute positions.
			event2.setAction(MotionEvent.ACTION_MOVE);
			talrifenView.sendMotionEvent(event2);
			return true;
	    }

	    public boolean onSingleTapUp(MotionEvent event) 
	    {
	    	 event.setAction(MotionEvent.ACTION_UP);
	    	 talrifenView.sendMotionEvent(event);
	    	 return true;
	    }
	}

	
	public TalrifenRenderer getRenderer()
	{
		return renderer;
	}
	
	
	private void initSelectionHandles()
	{
		selectionHandles = new SelectionHandles(getContext());
		selectionHandles.setupHandlesEvent(this);
	}
	
	public void selectionHandleCenterDragging(boolean dragging)
	{
		sendSelectionHandleCenterDragging(dragging);
	}
	public void selectionHandleMovedPos(int x, int y, int handleType)
	{
		sendSelectionHandleMovedPos(x, y, handleType);
	}

	public SelectionHandles getSelectionHandles() 
	{
		return selectionHandles;
	}
	public ImageView getSelectionHandleCenter()
	{
		return selectionHandles.getSelectionHandleCenter();
	}
	public ImageView getSelectionHandleLeft()
	{
		return selectionHandles.getSelectionHandleLeft();
	}
	public ImageView getSelectionHandleRight()
	{
		return selectionHandles.getSelectionHandleRight();
	}
	public ClipboardContextMenu getClipboardContextMenu() {
		return clipboardContextMenu;
	}

	/**
	 * The caret marker is moved only while the soft keypad is visible. Otherwise the center handle
	 * is hidden, unless it is already GONE.
	 */
	public void caretInfoNotification(int x, int y, int height, boolean is_multiline) 
	{
		
		if(isVisibleSoftInputKeypad()) 
		{
			selectionHandles.updateMiddleMarker(x, y, height, is_multiline);
		} else {
			if(selectionHandles.getSelectionHandleCenter().getVisibility() != View.GONE)
				selectionHandles.setVisibilitySelectionHandleCenter(false);
		}
	}
	
	/**
	 * The clipboard menu opens only when no selection handle was enabled before this call, so
	 * later updates of the same selection move the handles without opening the menu again.
	 */
	public void selectionInfoNotification(int sx, int sy, int ex, int ey, int sh, boolean is_multiline)
	{
		boolean prevSelectionStatus = selectionHandles.isEnabledSelectionHandle();
		selectionHandles.setEnableSelectionHandleLeftRight(true);
		selectionHandles.updateSelectionHandle(sx, sy, ex, ey, sh, is_multiline);
		
		if(!prevSelectionStatus)
			showClipboard(true, clipboardContextMenu.isPassword());
	}
	
	// handleType: 0 = center handle, 3 = left/right handles, otherwise all handles
	public void hideSelectionHandles(final int handleType)
	{
		// Handle views and the menu are changed on the UI thread. Every branch, including the
		// center-only one, ends by closing a visible clipboard menu.
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(handleType == Constant.SELECTION_HANDLE_MIDDLE)
				{
					selectionHandles.setEnableSelectionHandleCenter(false);
					selectionHandles.setVisibilitySelectionHandleCenter(false);
				}
				else if(handleType == Constant.SELECTION_HANDLE_LEFF_RIGHT)
				{
					selectionHandles.setEnableSelectionHandleLeftRight(false);
					selectionHandles.setVisibilitySelectionHandleLeft(false);
					selectionHandles.setVisibilitySelectionHandleRight(false);
				}
				else
				{
					selectionHandles.setEnableSelectionHandleCenter(false);
					selectionHandles.setVisibilitySelectionHandleCenter(false);
					selectionHandles.setEnableSelectionHandleLeftRight(false);
					selectionHandles.setVisibilitySelectionHandleLeft(false);
					selectionHandles.setVisibilitySelectionHandleRight(false);
				}
				
				if(clipboardContextMenu.isVisible())
					clipboardContextMenu.close();
			}
		});
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		Log.d(LOG_TAG, "onAttachedToWindow, handle = " + handle);
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		Log.d(LOG_TAG, "onDetachedFromWindow, handle = " + handle);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		Log.d(LOG_TAG, "onWindowVisibilityChanged, handle = " + handle + ", visibility = " + visibility);
		super.onWindowVisibilityChanged(visibility);
	}
	
	/**
	 * These key overrides add nothing to the framework behaviour.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return super.onKeyLongPress(keyCode, event);
	}
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		return super.onKeyPreIme(keyCode, event);
	}
	
	@Override
	public boolean onKeyShortcut(int keyCode, KeyEvent event) {
		return super.onKeyShortcut(keyCode, event);
	}
	
	// Messages: 256 = keydown, 257 = keyup, 258 = keypress; wParam holds a Windows-style virtual key code
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// for keypad의 상태 확인
		if(keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT)
			KeypadManager.getInstance().forceFinishIfComposing();
		
		// Native key state is updated before the message is sent, so modifiers are current when
		// native code handles it.
		updateKeyState(event);
		boolean bConsume = false;
		
		switch(keyCode){
			// Back and Menu go to native code as raw key events and are consumed; every other key
			// also goes to super.onKeyDown after being forwarded.
			case KeyEvent.KEYCODE_BACK: // exit app
			case KeyEvent.KEYCODE_MENU:
				sendKeyEvent(event);
				bConsume = true;
				break;
			
			case KeyEvent.KEYCODE_DEL: // backspace
				imeAction(Constant.WM_KEYDOWN, Constant.VK_BACK, 0, event);
				break;			
			case KeyEvent.KEYCODE_FORWARD_DEL: // del
				imeAction(Constant.WM_KEYDOWN, Constant.VK_DELETE, 0, event);
				break;
			
			case KeyEvent.KEYCODE_ENTER: // enter
				imeAction(Constant.WM_KEYDOWN, Constant.VK_ENTER, 0, event);
				// Enter also sends a character message with 13, the carriage-return character.
				imeAction(Constant.WM_CHAR, 13, 0, event);
				break;
				
			case KeyEvent.KEYCODE_DPAD_UP: // up
				imeAction(Constant.WM_KEYDOWN, Constant.VK_UP, 0, event);
				break;
			
			case KeyEvent.KEYCODE_DPAD_DOWN: // down
				imeAction(Constant.WM_KEYDOWN, Constant.VK_DOWN, 0, event);
				break;
			
			case KeyEvent.KEYCODE_DPAD_LEFT: // left
				imeAction(Constant.WM_KEYDOWN, Constant.VK_LEFT, 0, event);
				break;
				
			case KeyEvent.KEYCODE_DPAD_RIGHT: // right
				imeAction(Constant.WM_KEYDOWN, Constant.VK_RIGHT, 0, event);
				break;
				
			case KeyEvent.KEYCODE_ESCAPE: // esc
				imeAction(Constant.WM_KEYDOWN, Constant.VK_ESCAPE, 0, event);
				break;	
			
			case KeyEvent.KEYCODE_TAB: // tab
				imeAction(Constant.WM_KEYDOWN, Constant.VK_TAB, 0, event);
				break;					
			case KeyEvent.KEYCODE_A:
			case KeyEvent.KEYCODE_C:
			case KeyEvent.KEYCODE_V:
			case KeyEvent.KEYCODE_X:
			{
				// getUnicodeChar(0) gives the character with no modifier applied, so Ctrl+C still
				// yields 'c' for the lookup.
				int code = CustomBaseInputConnection.ascii2keycode((char) event.getUnicodeChar(0));
				// skip unmapped (0) and IME-processing (229) key codes
				if (code != 0 && code != 229) {
					imeAction(Constant.WM_KEYDOWN, code, 0, event);
				}
				break;
			}
		
			case KeyEvent.KEYCODE_SHIFT_RIGHT: // shift(left, right)
			case KeyEvent.KEYCODE_SHIFT_LEFT:
				imeAction(Constant.WM_KEYDOWN, Constant.VK_SHIFT, 0);
				break;
				
			default:
			{
				// Keys with no character, which return 0, are not forwarded here. A printable key
				// sends a key-down with the character in lParam and then a character message with
				// it in wParam.
				final int unicodeChar = event.getUnicodeChar();
				if (unicodeChar != 0) {
					imeAction(Constant.WM_KEYDOWN, 0, unicodeChar, event);
					imeAction(Constant.WM_CHAR, unicodeChar, 0);
					
				}
				break;
			}
				
		}
		
		if(bConsume == true)
			return true;

		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back with a selection active first cancels the native selection, then is still forwarded
		// as a key event below.
		if (keyCode == KeyEvent.KEYCODE_BACK && selectionHandles.isEnabledSelectionHandle())
		{
			nativeCancelSelectionText();
		}

		updateKeyState(event);
		boolean bConsume = false;
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK: // exit app
		case KeyEvent.KEYCODE_MENU:
			sendKeyEvent(event);
			bConsume = true;
			break;
		
		case KeyEvent.KEYCODE_DEL: // backspace
			imeAction(Constant.WM_KEYUP, Constant.VK_BACK, 0, event);
			break;
		case KeyEvent.KEYCODE_FORWARD_DEL: // del
			imeAction(Constant.WM_KEYUP, Constant.VK_DELETE, 0, event);
			break;
		
		case KeyEvent.KEYCODE_ENTER: // enter
			imeAction(Constant.WM_KEYUP, Constant.VK_ENTER, 0, event);
			break;
			
		case KeyEvent.KEYCODE_DPAD_UP: // up
			imeAction(Constant.WM_KEYUP, Constant.VK_UP, 0, event);
			break;
		
		case KeyEvent.KEYCODE_DPAD_DOWN: // down
			imeAction(Constant.WM_KEYUP, Constant.VK_DOWN, 0, event);
			break;
		
		case KeyEvent.KEYCODE_DPAD_LEFT: // left
			imeAction(Constant.WM_KEYUP, Constant.VK_LEFT, 0, event);
			break;
			
		case KeyEvent.KEYCODE_DPAD_RIGHT: // right
			imeAction(Constant.WM_KEYUP, Constant.VK_RIGHT, 0, event);
			break;
			
		case KeyEvent.KEYCODE_ESCAPE: // esc
			imeAction(Constant.WM_KEYUP, Constant.VK_ESCAPE, 0, event);
			break;
			
		case KeyEvent.KEYCODE_TAB: // tab
			imeAction(Constant.WM_KEYUP, Constant.VK_TAB, 0, event);
			break;
			
		case KeyEvent.KEYCODE_A:
		case KeyEvent.KEYCODE_C:
		case KeyEvent.KEYCODE_V:
		case KeyEvent.KEYCODE_X:
		{
			int code = CustomBaseInputConnection.ascii2keycode((char) event.getUnicodeChar(0));
			// skip unmapped (0) and IME-processing (229) key codes
			if (code != 0 && code != 229) {
				imeAction(Constant.WM_KEYUP, code, 0, event);
			}
			break;
		}
		case KeyEvent.KEYCODE_SHIFT_RIGHT: // shift(left, right)
		case KeyEvent.KEYCODE_SHIFT_LEFT:
			imeAction(Constant.WM_KEYUP, Constant.VK_SHIFT, 0);
			break;
			
		default:
		{
			// Unlike onKeyDown, key-up sends no character message.
			final int unicodeChar = event.getUnicodeChar();
			if (unicodeChar != 0) {
				imeAction(Constant.WM_KEYUP, 0, unicodeChar, event);
			}
			break;
		}
		}
		
		if(bConsume == true)
			return true;
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Any real layout change resets the native scroll position, with no accessibility focus
		// id.
		if (changed) {
			resetScroll(null);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Nothing in this block runs unless the accessibility helper exists.
		if(renderer != null && renderer.surfaceView != null && renderer.surfaceView.getAccessibilityHelper() != null) {
			int heightGrowth = h - oldh;
			// A growth of more than 200 px while the keypad toggle is set puts accessibility focus
			// back on the edited element and clears the toggle. Example: oldh 1100 and h 1920 give
			// 820.
			if (keypadManager.getToggle() && heightGrowth > 200) {
				renderer.surfaceView.getAccessibilityHelper().setRestoreEditFocus(true);
				renderer.surfaceView.getAccessibilityHelper().requestAccessibilityFocus();
				keypadManager.setToggle(false);
			}
			
			// size가 바뀐 경우에는 focused view scroll을 초기화해야 한다.
			if (oldw != 0 && w != oldw) {
				renderer.surfaceView.getAccessibilityHelper().resetScroll();
			}
		}
		
		if(isVisibleSoftInputKeypad()) {
			keypadManager.setKeypadName();
		}

		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	public long getHandle() {
		return handle;
	}
	 
	/**
	 * Coordinates are relative to the parent, not the screen.
	 */
	public synchronized Rect getRect() {
		Rect rect = new Rect(getLeft(), getTop(), getRight(), getBottom());
		return rect;
	}
	
	/**
	 * Screen coordinates. Example: location (0, 120) with size 1080x1800 gives (0, 120, 1080,
	 * 1920).
	 */
	public synchronized Rect getScreenRect() {
		int location[] = new int[2];
		getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		
		Rect rect = new Rect(x, y, getWidth() + x, getHeight() + y);
		Log.d(LOG_TAG, "ScreenRect left = " + rect.left + ", top = " + rect.top + ", right = " + rect.right + ", bottom = " + rect.bottom);
		
		return rect;
	}

	/**
	 * Returns the surface held by the holder, which is not valid before surfaceCreated or after
	 * surfaceDestroyed.
	 */
	public synchronized Surface getSurface() {
		return renderer.getSurfaceView().getHolder().getSurface();
	}
	
	public boolean isVisibility() {
		// INVISIBLE and GONE both count as not visible.
		return getVisibility() == View.VISIBLE ? true: false;
	}
	
	/**
	 * Returns before the change is applied, since the work is posted to the UI thread.
	 */
	public synchronized void setVisibility(boolean bVisibility) throws TalrifenWindowException {
		Log.d(LOG_TAG, "visibility = " + bVisibility);
		Visibilityrun runner = new Visibilityrun(this, bVisibility);
		ThreadUtils.runOnUiThread(runner);
	}
	
	/**
	 * Runs as a plain Runnable on the UI thread; no new thread is started. Hiding also makes the
	 * view unfocusable, while showing does not make it focusable again.
	 */
	private class Visibilityrun extends Thread 
	{
		private TalrifenView view;
		private boolean visibility;
		private ConditionVariable condition;

		public Visibilityrun(TalrifenView view, boolean visibility) {
			this.view = view;
			this.visibility = visibility;
			this.condition = new ConditionVariable();
		}

		@Override
		public void run() {
			if (visibility) {
				view.setVisibility(View.VISIBLE);
				onVisibilityChanged(view, View.VISIBLE);
			} else {
				view.setFocusable(false);
				view.setVisibility(View.INVISIBLE);
				onVisibilityChanged(view, View.INVISIBLE);
			}
		}

		public ConditionVariable getCondition() {
			return condition;
		}
	}
	
	public void callMethod(String[] param) throws TalrifenWindowException {
	}
	
	/**
	 * Gives this view its native identity and registers it with the window manager; handle-based
	 * calls depend on it.
	 */
	@Override
	public void setup(long id, long parent_id)
	{
		handle = id;
		parentHandle = parent_id;
		TalrifenWindowManager.getInstance().addWindow(this);
		if (renderer != null && renderer.surfaceView != null) {
			// Passes the holder's current surface right away; surfaceChanged passes it again
			// whenever the surface changes.
			setSurface(renderer.surfaceView.getHolder().getSurface());
		}
	}
	
	@Override
	public void resize(Rect rect) throws TalrifenWindowException {
		Log.i(LOG_TAG, "resize <" + rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom + "> ("
				+ getHandle() + ")");
		
		// Rejects an empty or inverted rect before native code sees it.
		if ( rect.width() <= 0 || rect.height() <= 0 ) {	
			throw new TalrifenWindowException("invalid width or height");
		}
		
		sendViewSize(rect.width(), rect.height());	
	}
	
	@Override
	public void setAccessibilityFocus(boolean isfocus)
	{
		// Gaining focus also makes the view focusable in touch mode, so requestFocus can succeed
		// while the user is touching the screen.
		if (isfocus) {
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus(FOCUS_DOWN);
		} else {
			setFocusable(false);
			setFocusableInTouchMode(false);
		}
	}
	
	public void accessibilityDrawFocusUI(Rect rect)
	{
	}
	
	/**
	 * Plugins are moved before the redraw, so child views and native content line up.
	 */
	public void invalidateRect() throws TalrifenWindowException {
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TalrifenView.this.updatePluginView();
				TalrifenView.this.invalidate();
			}
		});
	}
	
	/**
	 * Only direct children are searched. A plugin that throws is logged, and the loop goes on to
	 * the rest.
	 */
	public void updatePluginView()
	{
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int nCount = getChildCount();
				for (int i = 0; i < nCount; i++) {
					View view = getChildAt(i);
					if (view != null) {
						if (view instanceof TalrifenPluginView) {
							TalrifenPluginView plugin = (TalrifenPluginView)view;
							try {
								plugin.updatePosition();
							} catch (TalrifenPluginException e) {
								e.printStackTrace();
							}
						}
					}				
				}
			}
		});
	}
	
	public void requestDraw(Rect rect) throws TalrifenWindowException {
		 // The rect is ignored and the whole view is redrawn; postInvalidate may be called from
		 // any thread.
		 this.postInvalidate();
	}
	
	public void showClipboard(boolean isSelected, boolean isPassword)
	{
		// The 500 ms delay lets selection handles settle first. The native prevent-clipboard flag
		// is read when the menu opens, not when it is requested.
		this.postDelayed(new Runnable() {
			@Override
			public void run() {
				clipboardContextMenu.show(isSelected, isPassword, nativeIsPreventClipboard());
			}
		}, 500);
	}
	
	public void setClipboard(String msg) {
		// Empty strings are ignored, so the stored clip data is kept.
		if(msg.length() > 0) {
			clipboardContextMenu.setClipdata(msg);
		}
	}
	
	public String getClipboard() {
		return clipboardContextMenu.getClipdata();
	}
	
	public boolean isVisibleClipboard() {
		return clipboardContextMenu.isVisible();
	}
	
	public void showSoftInputKeypad(boolean enableInput, int imeMode, int inputType) {
		// The keyboard is shown only when input is enabled.
		showSoftInputKeypad(enableInput, imeMode, inputType, enableInput);
	}
	
	public void showSoftInputKeypad(boolean enableInput, int imeMode, int inputType, boolean showKeyboard) {
		keypadManager.showSoftInputKeypad(enableInput, imeMode, inputType, showKeyboard);
		// Every call enables the center handle, whether the keypad is being shown or hidden.
		selectionHandles.setEnableSelectionHandleCenter(true);
	}
	
	public boolean isVisibleSoftInputKeypad() {
		return keypadManager.isVisible();
	}
	
	public void resetSoftInputKeypad() {
		keypadManager.resetSoftInputKeyboard();
	}
	
	public int[] getCompAttr() {
		return keypadManager.getCompAttr();
	}
	
	public String getCompStr() {
		return keypadManager.getCompStr();
	}
	
	public String getResultStr() {
		return keypadManager.getResultStr();
	}
	
	public int getCursorPos() {
		return keypadManager.getCursorPos();
	}
	
	public void completeCompositeChar() {
		keypadManager.completeCompositeChar();
	}
	
	public void imeAction(int nMessage, int wParam, long lParam) {
		imeAction(nMessage, wParam, lParam, null);
	}
	
	public void imeAction(int nMessage, int wParam, long lParam, KeyEvent keyEvent) {
		
		// Any keypad message hides the caret handle first, so it does not linger over typed text.
		if(selectionHandles.isEnabledCenterHandle()) {
			hideSelectionHandles(Constant.SELECTION_HANDLE_MIDDLE);
		}
		this.sendKeypadEvent(nMessage, wParam, lParam, keyEvent);
		
		// After each message a focus event lets accessibility services read the changed content
		// again.
		if (SystemManager.getAccessbilityStatus() == true) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				this.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
			}
		}
	}
	
	public void clipboardAction(int cmd, long arg) {
		// Passes clipboard menu commands to native code as commands with one argument.
		this.sendOnCommand(cmd, arg);
	}
	
	public void showCalendar(final String strDate) {
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogFragment dateDialog = new TalrifenDatePicker(strDate);
				// mcontext must be a FragmentActivity, or the cast throws. The tag "datePicker"
				// links this dialog to dismissCalendar.
				dateDialog.show(((FragmentActivity)mcontext).getSupportFragmentManager(), "datePicker");
				
				// The soft keypad is hidden while the picker is open.
				keypadManager.showSoftInputKeypad(false, 0, 0);
			}
		});
	}
	
	public void dismissCalendar() {
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Does nothing if no fragment with the "datePicker" tag exists.
				Fragment fragment = ((FragmentActivity)mcontext).getSupportFragmentManager().findFragmentByTag("datePicker");
				if(fragment != null)
				{
					DialogFragment dateDialog = (DialogFragment)fragment;
					dateDialog.dismiss();
				}
			}
		});
	}
	
	private void setProperty(TalrifenView pView) {	
		
		if (isVisibility() == true) {
			pView.setVisibility(View.VISIBLE);
			onVisibilityChanged (pView, View.VISIBLE);
		} else {
			pView.setActivated(false);
			pView.setFocusable(false);
			pView.setVisibility(View.INVISIBLE);
			onVisibilityChanged (pView, View.INVISIBLE);
		}	
	}

	public void setDestoryed(boolean destoryed) {
		this.destroyed = destoryed;
	}
	
	public boolean isDestoryed() {
		return this.destroyed;
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// The keypad manager fills in outAttrs and supplies the connection the IME uses.
		return keypadManager.createInputConnection(outAttrs);
	}
	
	public TalrifenViewAccessHelper getTalrifenViewAccessHelper()
	{
		if(renderer != null && renderer.surfaceView != null)
			return renderer.surfaceView.getAccessibilityHelper();
		else
			return null;
	}
	
	/**
	 * Does nothing when accessibility is off, because the helper is then null.
	 */
	public void notifyAccessibilityEvent(int type, String json) {
		Log.d(LOG_TAG, "TalrifenView notifyAccessibilityEvent type: " + type + " " + json);
		
		if(renderer != null && renderer.surfaceView != null && renderer.surfaceView.getAccessibilityHelper() != null) {
			TalrifenViewAccessHelper accessHelper = renderer.surfaceView.getAccessibilityHelper();
			accessHelper.parseAndExcute(type, json);
			
		}
	}
	
	@Override
	public boolean isFocused() {
		return super.isFocused();
	}
	
	protected void setSurface(final Surface surface)
	{
		ThreadUtils.runOnPlatformThread(new Runnable() {
			@Override
			public void run() {
				nativeSetSurface(surface);
			}
		});
	}
	
	public void resetScroll(final String accessibilityFocusId)
	{
		ThreadUtils.runOnPlatformThread(new Runnable() {
			@Override
			public void run() {
				nativeResetScroll(accessibilityFocusId);
			}
		});
	}
	
	/**
	 * A null event always gives this view focus. With an event, isFocus decides between gaining
	 * and losing focus.
	 */
	public void setFocus(boolean isFocus, MotionEvent ev) 
	{
		if(ev == null)
		{
			this.setFocusableInTouchMode(true);
			this.requestFocus();
		}
		else
		{
			if(!isFocus)
			{
				Log.v(LOG_TAG, "TalrifenView_Focus Kill - HandleID: "+ getHandle());
				
				this.setFocusableInTouchMode(false);
				this.clearFocus();
			}
			else
			{
				Log.v(LOG_TAG, "TalrifenView_Focus Set - HandleID: "+ getHandle());
				this.setFocusableInTouchMode(true);
				this.requestFocus();
				
				// When this view is its own parent, gaining focus sends the focus-off code through
				// childToParentNotify.
				if(handle == parentHandle)
					childToParentNotify(false, ev, handle);
			}
		}
	}
	
	public void childToParentNotify(boolean childFocus, MotionEvent ev, long windowhandle) 
	{
		// for keypad의 상태 확인
		KeypadManager manager = KeypadManager.getInstance();
		// Any open composition is committed before focus moves.
		manager.forceFinishIfComposing();
		
		if (childFocus) {
			// Focus on
			sendFocusEvent(43524, ev, windowhandle);
		} else {
			// Focus off
			sendFocusEvent(43523, ev, windowhandle);
		}
	}
	
	public void drawWindow(Rect rect)
	{
		// Skips drawing before the app helper is initialized or after it is destroyed.
		if(TalrifenAppHelper.getInstance().isInitialized() && !TalrifenAppHelper.getInstance().isDestroyed())
		{
			nativeDrawWindow(rect);
		}
	}
	
	/**
	 * Their bodies come from native code loaded at run time; calling one before that library is
	 * loaded throws UnsatisfiedLinkError.
	 */
	private native void sendMotionEvent(MotionEvent ev);
	private native void sendGestureEvent(MotionEvent ev, int gesturetype); 
	public native void sendKeyEvent(KeyEvent ev);
	private native void sendViewSize(int width, int height);
	private native void sendOnCommand(int nAction, long lParam);
	private native void sendKeypadEvent(int nMessage, int nParam1, long nParam2, KeyEvent keyEvent);
	private native void updateKeyState(KeyEvent keyEvent);
	private native void paintWindow(Surface surface, Rect rect);
	private native void sendFocusEvent(int focustype, MotionEvent ev, long windowhandle);
	private native void sendOnPaint(long handle);
	private native void accessibilityTouchMove(MotionEvent ev);
	private native void nativeDrawWindow(Rect rect);
	private native void sendSelectionHandleCenterDragging(boolean pressed);
	private native void sendSelectionHandleMovedPos(int x, int y, int handleType);
	private native void nativeSetSurface(Surface surface);
	
	public native void nativeCancelSelectionText();
	public native void nativeAccessibilityGesture(int talkbackGestureNumber);
	public native void nativeAccessibilityHover(long handle, Point touchLocation);
	public native void nativeResetScroll(String focus_vid);
	public native boolean nativeIsPreventClipboard();
	public native boolean nativeIsPreventScreenshot();
	public native boolean nativeIsPreventCache();
	public native boolean nativeIsPreventCookie();
	
	// map 기능 지원 안함
	public int getMapViewMode() throws TalrifenWindowException {
		// Each map getter returns a fixed value, and setCenterLocation does nothing.
		return 0;
	}

	public int getMapZoomLevel()throws TalrifenWindowException {
		return 0;
	}

	public boolean isMapShowZoom()throws TalrifenWindowException {
		return false;
	}

	public boolean isMapShowNavigator()throws TalrifenWindowException {
		return false;
	}
	
	public boolean isMapShowCompass()throws TalrifenWindowException {
		return false;
	}

	public void setCenterLocation(int mlat, int mlon)throws TalrifenWindowException {

	}
	
	/**
	 * Returns null, so callers must check the result before indexing it.
	 */
	public int[] getCenterLocation() throws TalrifenWindowException {
		return null;
	}
}
