/*
 * Turns the callbacks that Android input methods make on an input connection into Win32-style
 * keyboard and IME messages, and sends them to the target view through imeAction. Each callback
 * records its kind in status, and later callbacks use that record to decide what to send.
 * sendKeyEvent in particular sends different messages for the same key depending on whether a
 * composition, a commit or a delete came before it. The view reads back the composition through
 * getCompStr and getCompAttr, and the finished text through getResultStr, after it receives a
 * composition message. Some branches apply only for particular keyboard component names, set
 * through setKeyboardName, or for particular device models.
 */
package com.talrifen.input;

import android.os.Build;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

import com.talrifen.common.SystemManager;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;
import com.talrifen.view.TalrifenView;

import java.util.HashMap;

// Message ids passed to imeAction use Win32 values:
// 256 key down, 257 key up, 258 char, 269 start composition, 271 composition.
public class CustomBaseInputConnection extends BaseInputConnection {
	private static final String LOG_TAG = "CustomBaseInputConnection";

	private TalrifenView targetView;
	/**
	 * Compared against specific input method component names to turn on per-keyboard handling; the
	 * empty default matches none of them.
	 */
	private String keyboardName = "";

	/**
	 * Text the view collects through getResultStr after a result-string composition message; it is
	 * set before each such message is sent.
	 */
	private String resultText = "";
	/**
	 * The current composition; its length also gives the caret that getCompAttr reports.
	 */
	private String composingText = "";
	/**
	 * The last text committed while no composition was open; sendKeyEvent builds key messages from
	 * its first character.
	 */
	private String commitText   = "";
	/**
	 * Number of characters the view should remove before applying a composition, sent as the
	 * message's second argument; it is reset after each message that uses it.
	 */
	private int deleteCount = 0;
	/**
	 * Key code of the previous sendKeyEvent call, used to tell a release that follows a left shift
	 * from other releases.
	 */
	private int lastPrevSendkeycode = 0;
	/**
	 * Together with enterComposingRegion, this lets the next setComposingText add the previous
	 * composition's length to deleteCount, so that composition is replaced rather than kept.
	 */
	private String lastComposingText = "";
	private boolean enterComposingRegion = false;
	private static boolean bDebug	= false;

	// Characters mapped to Win32 virtual key codes
	private static final HashMap<Character, Integer > keycodeMap = new HashMap<Character, Integer>() {
		{
			put(';', 186 );
			put(':', 186 );
			put('=', 187 );
			put('+', 187 );
			put('~', 192 );
			put('!', 49 );
			put('@', 50 );
			put('#', 51 );
			put('$', 52 );
			put('%', 53 );
			put('^', 54 );
			put('&', 55 );
			put('*', 56 );
			put('(', 57 );
			put(')', 48 );
			put('_', 189 );
			put('<', 188 );
			put('-', 189 );
			put('>', 190 );
			put('/', 191 );
			put('?', 191 );
			put('`', 192 );
			put('[', 219 );
			put('{', 219 );
			put('\\',220 );
			put('|', 220 );
			put(']', 221 );
			put('}', 221 );
			put('"', 222 );
			put('\'', 222 );
			put(',', 188 );
			put('.', 190 );
			put('0', 48 );
			put('1', 49 );
			put('2', 50 );
			put('3', 51 );
			put('4', 52 );
			put('5', 53 );
			put('6', 54 );
			put('7', 55 );
			put('8', 56 );
			put('9', 57 );
			put(' ', 32 );
		}
	};

	/**
	 * Records which input-connection callback ran last; most methods branch on it before acting.
	 */
	public enum Status {
		CommitText,
		SendKeyEvent,
		SetComposingText,
		FinishComposingText,
		DeleteSurroundingText,
		ComposingRegion,
		NONE,
	};

	Status status = Status.NONE;
	CustomBaseInputConnection(TalrifenView targetView, boolean fullEditor) {
		super(targetView, fullEditor);
		this.targetView = targetView;
	}

