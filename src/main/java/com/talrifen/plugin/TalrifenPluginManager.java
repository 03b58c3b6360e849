/*
 * Reads plugin_config at construction into two maps from name to class name, one for plugin tags
 * and one for view tags, and creates instances from them by reflection. Plugins are registered by
 * object id when created, so getPluginObject can find them later and removePluginObject drops
 * them. Views are not registered. Plugin execution and callbacks to the engine also pass through
 * here, and failures are wrapped as TalrifenPluginException.
 */
package com.talrifen.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.talrifen.Native;
import com.talrifen.TalrifenAppHelper;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Knows the plugins and plugin views by name (res/xml/plugin_config.xml: plugin and view entries,
 * name to class), keeps the live plugin objects by id and hands back the running activity.
 */
public class TalrifenPluginManager {
	private static final String LOG_TAG = "TalrifenPluginManager";

	private static TalrifenPluginManager INSTANCE;

	private final Map<String, String> plugins = new HashMap<String, String>();
	private final Map<String, String> views = new HashMap<String, String>();
	private final Map<String, TalrifenPlugin> pluginObjects = new HashMap<String, TalrifenPlugin>();

	private TalrifenPluginManager(Context context) {
		int id = context.getResources().getIdentifier("plugin_config", "xml", context.getPackageName());
		// A missing resource gives id 0. Both maps then stay empty, and every creation fails.
		if (id == 0) {
			Log.e(LOG_TAG, "no " + Constant.PLUGIN_CONFIG);
			return;
		}
		XmlResourceParser parser = context.getResources().getXml(id);
		try {
			// Every start tag is read. Tags other than plugin and view are ignored, and a repeated
			// name keeps the last class.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getAttributeValue(null, Constant.NAME);
					String className = parser.getAttributeValue(null, Constant.CLASS);
					if (Constant.PLUGIN.equals(parser.getName())) {
						plugins.put(name, className);
					} else if (Constant.VIEW.equals(parser.getName())) {
						views.put(name, className);
					}
				}
			}
		} catch (Exception e) {
			// A parse error keeps the entries read up to that point.
			Log.e(LOG_TAG, Constant.PLUGIN_CONFIG, e);
		} finally {
			parser.close();
		}
	}

	/**
	 * The first context passed wins, and later calls ignore theirs.
	 */
	public static synchronized TalrifenPluginManager createInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new TalrifenPluginManager(context);
		}
		return INSTANCE;
	}

	public static synchronized TalrifenPluginManager getInstance() {
		return INSTANCE;
	}

	public boolean containsPlugin(String name) {
		return plugins.containsKey(name);
	}

	/**
	 * Creates the plugin through its (String objectId) constructor and registers it under that
	 * id, so that its init finds it.
	 */
	public TalrifenPlugin newPluginObject(String name, String objectId) throws TalrifenPluginException {
		try {
			// An unknown name gives a null class name. Class.forName then throws, and the error is
			// rewrapped below as TalrifenPluginException.
			TalrifenPlugin plugin = (TalrifenPlugin) Class.forName(plugins.get(name))
					.getConstructor(String.class).newInstance(objectId);
			// Only the id map is locked. The name maps are filled once, in the constructor.
			synchronized (pluginObjects) {
				// Registering an id that already exists replaces the earlier plugin.
				pluginObjects.put(objectId, plugin);
			}
			return plugin;
		} catch (Exception e) {
			throw new TalrifenPluginException(e);
		}
	}

	public TalrifenPlugin getPluginObject(String objectId) {
		synchronized (pluginObjects) {
			return pluginObjects.get(objectId);
		}
	}

	public void removePluginObject(String objectId) {
		synchronized (pluginObjects) {
			pluginObjects.remove(objectId);
		}
	}

	public void execute(TalrifenPlugin plugin, String method, JSONObject command) throws TalrifenPluginException {
		try {
			plugin.execute(method, command);
		} catch (RuntimeException e) {
			throw new TalrifenPluginException(e);
		}
	}

	/**
	 * Creates a plugin view through its (Context) constructor.
	 */
	public TalrifenPluginView newPluginView(String name, String objectId, Context context) throws TalrifenPluginException {
		try {
			TalrifenPluginView view = (TalrifenPluginView) Class.forName(views.get(name))
					.getConstructor(Context.class).newInstance(context);
			// The name and id are set after construction, so the view's constructor cannot see
			// them.
			view.setPluginName(name);
			view.setObjectId(objectId);
			return view;
		} catch (Exception e) {
			throw new TalrifenPluginException(e);
		}
	}

	public Activity getActivity() {
		return TalrifenAppHelper.getInstance().getMainActivity();
	}

	/**
	 * Sends a plugin's event to the engine, addressed by the plugin's object id.
	 */
	public void callback(TalrifenPlugin plugin, String method, String params) {
		Native.SendDeviceEvent(plugin.getObjectId(), method, params);
	}
}
