/*
 * Contract for plugins backed by a native view. It covers identity setters, a handle pair,
 * visibility and enable state, string-keyed properties and method calls, and bitmap capture.
 * Unlike TalrifenPlugin, whose id is fixed at construction and whose name setter is protected,
 * both can be set publicly here. Most operations can throw TalrifenPluginException.
 */
package com.talrifen.plugin;

import com.talrifen.util.ImageDescription;

public interface TalrifenPluginView extends TalrifenIPlugin {
    public void init();
    
    public void setPluginName(String pluginName);
    
    public void setObjectId(String objectId);
    
    /**
     * The object's own handle and its parent's are set together, and the two getters return them
     * separately.
     */
    public void setHandle(long handle, long parentHandle);

    /**
     * @return the handle of this object
     */
    public long getHandle();

    /**
     * @return the parent's handle of this object
     */
    public long getParentHandle();

    public void hide() throws TalrifenPluginException;

    public void show() throws TalrifenPluginException;
    
    public boolean isVisible() throws TalrifenPluginException;
    
    public void setVisible(boolean visible) throws TalrifenPluginException;

    public void setEnable(boolean enable) throws TalrifenPluginException;
    
    public void updatePosition()  throws TalrifenPluginException;

    public String getProperty(String propertyId)  throws TalrifenPluginException;

    public void setProperty(String propertyId, String value)  throws TalrifenPluginException;
    
    /**
     * Parameters and result are plain strings, unlike the JSONObject that TalrifenPlugin.execute
     * takes.
     */
    public String callMethod(String methodId, String params)  throws TalrifenPluginException;

    public void beginBitmapDrawing()  throws TalrifenPluginException;

    public void endBitmapDrawing()  throws TalrifenPluginException;
    
    public ImageDescription getBitmap()  throws TalrifenPluginException;
    
    /**
     * Unlike TalrifenPlugin.release, this takes no parameters.
     */
    public void release();
}
