/*
 * Shows a one-button alert or an OK/Cancel confirm dialog, and when called off the UI thread makes
 * the caller wait until the user answers. Each public call builds a fresh handler holding the
 * dialog content and a closed ConditionVariable. It posts the build-and-show step to the UI thread
 * and blocks on that lock. The handler's click and cancel listeners open the lock and then move
 * accessibility focus back to the focused window. Called on the UI thread, the dialog is shown
 * without waiting.
 */
package com.talrifen.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.talrifen.util.ResourceUtils;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenView;
import com.talrifen.view.TalrifenViewAccessHelper;
import com.talrifen.view.TalrifenWindow;
import com.talrifen.view.TalrifenWindowManager;

public class AlertManager {
	private final static String LOG_TAG				= "AlertManager"; 
	
	/**
	 * Null until createInstance runs; getInstance does not create it.
	 */
	private static AlertManager	INSTANCE			= null;
	
	/**
	 * One handler per alert call, used both as button listener and cancel listener, so either way
	 * of closing the dialog releases the waiter.
	 */
	protected final class AlertHandler implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {		
		private Context context;
		private String title;
		private String message;
		
		private ConditionVariable lock;
		
		AlertHandler(Context context, String title, String message) { 
			this.context = context;
			this.title = title;
			this.message = message;
			
			// A new ConditionVariable starts closed, so block() waits until a listener calls
			// open().
			this.lock = new ConditionVariable();
		}
		
		public Context getContext() {
			return context;
		}

		public String getTitle() {
			return title;
		}

		public String getMessage() {
			return message;
		}
		
		public ConditionVariable getLock() {
			return lock;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Log.i(LOG_TAG, "<alert> onClick");
			// The lock is opened before focus is restored, so a blocked caller may resume while
			// the UI thread is still restoring focus.
			lock.open();
			
			restoreAccessibilityFocus();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			Log.i(LOG_TAG, "<alert> onCancel");
			lock.open();
			
			restoreAccessibilityFocus();
		}
	}
	
	/**
	 * Like AlertHandler but also records which button ended the dialog; result stays false until a
	 * listener sets it.
	 */
	protected final class ConfirmHandler implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		private Context context;
		private String title;
		private String message;
		private String icon;
		
		private ConditionVariable lock;
		
		protected boolean result;
		
		public ConfirmHandler(Context context, String title, String message, String icon) { 
			this.context = context;
			this.title = title;
			this.message = message;
			this.icon = icon;	
			
			lock = new ConditionVariable();
			result = false;
		}

		public Context getContext() {
			return context;
		}

		public String getTitle() {
			return title;
		}

		public String getMessage() {
			return message;
		}

		public String getIcon() {
			return icon;
		}

		public ConditionVariable getLock() {
			return lock;
		}

		public boolean isResult() {
			return result;
		}

