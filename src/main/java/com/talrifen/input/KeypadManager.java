/*
 * Connects a custom view to Android's soft keyboard. A show or hide request is first turned into
 * input-type flags, then posted to a handler after a short delay; when the message runs, the
 * handler restarts input and shows or hides the keyboard through InputMethodManager. When the
 * system asks for an input connection, createInputConnection fills EditorInfo from the stored
 * flags and returns one lazily built connection, which is reused afterwards. Composition state and
 * strings are read back through that same connection.
 */
package com.talrifen.input;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.talrifen.util.Constant;
import com.talrifen.view.TalrifenView;

import java.lang.ref.WeakReference;

public class KeypadManager
{
	private static final String LOG_TAG = "KeypadManager";

	private TalrifenView linkedView;
	private CustomBaseInputConnection customBaseInputConnection = null;
	private Context _ctx = null;
	private int keypadProperty = 0;

	/**
	 * Delay in milliseconds before a queued show or hide takes effect; an opposite request made
	 * within this window cancels the pending one.
	 */
	private static int MESSAGE_DELAY = 100;
	private static int KEYPAD_SHOW_MESSAGE = 0;
	private static int KEYPAD_HIDE_MESSAGE = 1;
	
    /**
     * Overwritten by each constructor call, so getInstance returns null until a manager exists and
     * then returns the newest one.
     */
    private static KeypadManager INSTANCE;
    /**
     * Static, so every manager shares it; it records the last requested state (true after a show
     * request, false after a hide), not whether the keyboard is really on screen.
     */
    private static boolean bToggle = false;

	private static class KeypadToggleHandler extends Handler
	{

		/**
		 * A weak reference stops a queued message from keeping the manager alive; a message that
		 * arrives after the manager is collected is dropped.
		 */
		private final WeakReference<KeypadManager> mManager;

		/** ctor */
		public KeypadToggleHandler(KeypadManager manager)
		{
			mManager = new WeakReference<KeypadManager>(manager);
		}

		@Override
		public void handleMessage(Message msg)
		{
			KeypadManager manager = mManager.get();
			if (manager == null)
				return;
			
			if (msg.what == KEYPAD_SHOW_MESSAGE) 
			{
				// arg1 carries showKeyboard: 1 shows the keyboard, and any other value keeps input
				// enabled but hides the keyboard.
				manager.toggleKeypad(true, msg.arg1 == 1);
			}
			else if (msg.what == KEYPAD_HIDE_MESSAGE) 
			{
				manager.toggleKeypad(false, false);
			}
		}
	}

	private final KeypadToggleHandler mHandler = new KeypadToggleHandler(this);

	public KeypadManager(Context context, TalrifenView view)
	{
		_ctx = context;
		linkedView = view;
		
		INSTANCE = this;
	}
	
	public static KeypadManager getInstance()
	{
		return INSTANCE;
	}
	
	/**
	 * Called when the system builds an input connection for the view; the default input method is
	 * read again on each call.
	 */
	public CustomBaseInputConnection createInputConnection(EditorInfo outAttrs)
	{
		String keyboardName = getKeypadName();
		if(keyboardName.equals("com.android.hsm.sip/.SIPSoftKeyboard"))
		{
			// For this one input method, phone input is used whatever flags are stored.
			outAttrs.inputType = InputType.TYPE_CLASS_PHONE;
		}
		else
		{
			outAttrs.inputType = getKeypadProperty();	
		}
		// IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its full-screen editing UI.
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_MASK_ACTION;

		// Created once and reused for each later request, so its state carries across input
		// restarts.
		if (customBaseInputConnection == null)
			customBaseInputConnection = new CustomBaseInputConnection(linkedView, false);

		return customBaseInputConnection;
	}

	public void showSoftInputKeypad(boolean enableInput, int imeMode, int inputType)
	{
		// Convenience overload in which showing the keyboard follows enableInput.
		showSoftInputKeypad(enableInput, imeMode, inputType, enableInput);
	}

	public void showSoftInputKeypad(boolean enableInput, int imeMode, int inputType, boolean showKeyboard)
	{
		// The flags must be stored before the handler calls restartInput, because that restart
		// makes the system call createInputConnection again, and that call reads them.
		setKeypadProperty(imeMode, inputType);

		Message msg = new Message();
		
		if (enableInput) 
		{
			bToggle = true;
			msg.what = KEYPAD_SHOW_MESSAGE;
			msg.arg1 = (showKeyboard ? 1 : 0);
			
			// Dropping a pending hide means a fast hide-then-show ends with the keyboard shown.
			if (mHandler.hasMessages(KEYPAD_HIDE_MESSAGE))
				mHandler.removeMessages(KEYPAD_HIDE_MESSAGE);

			mHandler.sendMessageDelayed(msg, MESSAGE_DELAY);
		}
		else 
		{
			bToggle = false;
			msg.what = KEYPAD_HIDE_MESSAGE;
			msg.arg1 = (showKeyboard ? 1 : 0);
			
			if (mHandler.hasMessages(KEYPAD_SHOW_MESSAGE))
				mHandler.removeMessages(KEYPAD_SHOW_MESSAGE);

			mHandler.sendMessageDelayed(msg, MESSAGE_DELAY);
			
			// The reset happens at once, while the hide itself waits for the delayed message.
			resetSoftInputKeyboard();
		}
	}

