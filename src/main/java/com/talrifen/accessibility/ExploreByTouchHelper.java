/*
 * Maps hover, focus and action requests for one host view onto integer virtual view ids that a
 * subclass supplies. dispatchHoverEvent asks the subclass which id lies under the pointer and
 * sends hover enter and exit events for it. Accessibility services ask for nodes and actions
 * through a NodeProvider that is created on first request. That provider builds nodes with
 * createNode and sends focus actions back through notifyAccessibilityEvent. The hovered and
 * focused ids are the shared state, and each event goes through the host's parent.
 */
package com.talrifen.accessibility;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Exposes virtual accessibility nodes over a view whose content another party draws (the
 * engine's surface). Subclasses say which virtual view lies under a hover, which ones are
 * visible, and fill their events and nodes.
 */
public abstract class ExploreByTouchHelper extends AccessibilityDelegateCompat {
	/** The id of the host view itself. */
	public static final int HOST_ID = View.NO_ID;
	/** No virtual view. */
	public static final int INVALID_ID = Integer.MIN_VALUE;

	private final View mHost;
	private final AccessibilityManager mManager;
	/**
	 * The virtual view holding accessibility focus, or INVALID_ID when none does; createNode reads
	 * it to choose between the focus and clear-focus actions.
	 */
	private int mFocusedVirtualViewId = INVALID_ID;
	/**
	 * The last hovered virtual view, kept so that an exit event can be sent for it when the
	 * pointer moves on.
	 */
	private int mHoveredVirtualViewId = INVALID_ID;
	private NodeProvider mNodeProvider;

	public ExploreByTouchHelper(View host) {
		mHost = host;
		mManager = (AccessibilityManager) host.getContext().getSystemService(android.content.Context.ACCESSIBILITY_SERVICE);
	}

	protected abstract int getVirtualViewIdAt(MotionEvent event, float x, float y);

	protected abstract void getVisibleVirtualViewIds(List<Integer> virtualViewIds);

	protected abstract void populateEventForVirtualViewId(int virtualViewId, AccessibilityEvent event);

	protected abstract void populateNodeForVirtualViewId(int virtualViewId, AccessibilityNodeInfoCompat node);

	protected abstract boolean performActionForVirtualViewId(int virtualViewId, int action, Bundle arguments);

	@Override
	public AccessibilityNodeProviderCompat getAccessibilityNodeProvider(View host) {
		if (mNodeProvider == null) {
			mNodeProvider = new NodeProvider();
		}
		return mNodeProvider;
	}

	/**
	 * Turns a hover over the host into hover events of the virtual view under it. Returns true
	 * when the hover was handled.
	 */
	public boolean dispatchHoverEvent(MotionEvent event) {
		// Hover is handled only while accessibility and touch exploration are both on; otherwise
		// false lets the host treat the event as usual.
		if (mManager == null || !mManager.isEnabled() || !mManager.isTouchExplorationEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_HOVER_MOVE:
		case MotionEvent.ACTION_HOVER_ENTER:
			int virtualViewId = getVirtualViewIdAt(event, event.getX(), event.getY());
			if (virtualViewId != INVALID_ID) {
				updateHoveredVirtualView(virtualViewId);
			}
			// A hover outside every virtual view is reported as not handled and leaves the hovered
			// id as it was.
			return virtualViewId != INVALID_ID;
		case MotionEvent.ACTION_HOVER_EXIT:
			getVirtualViewIdAt(event, event.getX(), event.getY());
			if (mHoveredVirtualViewId != INVALID_ID) {
				updateHoveredVirtualView(INVALID_ID);
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	/**
	 * Tells accessibility services that the virtual views changed.
	 */
	public void invalidateRoot() {
		sendEventForVirtualView(HOST_ID, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
	}

	/**
	 * Moves accessibility focus to the virtual view and announces it.
	 */
	public void notifyAccessibilityEvent(int virtualViewId) {
		// Focus on the previously focused view is cleared first, and the host is invalidated so
		// that it can redraw for the new focus.
		if (mFocusedVirtualViewId != virtualViewId && mFocusedVirtualViewId != INVALID_ID) {
			sendEventForVirtualView(mFocusedVirtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
		}
		mFocusedVirtualViewId = virtualViewId;
		mHost.invalidate();
		sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
	}

	/**
	 * Sends a scroll event of the host, filled by the caller.
	 */
	public void sendEventScrollChanged(AccessibilityEvent event) {
		event.setSource(mHost);
		requestSendAccessibilityEvent(event);
	}

	/**
	 * Does nothing when the id is unchanged, so moving within one virtual view sends no events.
	 * Enter is sent before exit, and sendEventForVirtualView drops INVALID_ID, so a first hover
	 * sends only enter and a hover exit sends only exit.
	 */
	private void updateHoveredVirtualView(int virtualViewId) {
		if (mHoveredVirtualViewId == virtualViewId) {
			return;
		}
		int previous = mHoveredVirtualViewId;
		mHoveredVirtualViewId = virtualViewId;
		sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
		sendEventForVirtualView(previous, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
	}

	private boolean sendEventForVirtualView(int virtualViewId, int eventType) {
		if (virtualViewId == INVALID_ID || mManager == null || !mManager.isEnabled()) {
			return false;
		}
		AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
		// The host view initialises its own events. For virtual views, class, package and source
		// are set here before the subclass fills the event.
		if (virtualViewId == HOST_ID) {
			mHost.onInitializeAccessibilityEvent(event);
		} else {
			event.setEnabled(true);
			event.setClassName(mHost.getClass().getName());
			event.setPackageName(mHost.getContext().getPackageName());
			event.setSource(mHost, virtualViewId);
			populateEventForVirtualViewId(virtualViewId, event);
		}
		return requestSendAccessibilityEvent(event);
	}

	private boolean requestSendAccessibilityEvent(AccessibilityEvent event) {
		ViewParent parent = mHost.getParent();
		// Returns false, and so sends nothing, while the host has no parent.
		return parent != null && parent.requestSendAccessibilityEvent(mHost, event);
	}

	private AccessibilityNodeInfoCompat createNode(int virtualViewId) {
		// The host node lists the visible virtual ids as its children, in the order the subclass
		// gives them.
		if (virtualViewId == HOST_ID) {
			AccessibilityNodeInfoCompat host = AccessibilityNodeInfoCompat.obtain(mHost);
			mHost.onInitializeAccessibilityNodeInfo(host.unwrap());
			List<Integer> ids = new ArrayList<Integer>();
			getVisibleVirtualViewIds(ids);
			for (Integer id : ids) {
				host.addChild(mHost, id);
			}
			return host;
		}
		AccessibilityNodeInfoCompat node = AccessibilityNodeInfoCompat.obtain();
		node.setEnabled(true);
		node.setClassName(mHost.getClass().getName());
		// Empty bounds are set before the subclass fills the node, so a node it gives no bounds
		// still has some. Package, source and parent are set afterwards, so the subclass cannot
		// change them.
		node.setBoundsInParent(new Rect());
		populateNodeForVirtualViewId(virtualViewId, node);
		node.setPackageName(mHost.getContext().getPackageName());
		node.setSource(mHost, virtualViewId);
		node.setParent(mHost);
		if (mFocusedVirtualViewId == virtualViewId) {
			node.setAccessibilityFocused(true);
			node.addAction(AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
		} else {
			node.setAccessibilityFocused(false);
			node.addAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
		}
		Rect bounds = new Rect();
		node.getBoundsInParent(bounds);
		int[] location = new int[2];
		mHost.getLocationOnScreen(location);
		// Parent bounds become screen bounds by adding the host's screen position minus its
		// scroll. Example: a host at (100, 200) scrolled by (0, 50), with node left 10 and top 20,
		// gives screen left 110 and top 170.
		bounds.offset(location[0] - mHost.getScrollX(), location[1] - mHost.getScrollY());
		node.setBoundsInScreen(bounds);
		return node;
	}

	private class NodeProvider extends AccessibilityNodeProviderCompat {
		@Override
		public AccessibilityNodeInfoCompat createAccessibilityNodeInfo(int virtualViewId) {
			return createNode(virtualViewId);
		}

		@Override
		public boolean performAction(int virtualViewId, int action, Bundle arguments) {
			// Actions on the host go to the view itself. Focus and clear-focus on virtual views
			// are handled here and return true even when nothing changes, and every other action
			// goes to the subclass.
			if (virtualViewId == HOST_ID) {
				return androidx.core.view.ViewCompat.performAccessibilityAction(mHost, action, arguments);
			}
			if (action == AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS) {
				if (mFocusedVirtualViewId != virtualViewId) {
					notifyAccessibilityEvent(virtualViewId);
				}
				return true;
			}
			if (action == AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
				if (mFocusedVirtualViewId == virtualViewId) {
					mFocusedVirtualViewId = INVALID_ID;
					sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
				}
				return true;
			}
			return performActionForVirtualViewId(virtualViewId, action, arguments);
		}
	}
}
