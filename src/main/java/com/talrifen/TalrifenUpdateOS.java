/*
 * One Os entry of an update item. Its system type is fixed at construction and is its key in the
 * item's map. URL, timeout and retry are set afterwards, and the loader has already resolved
 * timeout and retry against the item's values.
 */
package com.talrifen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An "Os" entry of the update item: the system type it applies to, its URL, timeout and retry
 * count, its resources and its device groups.
 */
public class TalrifenUpdateOS {
	private final TalrifenUpdateItem updateItem;
	private final String systemType;
	private String url;
	private int timeout;
	private int retry;
	private final List<TalrifenUpdateResource> updateResources = new ArrayList<TalrifenUpdateResource>();
	/**
	 * Device groups keyed by device id, in the order they were read; lookup finds one by exact id.
	 */
	private final Map<String, TalrifenUpdateDevice> updateDevices = new LinkedHashMap<String, TalrifenUpdateDevice>();

	public TalrifenUpdateOS(TalrifenUpdateItem updateItem, String systemType) {
		this.updateItem = updateItem;
		this.systemType = systemType;
	}

	public TalrifenUpdateItem getUpdateItem() {
		return updateItem;
	}

	public String getSystemType() {
		return systemType;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getRetry() {
		return retry;
	}

	public void setRetry(int retry) {
		this.retry = retry;
	}

	public List<TalrifenUpdateResource> getUpdateResources() {
		return updateResources;
	}

	public Map<String, TalrifenUpdateDevice> getUpdateDevices() {
		return updateDevices;
	}
}