	private void toggleKeypad(boolean enableInput, boolean showKeyboard)
	{
		InputMethodManager imm = (InputMethodManager) _ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (enableInput)
		{
			if (customBaseInputConnection != null)
				customBaseInputConnection.setKeyboardName(getKeypadName()); 

			// Input is restarted before the keyboard is shown, so the keyboard picks up the new
			// input type.
			imm.restartInput(linkedView);			

			if (showKeyboard) 
			{
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
				linkedView.getRenderer().scrollTalrifenView();
			}
			else
			{
				imm.hideSoftInputFromWindow(linkedView.getWindowToken(), 0);	
			}
		}
		else
		{
			if (customBaseInputConnection != null)
				customBaseInputConnection.close();

			imm.hideSoftInputFromWindow(linkedView.getWindowToken(), 0);
		}
	}
	
	private String getKeypadName()
	{
		// Gives the component ID of the user's default input method from secure settings.
		String keyboardName = Settings.Secure.getString(_ctx.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		Log.d(LOG_TAG, "Keyboard name: " + keyboardName);

		return keyboardName;
	}

	public void setKeypadName()
	{
		if (customBaseInputConnection != null)
			customBaseInputConnection.setKeyboardName(getKeypadName());
	}
	
	/**
	 * Example: imeMode CY_IMM_PASSWORD with CY_INPUT_NUMBER set in inputType gives
	 * TYPE_CLASS_PHONE | TYPE_TEXT_FLAG_NO_SUGGESTIONS, because the number check replaces the
	 * whole value.
	 */
	private void setKeypadProperty(int imeMode, int inputType)
	{
		if (imeMode == Constant.CY_IMM_ALPHA || imeMode == Constant.CY_IMM_ALPHA_FULL)
		{
			keypadProperty = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}
		else if (imeMode == Constant.CY_IMM_PASSWORD)
		{
			keypadProperty = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}
		else
		{
			keypadProperty = InputType.TYPE_CLASS_TEXT;
		}

		if (imeMode == Constant.CY_IMM_PASSWORD)
			linkedView.getClipboardContextMenu().setPassword(true);
		else
			linkedView.getClipboardContextMenu().setPassword(false);
		
		// This is an assignment, not an OR, so the class and variation set by the mode checks are
		// thrown away.
		if ((inputType & Constant.CY_INPUT_NUMBER) > 0)
		{
			keypadProperty = InputType.TYPE_CLASS_PHONE;
		}

		if ((inputType & Constant.CY_INPUT_MASK) > 0)
		{
			keypadProperty = keypadProperty | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
		}
		
        // Added last so that every outcome carries it.
        keypadProperty |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
	}

	private int getKeypadProperty()
	{
		return keypadProperty;
	}

	public void forceFinishIfComposing()
	{
		// Only when the connection reports composing text is the pending text committed and input
		// restarted.
		if (isComposing())
		{
			endComposing();
			resetSoftInputKeyboard();
		}
	}

	public void resetSoftInputKeyboard()
	{
		if (customBaseInputConnection != null)
			customBaseInputConnection.reset();

		InputMethodManager imm = (InputMethodManager) _ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.restartInput(linkedView);
	}
	
	public void clearEditable()
	{
		InputMethodManager imm = (InputMethodManager) _ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.restartInput(linkedView);		
	}

	public boolean isComposing()
	{
		// False until createInputConnection has created the connection; otherwise true only when
		// its last status is SetComposingText.
		if (customBaseInputConnection != null)
		{
			if (customBaseInputConnection.getStatus() == CustomBaseInputConnection.Status.SetComposingText)
				return true;
			else
				return false;
		}
		return false;
	}

	public void endComposing()
	{
		customBaseInputConnection.finishComposingText();
	}

	public boolean isVisible()
	{
		int rootViewHeight = linkedView.getRootView().getHeight();
		Rect rect = new Rect();
		linkedView.getWindowVisibleDisplayFrame(rect);

		// the keypad is taken as shown when it covers a large part of the root view
		int diffHeight = rootViewHeight - rect.height();

		// Example: a root height of 1920 and a visible frame of 1180 give 740, which is above 200,
		// so the keypad counts as visible.
		if (diffHeight > 200)
			return true;
		else 
			return false;
	}

	/**
	 * These getters pass straight to the connection, so createInputConnection must already have
	 * run.
	 */
	public int[] getCompAttr()
	{
		return customBaseInputConnection.getCompAttr();
	}
	
	public String getCompStr()
	{
		return customBaseInputConnection.getCompStr();
	}

	public String getResultStr()
	{
		return customBaseInputConnection.getResultStr();
	}
		
	public int getCursorPos()
	{
		return customBaseInputConnection.getCursorPos();
	}
	
	public void completeCompositeChar()
	{
		customBaseInputConnection.completeCompositeChar();
	}
	
	/**
	 * Returns the static request flag that all managers share, not whether the keyboard is on
	 * screen.
	 */
	public boolean getToggle() {
		return bToggle;
	}

	public void setToggle(boolean toggle) {
		bToggle = toggle;
	}
}
