package com.talrifen.util;

import android.content.Context;

/**
 * Looks up the application's resources without R: the engine's numeric indices (Constant's
 * "Android Layout" block) and resource names.
 */
public class ResourceUtils {

	/** Resource names by index: the layout indices of Constant's Android Layout block, 0 to 6. */
	private static final String[] NAMES = {
		"talrifen_app",
		"native_activity",
		"main_view",
		"loading_please_wait",
		"talrifen_layout",
		"splashimage_phone_portrait",
		"splashimage_phone_landscape"
	};

	private static ResourceUtils INSTANCE;

	private final Context context;

	private ResourceUtils(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ResourceUtils createInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new ResourceUtils(context);
		}
		return INSTANCE;
	}

	public static synchronized ResourceUtils getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns 0 for an unknown index or a resource that the application lacks.
	 */
	public int getResourceID(int index, String type) {
		if (index < 0 || index >= NAMES.length) {
			return 0;
		}
		return context.getResources().getIdentifier(NAMES[index], type, context.getPackageName());
	}

	/**
	 * @throws android.content.res.Resources.NotFoundException when there is no such string
	 */
	public String getStringFromResourceName(String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return context.getString(id);
	}

	public String getStringFromResourceName(String name, String fallback) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? fallback : context.getString(id);
	}
}
