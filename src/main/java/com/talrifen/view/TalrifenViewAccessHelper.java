/*
 * Exposes a natively rendered view to Android accessibility as a single virtual node, whose
 * contents are refreshed from JSON describing the element the native side reports. parseAndExcute
 * is the entry point. Depending on the event type it parses the JSON into the shared VirtualView,
 * or reports a scroll change, and for most types it schedules a notification 20 ms later through
 * NotifyEventHandler. The ExploreByTouchHelper callbacks read that one VirtualView to fill nodes
 * and events, map touch points through a native hit test, and turn next/previous element actions
 * into native gestures. mRestoreEditFocus suppresses descriptions until the next performed action
 * clears it.
 */
package com.talrifen.view;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.talrifen.accessibility.ExploreByTouchHelper;
import com.talrifen.util.Log;
import com.talrifen.util.TalrifenElementUtils;
import com.talrifen.util.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class TalrifenViewAccessHelper extends ExploreByTouchHelper {
	private final static String LOG_TAG = "TalrifenViewAccessHelper";

	/**
	 * Mutable snapshot of one native element; the helper holds a single instance and overwrites it
	 * on each update, so every id it reports resolves to the element last parsed.
	 */
	public class VirtualView {
		public String	mTextId;
		public String	mName;
		public String	mLabel;
		public String	mValue;
		public String	mRole;
		public String	mStatus;
		public String	mInputText;
		public String	mDescription;
		public Rect		mRect;
		public long		mHandle;
		public int		mId;
		public int		mListMax;
		public int		mListIndex;
		public int		mIsReadOnly;
		public int		mEventType;

		/**
		 * Ids are assigned per native handle in first-seen order, so they stay stable while the
		 * map lives; for example, handles A, B, A get ids 0, 1, 0.
		 */
		public void updateValue(String textId, String name, String label, String value, String role, String status,
				String inputText, String description, Rect rect, long handle, int listMax, int listIndex, int isReadOnly, int eventType) {
			mTextId 	= textId;
			mName 		= name;
			mLabel 		= label;
			mValue 		= value;
			mRole 		= role;
			mStatus 	= status;
			mInputText 	= inputText;
			mDescription = description;
			mRect 		= rect;
			mHandle		= handle;
			mListMax	= listMax;
			mListIndex	= listIndex;
			mIsReadOnly	= isReadOnly;
			mEventType	= eventType;
			// A label that is empty or made only of two or three spaces takes the description
			// instead, unless the description is exactly two spaces.
			if(mLabel.equals("  ")||mLabel.equals("   ")||mLabel.isEmpty() ){
				if(!mDescription.equals("  ")){
					mLabel = mDescription;
				}
			}

			if(virtualViewIdMap.get(mHandle) == null) {
				mId = virtualViewIdMap.size();
				virtualViewIdMap.put(mHandle, mId);
			}
			else {
				mId = virtualViewIdMap.get(mHandle);
			}
		}
		
		/**
		 * Copies into the existing Rect instead of replacing it, so mRect must already be set;
		 * syncVirtualViewBoundRect checks that first.
		 */
		public void updateBoundRect(Rect rect){
			mRect.set(rect.left, rect.top, rect.right, rect.bottom);
		}
		
	}
	private final VirtualView virtualView = new VirtualView();
	/**
	 * Maps native handle to virtual id; it is never cleared, so it grows by one entry per distinct
	 * handle.
	 */
	private final Map<Long, Integer> virtualViewIdMap = new HashMap<Long, Integer>();
	private final View mHost;
	private long mHoverHandle;
	private boolean mRestoreEditFocus;
	public TalrifenViewAccessHelper(View forView) {
		super(forView);
		mHost = forView;
	}


	/**
	 * Returns Integer.MIN_VALUE unless the hit element differs from the previous hover; after a
	 * change it returns the VirtualView's id as it stands once nativeAccessibilityHover has
	 * returned.
	 */
	@Override
	protected int getVirtualViewIdAt(MotionEvent event, float x, float y) {
		int virtualViewId = Integer.MIN_VALUE;
		TalrifenView talrifenView = ((TalrifenView.TalrifenSurfaceView) mHost).getTalrifenView();
		Point pt = new Point((int) x, (int) y);
		long hoverHandle = TalrifenElementUtils.hitTest(talrifenView.getHandle(), pt);
		if (hoverHandle != mHoverHandle) {
			talrifenView.nativeAccessibilityHover(hoverHandle, pt);
			mHoverHandle = hoverHandle;
			virtualViewId = virtualView.mId;
		}

		// Resetting the stored handle on hover exit makes re-entering over the same element count
		// as a change.
		if(event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
			mHoverHandle = Integer.MIN_VALUE;
		}
		return virtualViewId;
	}

	@Override
	protected void getVisibleVirtualViewIds(List<Integer> virtualViewIds) {
		// Only one id is listed, the current element's.
		virtualViewIds.add(virtualView.mId);
	}

	@Override
	protected void populateEventForVirtualViewId(int virtualViewId, AccessibilityEvent event) {
		// The event's description stays unset while edit focus is being restored, or when the
		// description is missing or the literal "(null)".
		if(mRestoreEditFocus){
			return;
		}else{
			if(virtualView.mDescription != null && !virtualView.mDescription.equals("(null)")){
				event.setContentDescription(virtualView.mDescription);
			}
		}
	}

	@Override
	protected void populateNodeForVirtualViewId(int virtualViewId, AccessibilityNodeInfoCompat node) {
		// The node is filled from the single VirtualView whatever id is asked for; it is left
		// unfilled when there is no role, when both label and value are null, or for an EDITTEXT
		// while the soft keypad is hidden.
		VirtualView child = virtualView;
		TalrifenView talrifenView = ((TalrifenView.TalrifenSurfaceView) mHost).getTalrifenView();
		if(child.mRole == null) {
			return;
		}
		if(child.mLabel == null && child.mValue == null) {
			return ;
		}
		if(child.mRole.equals("EDITTEXT") && !talrifenView.isVisibleSoftInputKeypad()) {
			return ;
		}

		// contents is the label followed by the name with no separator, skipping null and
		// "(null)"; for example, label "OK" and name "Save" give "OKSave".
		String contents = "";
		
		if(child.mLabel != null && !child.mLabel.equals("(null)")) {
			contents = child.mLabel;
		}
		if(child.mName != null && !child.mName.equals("(null)")){
			contents += child.mName;
		}
		if(!mRestoreEditFocus){
			node.setContentDescription(contents);
		}
		// Next and previous element actions are turned into native gestures in
		// performActionForVirtualViewId.
		node.addAction(AccessibilityNodeInfo.ACTION_CLICK);
		node.addAction(AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT);
		node.addAction(AccessibilityNodeInfo.ACTION_PREVIOUS_HTML_ELEMENT);

		// Roles outside these five keep whatever class name the node already had.
		if(child.mRole.equals("PUSHBUTTON")) {
			node.setClassName(android.widget.Button.class.getName());
		}
		else if(child.mRole.equals("RADIOBUTTON")) {
			node.setClassName(android.widget.RadioButton.class.getName());
		}
		else if(child.mRole.equals("TEXT")) {
			node.setClassName(android.widget.EditText.class.getName());
		}
		else if(child.mRole.equals("COMBOBOX")) {
			node.setClassName(android.widget.Spinner.class.getName());
		}
		else if(child.mRole.equals("CHECKBUTTON")) {
			node.setClassName(android.widget.CheckBox.class.getName());
		}
		if(node.getClassName().equals(android.widget.RadioButton.class.getName()) ||
			node.getClassName().equals(android.widget.CheckBox.class.getName())	) {
			node.setEnabled(true);
			node.setCheckable(true);
			if(child.mStatus.contains("CHECKED")) {
				node.setChecked(true);
			}
			else {
				node.setChecked(false);
			}
		}
		else {	
			//LISTITEM
			if(child.mRole.equals("LISTITEM")) {
				// Each description string below is looked up by name and must exist as a resource;
				// this format receives mListMax, mListIndex and contents, in that order.
				int descriptionId = -1;
				if(child.mStatus.contains("SELECTED")) {
					//read selected, count and position
					descriptionId = mHost.getResources().getIdentifier("listitem_selected_description", "string", mHost.getContext().getPackageName());
				}
				else {
					//read count and position
					descriptionId = mHost.getResources().getIdentifier("listitem_description", "string", mHost.getContext().getPackageName());
				}
				CharSequence description = mHost.getContext().getString(descriptionId, virtualView.mListMax, virtualView.mListIndex, contents);
				node.setContentDescription(description);
			}
			else if (child.mRole.equals("GRAPHIC")) {
				int descriptionId = mHost.getResources().getIdentifier("image_description", "string", mHost.getContext().getPackageName());
				CharSequence description = mHost.getContext().getString(descriptionId, contents);
				node.setContentDescription(description);
			}
			else if (child.mRole.equals("LIST")) {
				if(child.mStatus.contains("FOCUSED")){
					int descriptionId = mHost.getResources().getIdentifier("list_description", "string", mHost.getContext().getPackageName());
					CharSequence description = mHost.getContext().getString(descriptionId, contents);
					node.setContentDescription(description);
				}
			}
			else if(child.mRole.equals("TEXT")){
				// For TEXT, the EditText class set above is blanked both in restore mode, where
				// the description becomes one space, and when the field is focused and writable,
				// where the editing format wraps contents; otherwise both stay.
				if(mRestoreEditFocus){
					node.setClassName("");
					node.setContentDescription(" ");
				}else{
					if(child.mStatus.contains("FOCUSED")&&child.mIsReadOnly == 0){
						int descriptionId = mHost.getResources().getIdentifier("editing_description", "string", mHost.getContext().getPackageName());
						CharSequence description = mHost.getContext().getString(descriptionId, contents);
						node.setClassName("");
						node.setContentDescription(description);
					}
				}
			}
			else if(child.mRole.equals("LINK")){
				int descriptionId = mHost.getResources().getIdentifier("link_description", "string", mHost.getContext().getPackageName());
				CharSequence description = mHost.getContext().getString(descriptionId,contents);
				node.setContentDescription(description);
			}
			else if (child.mRole.equals("EDITTEXT")) {
				int descriptionId = -1;
				// mStatus exactly "DELETE" picks the delete wording and any other value the insert
				// wording, with a value of one space read out as the spacebar string.
				if(child.mStatus.equals("DELETE")){
					descriptionId = mHost.getResources().getIdentifier("editing_delete_description", "string", mHost.getContext().getPackageName());
				}else{
					descriptionId = mHost.getResources().getIdentifier("editing_insert_description", "string", mHost.getContext().getPackageName());
				}
				String contentValue = child.mValue;
				if(child.mValue.equals(" ")){
					int id = mHost.getResources().getIdentifier("spacebar", "string", mHost.getContext().getPackageName());
					contentValue = mHost.getContext().getString(id);
				}
				CharSequence description = mHost.getContext().getString(descriptionId, contentValue);
				node.setClassName("");
				node.setContentDescription(description);
				// Marking the description "(null)" makes populateEventForVirtualViewId skip it for
				// this element until the next update.
				virtualView.mDescription="(null)";
			}
		}
		// Applied after role handling, so it overrides the setEnabled(true) given to radio buttons
		// and check boxes.
		if(virtualView.mStatus.contains("UNAVAILABLE")) {
			node.setEnabled(false);
		}
		node.setBoundsInParent(child.mRect);
	}

	@Override
	protected boolean performActionForVirtualViewId(int virtualViewId,
			int action, Bundle arguments) 
	{
		TalrifenView talrifenView = ((TalrifenView.TalrifenSurfaceView) mHost).getTalrifenView();
		// Previous and next send native gesture codes 0 and 1, then ask the window manager to
		// refocus this view; action 0 on a BROWSER element refocuses its wrapper when the native
		// side returns a nonzero handle.
		if (AccessibilityNodeInfo.ACTION_PREVIOUS_HTML_ELEMENT == action) {
			Log.d(LOG_TAG,"ACTION_PREVIOUS_HTML_ELEMENT");
			talrifenView.nativeAccessibilityGesture(0);
			TalrifenWindowManager.getInstance().requestAccessibilityFocus(talrifenView.getHandle());
		} else if (AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT == action) {
			Log.d(LOG_TAG,"ACTION_NEXT_HTML_ELEMENT");
			talrifenView.nativeAccessibilityGesture(1);
			TalrifenWindowManager.getInstance().requestAccessibilityFocus(talrifenView.getHandle());
		} else if(0 == action && virtualView.mRole != null && virtualView.mRole.equals("BROWSER")) {
			long wrapperHandle= TalrifenElementUtils.nativeGetWrapperHandleFromControlNode(virtualView.mHandle);
			if(wrapperHandle != 0) {
				TalrifenWindowManager.getInstance().requestAccessibilityFocus(wrapperHandle);
			}
		}
		// Any action clears restore mode, and false is returned in every case.
		mRestoreEditFocus = false;
		return false;
	}
	
	private void syncVirtualViewBoundRect() {
		// mRect is null until an element has been parsed, and then there are no bounds to refresh.
		if(virtualView.mRect != null)
		{	
			Rect rt = TalrifenElementUtils.getRealBoundRect(virtualView.mHandle);
			virtualView.updateBoundRect(rt);
		}
			
	}

	public void parseAndExcute(int eventType, String jsonAccessibilityInfo) {
		boolean sendNotifyFlag = false;
		// Focus, view focus, focus cleared, text changed and type 0 refresh the VirtualView and
		// notify; a click refreshes but notifies only when the new status contains FOCUSED; a
		// scroll sends a scroll event, resyncs the bounds and invalidates the root with no notify;
		// other types are ignored.
		if(eventType==AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
			sendNotifyFlag = true;
			updateVirtualView(jsonAccessibilityInfo, eventType);
		} else if (eventType==AccessibilityEvent.TYPE_VIEW_FOCUSED) {
			sendNotifyFlag = true;
			updateVirtualView(jsonAccessibilityInfo, eventType);
		}else if (eventType==AccessibilityEvent.TYPE_VIEW_CLICKED) {
			updateVirtualView(jsonAccessibilityInfo, eventType);
			if(virtualView.mStatus != null && virtualView.mStatus.contains("FOCUSED")) {
				sendNotifyFlag = true;
			}
		} else if (eventType==AccessibilityEvent.TYPE_VIEW_SCROLLED) {
			scrollPositionChanged(jsonAccessibilityInfo);
			syncVirtualViewBoundRect();
			invalidateRoot();
		} else if(eventType==AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
			sendNotifyFlag = true;
			updateVirtualView(jsonAccessibilityInfo, eventType);
		} else if(eventType==0) {
			sendNotifyFlag = true;
			updateVirtualView(jsonAccessibilityInfo, eventType);
		} else if(eventType==AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) {
			sendNotifyFlag = true;
			updateVirtualView(jsonAccessibilityInfo, eventType);
		}

		if(sendNotifyFlag) {
			Message msg = new Message();
			msg.what = SEND_NOTIFY;
			msg.arg1 = virtualView.mId;
			
			// A pending notification is replaced, so a burst of updates within 20 ms collapses
			// into one notification for the last id captured in arg1.
			if(mHandler.hasMessages(SEND_NOTIFY)) {
				mHandler.removeMessages(SEND_NOTIFY);
			}
			mHandler.sendMessageDelayed(msg, 20);
		}

	}

	private static final int SEND_NOTIFY = 0;
	private static final int SEND_RESET_SCROLL = 1;
	/**
	 * Static, so it is shared by all helpers in the process; only the first notification of any
	 * instance also sends a focus event from the surface view.
	 */
	private static boolean firstAccessibilityEvent = true;
	
	/**
	 * NotifyEventHandler uses the no-argument Handler constructor, so its messages run on the
	 * looper of the thread that built this helper.
	 */
	private final NotifyEventHandler mHandler = new NotifyEventHandler(this);
		
    private class NotifyEventHandler extends Handler {
    	private final WeakReference<TalrifenViewAccessHelper> mHelper;

		public NotifyEventHandler(TalrifenViewAccessHelper talrifenAccessHelper) {
			mHelper = new WeakReference<TalrifenViewAccessHelper>(talrifenAccessHelper);
		}
        
		@Override
        public void handleMessage(Message msg) {
			TalrifenView talrifenView = ((TalrifenView.TalrifenSurfaceView) mHost).getTalrifenView();
			TalrifenViewAccessHelper helper = mHelper.get();
			// SEND_NOTIFY uses the id captured when the message was queued, not the current one;
			// SEND_RESET_SCROLL passes the text id captured by resetScroll.
			if(msg.what == SEND_NOTIFY) {
				int virtualViewId = msg.arg1;

				if(firstAccessibilityEvent == true) {
					firstAccessibilityEvent = false;
					TalrifenView.TalrifenSurfaceView surfaceview = ((TalrifenView.TalrifenSurfaceView) mHost).getTalrifenSurfaceview();
					surfaceview.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
				}
				helper.notifyAccessibilityEvent(virtualViewId);
			} else if(msg.what == SEND_RESET_SCROLL) {
				String textId = (String)msg.obj;
				talrifenView.resetScroll(textId);
			}
        }
    };
	
	public void requestAccessibilityFocus() {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				// mId is read when the runnable runs, so a posted request uses whichever element
				// is current at that time.
				notifyAccessibilityEvent(virtualView.mId);
			}
		});
	}
	public void requestAccessibilityFocusOnly() {
		// With an empty label, the next node built takes its text from the name alone.
		virtualView.mLabel = "";
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				notifyAccessibilityEvent(virtualView.mId);
			}
		});
	}
	public void setRestoreEditFocus(boolean value){
		mRestoreEditFocus = value;
	}
	
	/**
	 * Debounced like notifications: a pending reset is replaced, and only the last one runs 200 ms
	 * later; nothing is sent before an element with a text id has been parsed.
	 */
	public void resetScroll() {
		if(virtualView.mTextId == null)
			return;

		Message msg = new Message();
		msg.what = SEND_RESET_SCROLL;
		msg.obj = virtualView.mTextId;
			
		if(mHandler.hasMessages(SEND_RESET_SCROLL)) {
			mHandler.removeMessages(SEND_RESET_SCROLL);
		}
		mHandler.sendMessageDelayed(msg, 200);
	}

	private void updateVirtualView(String jsonString, int eventType) {
		try {
			// Every key read below must be present; a missing key or malformed JSON throws
			// JSONException, which is logged and leaves the VirtualView unchanged, because
			// updateValue runs only after all reads.
			JSONObject jsonObj = new JSONObject(jsonString);

			long handle  = jsonObj.getLong("handle");
			String textID = jsonObj.getString("elementId");
			String name = jsonObj.getString("name");
			String label = jsonObj.getString("label");
			String value = jsonObj.getString("value");
			String role = jsonObj.getString("role");
			String status = jsonObj.getString("status");
			String inputText = jsonObj.getString("inputText");
			String description = jsonObj.getString("description");

			// Coordinates are divided by the native X scale on both axes and rounded outward, with
			// floor for the top-left and ceil for the bottom-right; at scale 2.0, x1 101 and x2
			// 201 give 50 and 101.
			Rect rect = new Rect(
					(int) Math.round(Math.floor(jsonObj.getInt("x1") * (1.0/TalrifenElementUtils.getNativeWindowScaleX()))),
					(int) Math.round(Math.floor(jsonObj.getInt("y1") * (1.0/TalrifenElementUtils.getNativeWindowScaleX()))),
					(int) Math.round(Math.ceil(jsonObj.getInt("x2") * (1.0/TalrifenElementUtils.getNativeWindowScaleX()))),
					(int) Math.round(Math.ceil(jsonObj.getInt("y2") * (1.0/TalrifenElementUtils.getNativeWindowScaleX())))
					);
			int listMax = jsonObj.getInt("listMax");
			int listIndex = jsonObj.getInt("listIndex");
			int isReadOnly = jsonObj.getInt("isReadOnly");
			virtualView.updateValue(textID, name, label, value, role, status, inputText, description, rect, handle, listMax, listIndex, isReadOnly, eventType);
		}
		catch (org.json.JSONException e) {
			Log.e(LOG_TAG, "Json String parsing error!");
		}
	}

	private void scrollPositionChanged(String jsonString) {
		try {
			JSONObject jsonObj = new JSONObject(jsonString);

			// Here the scale multiplies: x1 and y1 give the scroll position and x2 and y2 the
			// maximum, so at scale 2.0 an x1 of 40 becomes scrollX 80.
			int scrollPosX = (int) Math.round(jsonObj.getInt("x1") * TalrifenElementUtils.getNativeWindowScaleX());
			int scrollPosY = (int) Math.round(jsonObj.getInt("y1") * TalrifenElementUtils.getNativeWindowScaleX());
			int scrollMaxX = (int) Math.round(jsonObj.getInt("x2") * TalrifenElementUtils.getNativeWindowScaleX());
			int scrollMaxY = (int) Math.round(jsonObj.getInt("y2") * TalrifenElementUtils.getNativeWindowScaleX());
			final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_SCROLLED);
			event.setAction(AccessibilityEvent.TYPE_VIEW_SCROLLED);
			event.setScrollable(true);
			event.setMaxScrollX(scrollMaxX);
			event.setMaxScrollY(scrollMaxY);
			event.setScrollX(scrollPosX);
			event.setScrollY(scrollPosY);

			// The event is built on the calling thread and sent through sendEventScrollChanged on
			// the UI thread.
			ThreadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sendEventScrollChanged(event);
				}
			});
		}
		catch (org.json.JSONException e) {
			Log.e(LOG_TAG, "Json String parsing error!");
		}
	}

}