	public void setKeyboardName(String name){
		this.keyboardName = name;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * An open composition is ended by sending its result before the status is cleared; deleteCount
	 * is cleared in every case.
	 */
	public void reset(){
		DebugLog(bDebug, "Enter reset()");
		this.deleteCount = 0;

		if(status == Status.SetComposingText){
			targetView.imeAction( Constant.WM_IME_COMPOSITION, 0, Constant.GCS_RESULTSTR);
		}

		status = Status.NONE;
	}

	/**
	 * Unlike reset, this leaves deleteCount and any status other than an open composition
	 * unchanged.
	 */
	public void close(){
		DebugLog(bDebug, "Enter close()");
		if(status == Status.SetComposingText){
			targetView.imeAction( Constant.WM_IME_COMPOSITION, 0, Constant.GCS_RESULTSTR);
			status = Status.NONE;
		}
	}

	/**
	 * Both ends equal the composition length, so the view sees a caret at the end with no
	 * selection; for example "abc" gives [3, 3].
	 */
	public int[] getCompAttr(){
		int[] pos = new int[2];
		pos[0] = composingText.length();
		pos[1] = composingText.length();

		DebugLog(bDebug, "getCompAttr() Start : " + pos[0] + " End : " + pos[1]);

		return pos;
	}

	public String getCompStr(){
		DebugLog(bDebug, "getCompStr: " + composingText);
		return composingText;
	}

	public String getResultStr(){
		String endCompositionText = resultText;
		resultText = ""; // result text is cleared once it has been read
		return endCompositionText;
	}

	/**
	 * Always 0, whatever the composition holds.
	 */
	public int getCursorPos(){
		return 0;
	}

	/**
	 * Drops the state and clears the keypad's editable without sending any message to the view.
	 */
	public void completeCompositeChar(){
		DebugLog(bDebug, "completeCompositeChar");
		status = Status.NONE;

		KeypadManager.getInstance().clearEditable();
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition) {
		boolean ret = false;

		// While composing, the committed text becomes both the result and the composition; an
		// empty commit ends the composition, with its message placed between a down and an up of
		// key code 229.
		if(status == Status.SetComposingText){
			resultText = text.toString();
			composingText = text.toString();
			if(text.length() < 1){
				targetView.imeAction(Constant.WM_KEYDOWN, 229, 0);
				targetView.imeAction( Constant.WM_IME_COMPOSITION, 0, 24);
				targetView.imeAction(Constant.WM_KEYUP, 229, 0);
				status = Status.NONE;
			}
		} else if(status == Status.DeleteSurroundingText){
			resultText = text.toString();
		}else{
			commitText = text.toString();
			status = Status.CommitText;
		}

		printStatus("1commitText", text.toString());

		try{
			// Only a commit stored by the last branch above counts; the first two leave commitText
			// as it was from an earlier commit. On API 24 and later a newline is turned into key
			// events instead of going to the editable.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && status == Status.CommitText && commitText.equals("\n")){
				sendCurrentText(commitText);
				ret = true;
			} else {
				ret = super.commitText(text, newCursorPosition);
			}
		} catch(IndexOutOfBoundsException e){
			Log.e(LOG_TAG, "IndexOutOfBoundsException!!!");
		}
		printStatus("2commitText", text.toString());

		return ret;
	}

	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition) {
		boolean ret = false;
		// The length is taken before the base class updates the editable, so the check below can
		// tell that nothing was composed before or after the call.
		int preEditBufferLen = getEditable().length();

		printStatus("1setComposingText", text.toString());

		try{
			ret = super.setComposingText(text,  newCursorPosition);
		}catch(IndexOutOfBoundsException e){
			Log.e(LOG_TAG, "IndexOutOfBoundsException!!!");
		}

		printStatus("2setComposingText", text.toString());


		// An empty buffer both before and after means nothing was composed; for one specific
		// keyboard component this is sent to the view as a backspace and ends composing.
		if(preEditBufferLen == 0 && getEditable().length() == 0){

			if(keyboardName.equals("com.google.android.inputmethod.korean/.KoreanIme")){
				targetView.imeAction( Constant.WM_KEYDOWN, Constant.VK_BACK, 0);
				targetView.imeAction(Constant.WM_CHAR, 8, 0);
				targetView.imeAction(Constant.WM_KEYUP, Constant.VK_BACK, 0);
				status = Status.NONE;
			}
			return ret;
		}

		if(this.enterComposingRegion){
			this.deleteCount += this.lastComposingText.length();
		}

		// If any characters are to be deleted, the deletion flag is added to the base flags, and
		// deleteCount goes as the second argument; for example a count of 2 sends 2 with the flag
		// set.
		long lParam = 24;
		if(deleteCount > 0) {
			lParam |= Constant.GCS_DELCOMPSINGTEXT;
		}

		composingText = text.toString();

		targetView.imeAction(Constant.WM_KEYDOWN, 229, 0);
		// A start message is sent only when no composition is open, so a run of updates opens the
		// composition once.
		if(this.status != Status.SetComposingText) {
			targetView.imeAction(Constant.WM_IME_STARTCOMPOSITION, 0, 0);
		}

		targetView.imeAction(Constant.WM_IME_COMPOSITION, deleteCount, lParam);
		targetView.imeAction(Constant.WM_KEYUP, 229, 0);
		// An empty composition leaves composing mode, so the next setComposingText opens a new
		// composition.
		if(composingText.length() > 0) {
			status = Status.SetComposingText;
		} else {
			status = Status.NONE;
		}

		this.deleteCount = 0;
		this.lastComposingText = composingText;
		this.enterComposingRegion = false;

		return ret;
	}

	@Override
	public boolean deleteSurroundingText(int beforeLength, int afterLength) {
		DebugLog(bDebug, "deleteSurroundingText [beforeLength: " + beforeLength + ", afterLength: " + afterLength + "]");

		boolean ret = false;
		try{
			ret = super.deleteSurroundingText(beforeLength, afterLength);
		} catch(IndexOutOfBoundsException e){
			Log.e(LOG_TAG, "IndexOutOfBoundsException!!!");
		}

		// The count is before minus after; for example (1, 0) gives 1, which is sent with the
		// result on the next key event.
		this.deleteCount = beforeLength - afterLength;
		this.status = Status.DeleteSurroundingText;

		// On API 14 and later, for two specific keyboard components, the delete is sent at once as
		// backspace messages, the count is dropped, and false is returned whatever the base call
		// returned.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if(keyboardName.equals("com.google.android.inputmethod.latin/com.android.inputmethod.latin.LatinIME")
			||keyboardName.equals("com.android.inputmethod.latin/.LatinIME")){
				deleteCount = 0;

				targetView.imeAction( Constant.WM_KEYDOWN, Constant.VK_BACK, 0);
				targetView.imeAction(Constant.WM_CHAR, 8, 0);
				targetView.imeAction(Constant.WM_KEYUP, Constant.VK_BACK, 0);
				ret = false;
			}
		}

		return ret;
	}

	@Override
	public boolean finishComposingText() {
		DebugLog(bDebug,"finishComposingText: composingText = " + composingText + ", resultText = " + resultText + ", commitText = " + commitText);

		// No message is sent here; the composition is only copied to resultText for a later
		// message to deliver.
		if(this.status == Status.SetComposingText){
			resultText = this.composingText;
		}
		this.deleteCount = 0;

		return super.finishComposingText();
	}

	public boolean sendKeyEvent(KeyEvent event) {
		DebugLog(bDebug,"sendKeyEvent: composingText = " + composingText + ", resultText = " + resultText + ", commitText = " + commitText);

		int code = event.getKeyCode();

		DebugLog(bDebug, "sendKeyEvent keycode: " + code + " status: " + status + " editable: " + getEditable().toString() + " commitText: \"" + this.commitText + "\"");

		// After setComposingRegion the key event is swallowed and only the status changes.
		if(this.status == Status.ComposingRegion){
			status = Status.SendKeyEvent;

			return true;
		} else if(this.status == Status.SetComposingText){

			// Shift is pressed or being pressed; for other keys the open composition is sent as
			// the result on key-down, and shift events themselves send nothing.
			if((event.getMetaState() & KeyEvent.META_SHIFT_ON) > 0 || code == KeyEvent.KEYCODE_SHIFT_LEFT) {

				if(code != KeyEvent.KEYCODE_SHIFT_LEFT && code != KeyEvent.KEYCODE_SHIFT_RIGHT) {
					if(event.getAction() == KeyEvent.ACTION_DOWN) {
						if(status != Status.SetComposingText) {
							targetView.imeAction(Constant.WM_KEYDOWN, ascii2keycode(Character.valueOf(commitText.charAt(0))), 0);
							targetView.imeAction(Constant.WM_CHAR, commitText.codePointAt(0), 0);
						}
						else {
							resultText = composingText;
							targetView.imeAction( Constant.WM_IME_COMPOSITION, 0, Constant.GCS_RESULTSTR);
						}
					}
					else if(event.getAction() == KeyEvent.ACTION_UP) {
						if(status != Status.SetComposingText) {
							targetView.imeAction(Constant.WM_KEYUP, ascii2keycode(Character.valueOf(commitText.charAt(0))), 0);
						}
					}
				}
			}
			else {
				// A pending composition whose first code point is in the Basic Multilingual Plane
				// is sent as the result; otherwise digit keys go as plain keys, and two specific
				// composing characters reset the soft keyboard.
				if(composingText.length() > 0 && composingText.codePointAt(0) < Character.MIN_SUPPLEMENTARY_CODE_POINT){
					resultText = composingText;
					targetView.imeAction( Constant.WM_IME_COMPOSITION, 0, Constant.GCS_RESULTSTR);
				}else if(code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9){
					// digit keys map to virtual key codes '0'..'9'
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// For example KEYCODE_0 (7) plus 41 gives 48 and KEYCODE_9 (16) gives 57,
						// the same codes keycodeMap uses for '0' to '9'.
						targetView.imeAction( Constant.WM_KEYDOWN, code + 41, 0);
						targetView.imeAction(Constant.WM_CHAR, code + 41, 0);
					} else if (event.getAction() == KeyEvent.ACTION_UP) {
						targetView.imeAction(Constant.WM_KEYUP, code + 41, 0);
					}
				}else if(composingText.equals("\u119e") || composingText.equals("\u11a2")){
					KeypadManager.getInstance().resetSoftInputKeyboard();
				}

				// Enter is handled after the code above, so any pending composition is delivered
				// before the Enter messages.
				if(code == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						targetView.imeAction(Constant.WM_KEYDOWN, Constant.VK_ENTER, 0);
						targetView.imeAction(Constant.WM_CHAR, 13, 0);
					} else if (event.getAction() == KeyEvent.ACTION_UP) {
						targetView.imeAction(Constant.WM_KEYUP, Constant.VK_ENTER, 0);
					}
				}

				// On particular device models with one specific keyboard component, digit
				// key-downs also send their key messages here.
				if((SystemManager.getProductType().contains("LG-F240") || SystemManager.getProductType().contains("LG-F320"))){
					if(keyboardName.equals("com.lge.ime/.LgeImeImpl")){
						if(code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9){
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								targetView.imeAction( Constant.WM_KEYDOWN, code + 41, 0);	//KEYCODE_0 ~ KEYCODE_9
								targetView.imeAction(Constant.WM_CHAR, code + 41, 0);
							}
						}
					}
				}
				// Any key other than shift ends the composition and clears it.
				status = Status.SendKeyEvent;
				this.composingText = "";
			}
		} else if(status == Status.CommitText) {

			if(code == KeyEvent.KEYCODE_DEL){
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					targetView.imeAction( Constant.WM_KEYDOWN, Constant.VK_BACK, 0);
					targetView.imeAction(Constant.WM_CHAR, 8, 0);
				}else if(event.getAction() == KeyEvent.ACTION_UP){
					targetView.imeAction(Constant.WM_KEYUP, Constant.VK_BACK, 0);
				}
			} else if(code == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					targetView.imeAction( Constant.WM_KEYDOWN, Constant.VK_ENTER, 0);
					targetView.imeAction(Constant.WM_CHAR, 13, 0);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					targetView.imeAction(Constant.WM_KEYUP, Constant.VK_ENTER, 0);
				}
			} else if(code == KeyEvent.KEYCODE_TAB) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					targetView.imeAction( Constant.WM_KEYDOWN, Constant.VK_TAB, 0);
					targetView.imeAction(Constant.WM_CHAR, 9, 0);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					targetView.imeAction(Constant.WM_KEYUP, Constant.VK_TAB, 0);
				}
			}else if(code != KeyEvent.KEYCODE_SHIFT_LEFT && code != KeyEvent.KEYCODE_SHIFT_RIGHT){
				// A non-zero key code is sent using the first committed character when there is
				// one, and the raw Android key code otherwise.
				if(code != 0){
					if(event.getAction() == KeyEvent.ACTION_DOWN){
						targetView.imeAction( Constant.WM_KEYDOWN, (commitText.length() > 0) ?  ascii2keycode(Character.valueOf(commitText.charAt(0))) : code, 0);
						targetView.imeAction(Constant.WM_CHAR, (commitText.length() > 0) ? commitText.codePointAt(0) : code, 0);
					}else if(event.getAction() == KeyEvent.ACTION_UP){
						targetView.imeAction(Constant.WM_KEYUP, (commitText.length() > 0) ?  ascii2keycode(Character.valueOf(commitText.charAt(0))) : code, 0);
					}
				} else {
					// A multiple-action event with key code 0 carries text; each character is sent
					// as a key-down and a char message, with no key-up.
					if(event.getAction() == KeyEvent.ACTION_MULTIPLE){
						if(commitText.length() > 0  && commitText.codePointAt(0) < Character.MIN_SUPPLEMENTARY_CODE_POINT){
							for(int i = 0; i < commitText.length(); i++){
								targetView.imeAction( Constant.WM_KEYDOWN, ascii2keycode(Character.valueOf(commitText.charAt(i))), 0);
								targetView.imeAction(Constant.WM_CHAR, (commitText.length() > 0) ? commitText.codePointAt(i) : code, 0);
							}
						}
						status = Status.SendKeyEvent;
					}else{
						// Otherwise the committed text is delivered as a composition result, and
						// only when its first code point is in the Basic Multilingual Plane.
						resultText = commitText;
						if(commitText.length() > 0){
							if(commitText.codePointAt(0) < Character.MIN_SUPPLEMENTARY_CODE_POINT){
								targetView.imeAction( Constant.WM_KEYDOWN, ascii2keycode(Character.valueOf(commitText.charAt(0))), 0);
								targetView.imeAction( Constant.WM_IME_STARTCOMPOSITION, 0, 0);
								targetView.imeAction( Constant.WM_IME_COMPOSITION, 0, Constant.GCS_RESULTSTR);
							}
						}
						status = Status.SendKeyEvent;
					}
				}
			}
		} else if(status == Status.DeleteSurroundingText){

			// Delivers the stored delete and any replacement text in one composition message:
			// deleteCount goes as the second argument and the result flag is always set.
			targetView.imeAction( Constant.WM_IME_STARTCOMPOSITION, 0, 0);

			long lParam = 0;
			if(deleteCount > 0)
				lParam |= Constant.GCS_DELCOMPSINGTEXT;
			lParam |= Constant.GCS_RESULTSTR;

			targetView.imeAction(Constant.WM_IME_STARTCOMPOSITION, 0, 0);
			targetView.imeAction(Constant.WM_IME_COMPOSITION, deleteCount, lParam);

			this.deleteCount = 0;
			status = Status.SendKeyEvent;
		} else if(status != Status.NONE && status != Status.SendKeyEvent
				&& ((event.getMetaState() & KeyEvent.META_SHIFT_ON) > 0 || code == KeyEvent.KEYCODE_SHIFT_LEFT)){

			if(code != KeyEvent.KEYCODE_SHIFT_LEFT && code != KeyEvent.KEYCODE_SHIFT_RIGHT) {
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					if(commitText.length() > 0) {
						targetView.imeAction(Constant.WM_KEYDOWN, ascii2keycode(Character.valueOf(commitText.charAt(0))), 0);
						targetView.imeAction(Constant.WM_CHAR, commitText.codePointAt(0), 0);
					}
					else {
						int unicodeChar = event.getUnicodeChar();
						if(unicodeChar != 0) {
							if(event.getAction() == KeyEvent.ACTION_DOWN){
								targetView.imeAction( Constant.WM_KEYDOWN, unicodeChar, 0);
								targetView.imeAction(Constant.WM_CHAR, unicodeChar, 0);
							}else if(event.getAction() == KeyEvent.ACTION_UP){
								targetView.imeAction(Constant.WM_KEYUP, unicodeChar, 0);
							}
						}
					}
				}
				else if(event.getAction() == KeyEvent.ACTION_UP && status != Status.SetComposingText && commitText.length() > 0) {
					targetView.imeAction(Constant.WM_KEYUP, ascii2keycode(Character.valueOf(commitText.charAt(0))), 0);
				}
			}
		} else {

			// With no earlier callback to follow, keys are sent as they come; delete counts as
			// backspace only when no composition is pending.
			if(code == KeyEvent.KEYCODE_DEL && composingText.length() == 0){
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					targetView.imeAction( Constant.WM_KEYDOWN, Constant.VK_BACK, 0);
					targetView.imeAction(Constant.WM_CHAR, 8, 0);
				}else if(event.getAction() == KeyEvent.ACTION_UP){
					targetView.imeAction(Constant.WM_KEYUP, Constant.VK_BACK, 0);
				}
			} else if(code == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					targetView.imeAction(Constant.WM_KEYDOWN, Constant.VK_ENTER, 0);
					targetView.imeAction(Constant.WM_CHAR, 13, 0);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					targetView.imeAction(Constant.WM_KEYUP, Constant.VK_ENTER, 0);
				}
			} else if(code == KeyEvent.KEYCODE_SPACE) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					targetView.imeAction(Constant.WM_KEYDOWN, Constant.VK_SPACE, 0);
					targetView.imeAction(Constant.WM_CHAR, 32, 0);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					targetView.imeAction(Constant.WM_KEYUP, Constant.VK_SPACE, 0);
				}
			} else if(code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
				// A pending result resets the soft keyboard before the cursor moves.
				if(resultText.length() > 0){
					KeypadManager.getInstance().resetSoftInputKeyboard();
				}

				int keycode = arrowkey2keycode(code);
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					targetView.imeAction( Constant.WM_KEYDOWN, keycode, 0);
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					targetView.imeAction(Constant.WM_KEYUP, keycode, 0);
				}
			} else {
				// Other keys use their Unicode character as both key code and char; keys with no
				// character, which report 0, send nothing.
				int unicodeChar = event.getUnicodeChar();
				if(unicodeChar != 0) {

					if(event.getAction() == KeyEvent.ACTION_DOWN){
						targetView.imeAction( Constant.WM_KEYDOWN, unicodeChar, 0);
						// On one device model with one specific keyboard component, only the
						// key-down is sent here, with no char message.
						if(!(SystemManager.getProductType().contains("SHV-E330S") && keyboardName.equals("com.sec.android.inputmethod/.SamsungKeypad"))){
							targetView.imeAction(Constant.WM_CHAR, unicodeChar, 0);
						}
					}else if(event.getAction() == KeyEvent.ACTION_UP){
						targetView.imeAction(Constant.WM_KEYUP, unicodeChar, 0);
					}

					if((SystemManager.getProductType().contains("LG-F240") || SystemManager.getProductType().contains("LG-F320"))){
						if(keyboardName.equals("com.lge.ime/.LgeImeImpl")){
							if(getEditable().length() > 0) KeypadManager.getInstance().clearEditable();
						}
					}
				}
			}
			this.composingText = "";
		}
		// A release with shift not held, and not following a left-shift event, leaves the status
		// at SendKeyEvent, so the next callback does not act on stale state.
		if(lastPrevSendkeycode != KeyEvent.KEYCODE_SHIFT_LEFT && !event.isShiftPressed() && event.getAction() == KeyEvent.ACTION_UP){
			status = Status.SendKeyEvent;
		}

		this.lastPrevSendkeycode = code;
		// The keypad's editable is cleared after Enter is released, so earlier text does not reach
		// later callbacks.
		if(code == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
			KeypadManager.getInstance().clearEditable();
		}

		return true;
	}

	/**
	 * Always returns false; it only updates state and may end a composition.
	 */
	public boolean setComposingRegion(int start, int end){
		boolean ret = false;
		DebugLog(bDebug, "setComposingRegion ["+start+" "+end+"]");

		this.enterComposingRegion = true;

		// An open composition is delivered as the result; after key events, the region length is
		// kept for deletion, for example a region of [3, 5] gives deleteCount 2.
		if(status == Status.SetComposingText){
			resultText = composingText;
			composingText = "";
			targetView.imeAction( Constant.WM_IME_COMPOSITION, 0, Constant.GCS_RESULTSTR);
		}else if(status == Status.SendKeyEvent){
			this.lastComposingText = "";
			this.deleteCount = end - start;
		}
		status = Status.ComposingRegion;

		return ret;
	}

	/**
	 * Letters map to their uppercase code, for example 'a' (97) minus 0x20 gives 65; other
	 * characters are looked up in keycodeMap; unknown ones give 229.
	 */
	public static int ascii2keycode(Character asciiCode) {
		int keycode = 0;
		if ((asciiCode >= 'A') && (asciiCode <= 'Z')) {
			keycode = asciiCode;
		} else if ((asciiCode >= 'a') && (asciiCode <= 'z')) {
			keycode = asciiCode - 0x20; // to upper case
		} else if(keycodeMap.get(asciiCode) != null){
			keycode = keycodeMap.get(asciiCode);
		}
		if(keycode == 0)
			keycode = 229;
		return keycode;
	}

	/**
	 * Returns 0 for any key that is not one of the four arrow keys.
	 */
	private int arrowkey2keycode(int keycode){
		int key = 0;

		if(keycode == KeyEvent.KEYCODE_DPAD_LEFT) key = Constant.VK_LEFT;
		else if(keycode == KeyEvent.KEYCODE_DPAD_RIGHT) key = Constant.VK_RIGHT;
		else if(keycode == KeyEvent.KEYCODE_DPAD_UP) key = Constant.VK_UP;
		else if(keycode == KeyEvent.KEYCODE_DPAD_DOWN) key = Constant.VK_DOWN;

		return key;
	}

	private void printStatus(String from, String text){
		String editableStr = "";
		if(getEditable().length() > 0)
			editableStr = getEditable().toString();
		DebugLog(bDebug, "method: " + from + " text: [" + text + "] editable: [" + editableStr + "]");
	}

	/**
	 * A single character becomes the key events from the view's key map, or from the virtual
	 * keyboard map; longer text, or a character with no events, goes as one event carrying the
	 * whole string.
	 */
	private void sendCurrentText(String currentText) {
		int len = currentText.length();
		if (len == 0) {
			return;
		}
		if (len == 1) {
			KeyCharacterMap keyCharacterMap = targetView.getKeyMap();
			if(keyCharacterMap == null)
				keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
			char[] chars = currentText.toCharArray();
			KeyEvent events[] = keyCharacterMap.getEvents(chars);

			if (events != null) {
				for (int i = 0; i < events.length; i++) {
					sendKeyEvent(events[i]);
				}
				return;
			}
		}
		// This constructor builds a multiple-action event with key code 0, which sendKeyEvent
		// handles as text.
		KeyEvent event = new KeyEvent(SystemClock.uptimeMillis(), currentText, KeyCharacterMap.VIRTUAL_KEYBOARD, 0);
		sendKeyEvent(event);
	}

	/**
	 * Logs only when the passed flag is true; callers pass the static bDebug, which is false as
	 * declared.
	 */
	public void DebugLog(boolean bDebug, String msg){
		if(bDebug)
			Log.d(LOG_TAG, msg);
	}
}
