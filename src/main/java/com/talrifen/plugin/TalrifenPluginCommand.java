/*
 * Holds one pending call: a target plugin, a method name and a JSON parameter object, which
 * execute forwards to the plugin. release clears the fields, so execute must run before it.
 */
package com.talrifen.plugin;

import org.json.JSONObject;

public class TalrifenPluginCommand{
	private TalrifenPlugin plugin;
	private String method;
	private JSONObject parameters;
	
	public TalrifenPluginCommand(TalrifenPlugin plugin, String method, JSONObject parameters) {
		this.plugin = plugin;
		this.method = method;
		this.parameters = parameters;
	}
	
    /**
     * Removes the routing keys from the JSONObject itself, not a copy, so anyone else holding the
     * same object also loses them. It then nulls the reference.
     */
    public void release() {
        this.method = null;
        this.parameters.remove("id");
        this.parameters.remove("div");
        this.parameters.remove("method");
        this.parameters.remove("params");
        this.parameters = null;
    }

    public TalrifenPlugin getPlugin() {
        return plugin;
    }
	
	public void setPlugin(TalrifenPlugin plugin) {
		this.plugin = plugin;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public JSONObject getParameters() {
		return parameters;
	}

	public void setParameters(JSONObject parameters) {
		this.parameters = parameters;
	}

	protected void execute() {
		plugin.execute(method, parameters);
	}
}
