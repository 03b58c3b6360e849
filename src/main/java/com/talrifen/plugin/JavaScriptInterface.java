/*
 * Turns a JSON command string from the script side into a call on a plugin object, choosing the
 * target by its "div" and "method" keys. Known plugins go through TalrifenPluginManager:
 * "constructor" creates and initializes an object under the command's id, "destroy" releases it
 * and removes it, and any other method runs the permission check and then the method. A "Browser"
 * command with no stored object gets a fresh Browser, and the "Update" div only handles
 * "enableAutoUpdate". Routing failures are logged and not rethrown.
 */
package com.talrifen.plugin;

import android.content.Context;

import com.talrifen.deviceAPI.Browser;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.util.FirstExecution;
import com.talrifen.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {
	// local logger
	private static final String LOG_TAG = "JavaScriptInterface";
	
	public void exec(String jsonString, Context pContext) throws JSONException, IOException {
	
		// A string that is not valid JSON throws JSONException here, which exec passes to its
		// caller.
		JSONObject command =new JSONObject(jsonString);
		
		String objectId="";
		String pluginName="";
		String method="";
		
		// A command without an id (the "Update" commands have none) keeps "" as its id. Then div
		// and method are read in order: the first missing key leaves that field and the next as
		// "", and routing still goes on with those values.
		try {
			objectId = command.optString("id");
			pluginName = command.getString("div");
			method = command.getString("method");
			
		} catch (JSONException e) {
			Log.i(LOG_TAG, "div/method parsing error [" + e.toString() + "]" + e);
		}
		
		TalrifenPluginManager pluginManager = TalrifenPluginManager.getInstance();
		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
		
  		if (pluginManager.containsPlugin(pluginName)) {
  			// Creation and init happen together, and a TalrifenPluginException from either is only
  			// logged, so the script side gets no reply from this method.
  			if (method.equals("constructor")) {
  				try {
					TalrifenPlugin plugin = pluginManager.newPluginObject(pluginName, objectId);
					plugin.init(command);
				} catch (TalrifenPluginException e) {
					Log.e(LOG_TAG, "Failed create PO[" + objectId + "@" + pluginName + "]"+ e);
				}
  			}
  			else if (method.equals("destroy")) {
                // release gets the full command before the object is dropped from the manager, so
                // the plugin can still read it while tearing down.
                TalrifenPlugin plugin = pluginManager.getPluginObject(objectId);
                if (plugin != null) {
                	plugin.release(command);
                    pluginManager.removePluginObject(objectId);
                }
                else {
                    Log.w(LOG_TAG, "Not found PO[" + objectId + "@" + pluginName + "]");
                }
                Log.e(LOG_TAG, "Hash Map Destroy!!!!!!");
            }
            else {
            	// Only objects that were created earlier under this id are found here.
            	TalrifenPlugin plugin = pluginManager.getPluginObject(objectId);
            	
                if (plugin != null) {
                	try {
                		// Permission handling runs before the method itself. A
                		// TalrifenPluginException from either ends the call and is only printed.
                		permissionManager.execute(plugin, command);
	                	pluginManager.execute(plugin, method, command);
                	} catch (TalrifenPluginException e) {
						e.printStackTrace();
					}
                }
                else if (pluginName.equals("Browser")){
                	Browser browser = new Browser(pContext);
                	browser.execute(method, command);
                }else {
                    Log.w(LOG_TAG, "Not found PO[" + objectId + "@" + pluginName + "]");
                }
            }
  		}
  		else if (pluginName.equals("Update")){
  			if (method.equals("enableAutoUpdate")){
				FirstExecution firstExecution = new FirstExecution(pContext);
				firstExecution.setFirstExe_enableAutoUpdate(true);
			}
			else{
				Log.w(LOG_TAG, "Not found PO[" + objectId + "@" + pluginName + "]");
			}
  		}
  		else {
  			Log.e(LOG_TAG, "NOT MATCH DIV!!!!!");
  		}
	}
}
