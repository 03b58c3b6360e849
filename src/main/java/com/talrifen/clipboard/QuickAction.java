/*
 * Builds a popup window from a layout and container that are looked up by name at run time, adds
 * one button per action item, and shows the popup centred at the top of the anchor's window. A
 * button click reports the item's position and action id to the registered listener and then
 * dismisses the popup. Dismissing also fires any dismiss listener set on the window.
 */
package com.talrifen.clipboard;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of clipboard actions (layout "clipboard_view", its buttons in "clipboard_actions")
 * shown at a view.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private final Context context;
	private final View rootView;
	private final ViewGroup actions;
	private final PopupWindow window;
	private final List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener itemClickListener;

	public QuickAction(Context context) {
		this.context = context;
		String packageName = context.getPackageName();
		// The layout and the container id are resolved by name in the app's own package through
		// getIdentifier, not through generated resource ids.
		rootView = LayoutInflater.from(context).inflate(
				context.getResources().getIdentifier("clipboard_view", "layout", packageName), null);
		actions = rootView.findViewById(
				context.getResources().getIdentifier("clipboard_actions", "id", packageName));
		window = new PopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem item) {
		// The position is read before the add, so the first item gets 0, the second 1, and so on.
		// The click handler keeps that value.
		final int pos = actionItems.size();
		actionItems.add(item);
		Button button = new Button(context);
		button.setText(item.getTitle());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(QuickAction.this, pos, item.getActionId());
				}
				// The popup is dismissed after the listener runs, and it is dismissed even when no
				// listener is set.
				dismiss();
			}
		});
		actions.addView(button);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnDismissListener(final OnDismissListener listener) {
		// Each call replaces the window's earlier dismiss listener. The listener passed in must
		// not be null, because dismissing the popup calls it directly.
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				listener.onDismiss();
			}
		});
	}

	/**
	 * The popup's measured height, known before it is shown.
	 */
	public int getHeight() {
		// UNSPECIFIED lets the view take its natural size, so the height covers only the buttons
		// added so far.
		rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		return rootView.getMeasuredHeight();
	}

	public void show(View anchor) {
		window.showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	public void dismiss() {
		window.dismiss();
	}
}
