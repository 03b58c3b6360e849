package com.talrifen.permission;

import android.content.Context;
import android.widget.Toast;

/**
 * A refused permission, or a failure while running the method that needed it. Made with a
 * context, it shows its message to the user.
 */
public class TalrifenPermissionException extends Exception {
	private static final long serialVersionUID = 1L;

	public TalrifenPermissionException(Throwable cause) {
		super(cause);
	}

	public TalrifenPermissionException(Context context, String message) {
		super(message);
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