		public void setResult(boolean result) {
			this.result = result;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Log.i(LOG_TAG, "<confirm> onClick " + "which = " + which);
			// Only the OK button yields true: a press reports which = BUTTON_POSITIVE (-1) and
			// gives true, while Cancel reports BUTTON_NEGATIVE (-2) and gives false.
			setResult(DialogInterface.BUTTON_POSITIVE == which);
			lock.open();
			
			restoreAccessibilityFocus();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			Log.i(LOG_TAG, "<confirm> onCancel");
			// Back key or touching outside the dialog counts as a refusal.
			setResult(false);
			lock.open();
			
			restoreAccessibilityFocus();
		}
	}
	
	private AlertManager() {
	}
	
	/**
	 * Each call replaces any earlier instance instead of reusing it.
	 */
	public static synchronized AlertManager createInstance() {
		INSTANCE = new AlertManager();
		
		return INSTANCE;
	}

	public static synchronized AlertManager getInstance() {
		return INSTANCE;
	}	
	
	/**
	 * Must run on the UI thread, which alert guarantees. A null or empty title leaves the dialog
	 * without a title bar.
	 */
	private void alert_(AlertHandler handler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(handler.getContext());
        if (handler.getTitle() != null && handler.getTitle().length() > 0) {
            builder.setTitle(handler.getTitle());
        }
        
        builder.setMessage(handler.getMessage());
        // The button label is looked up by resource name; both the button and the cancel path end
        // in the same handler.
        builder.setPositiveButton(ResourceUtils.getInstance().getStringFromResourceName("ok"), handler);
        builder.setOnCancelListener(handler);
        
        final AlertDialog alertDialog = builder.create();
        // Show Dialog
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                    // Set Focus
                    TextView messageView = alertDialog.findViewById(android.R.id.message);
                    if(messageView != null){
                            messageView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                    }
            }
        });
        // show() returns at once; any waiting is done by the caller blocking on the handler's
        // lock.
        alertDialog.show();
	}
	
	public void alert(Context context, final String title, final String message) {
		final AlertHandler handler = new AlertHandler(context, title, message);		
		
		// Blocking here would stall the thread that has to draw the dialog and deliver its clicks,
		// so the UI-thread path returns right after showing.
		if (ThreadUtils.isUiThread()) {
			alert_(handler);
		} else {
			ThreadUtils.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					alert_(handler);
				}
			});
			
			// Waits with no timeout until onClick or onCancel opens the lock.
			handler.getLock().block();
		}
	}
	
	private void confirm_(ConfirmHandler handler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(handler.getContext());
		
		// Set Icon
		String icon = handler.getIcon();
		// icon must not be null, since equals is called on it.
		if (icon.equals("error")) {
			builder.setIcon(android.R.drawable.ic_delete);
		} else if (icon.equals("question")) {
			builder.setIcon(android.R.drawable.ic_menu_help);
		} else if (icon.equals("warning")) {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		} else if (icon.equals("information")) {
			builder.setIcon(android.R.drawable.ic_dialog_info);
		} else {
			// Any name other than the four above gives a dialog with no icon.
			builder.setIcon(null);
		}
		
		// Set Title
        if (handler.getTitle() != null && handler.getTitle().length() > 0) {
            builder.setTitle(handler.getTitle());
        }
        
        builder.setMessage(handler.getMessage());
        builder.setPositiveButton(ResourceUtils.getInstance().getStringFromResourceName("ok"), handler);
        // Cancel goes to the same handler as OK; the which value tells them apart.
        builder.setNegativeButton(ResourceUtils.getInstance().getStringFromResourceName("cancel"), handler);
        builder.setOnCancelListener(handler);
        
        final AlertDialog alertDialog = builder.create();
        // Show Dialog
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                    // Set Focus
                    TextView messageView = alertDialog.findViewById(android.R.id.message);
                    if(messageView != null){
                            messageView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                    }
            }
        });
        alertDialog.show();
	}
	
	public boolean confirm(Context context, final String title, final String message, final String icon) {	
		final ConfirmHandler handler = new ConfirmHandler(context, title, message, icon);
		
		// On the UI thread nothing waits, so the value returned below is the handler's initial
		// false.
		if (ThreadUtils.isUiThread()) {
			confirm_(handler);
		} else {
			ThreadUtils.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					confirm_(handler);
				}
			});
			
			handler.getLock().block();
		}

		// Read only after the lock has opened on the blocking path, so it holds the answer set by
		// the listener.
		return handler.isResult();
	}
	
	/**
	 * Runs only when touch exploration is on and the API level is 16 or later. The focused window
	 * is cast to TalrifenView, so it must be one.
	 */
	private void restoreAccessibilityFocus() {
		if (SystemManager.getAccessbilityStatus()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				TalrifenWindow focusedView = TalrifenWindowManager.getInstance().getFocusedWindow();
				
				if (focusedView != null) {
					TalrifenViewAccessHelper accessHelper = ((TalrifenView) focusedView).getTalrifenViewAccessHelper();
					// Called from the dialog listeners, which run on the UI thread.
					accessHelper.requestAccessibilityFocus();
				}
			}
		}
	}		
}
