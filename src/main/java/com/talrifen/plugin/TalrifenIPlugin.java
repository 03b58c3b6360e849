/*
 * Identity that every plugin exposes: its id, its name and whether it is a view.
 */
package com.talrifen.plugin;

public interface TalrifenIPlugin {
	public String getObjectId();
	public String getPluginName();
	public boolean isView();
}
