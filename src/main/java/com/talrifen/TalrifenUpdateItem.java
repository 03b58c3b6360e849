/*
 * Holds a type definition's item-level settings and its OS entries keyed by system type, and
 * lookup selects the resources that apply to one OS and device. The defaults of autoupdate and
 * updatetype match the fallbacks the loaders use when those values are absent.
 */
package com.talrifen;

import com.talrifen.util.Constant;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The type definition's update item: its settings and its OS entries.
 */
public class TalrifenUpdateItem {
	private final TalrifenTypeDefinition typeDefinition;
	/**
	 * The LinkedHashMap keeps OS entries in the order they were read, and both lookup and
	 * ArchiveInfo writing follow that order.
	 */
	private final Map<String, TalrifenUpdateOS> updateOSs = new LinkedHashMap<String, TalrifenUpdateOS>();
	private String url;
	private String updateURL;
	private int timeout;
	private int retry;
	private String autoupdate = "";
	private String updatetype = "update";
	private String engineURL;
	private String engineSetupKey;
	private String engineVersion;

	public TalrifenUpdateItem(TalrifenTypeDefinition typeDefinition) {
		this.typeDefinition = typeDefinition;
	}

	public TalrifenTypeDefinition getTypeDefinition() {
		return typeDefinition;
	}

	public Map<String, TalrifenUpdateOS> getUpdateOSs() {
		return updateOSs;
	}

	/**
	 * Appends the resources of the OS entries that apply to osType ("common", or a system type
	 * that osType starts with), then those of their device groups named deviceType.
	 */
	public List<TalrifenUpdateResource> lookup(String osType, String deviceType, List<TalrifenUpdateResource> into) {
		// Example: osType "Android 13" matches the entries "common" and "android" but not "ios".
		// An empty system type matches every osType, since every string starts with "". Each
		// matching entry adds its own resources before those of its device group, and the device
		// is found by exact, case-sensitive key.
		for (TalrifenUpdateOS os : updateOSs.values()) {
			String systemType = os.getSystemType();
			if (systemType == null || systemType.equalsIgnoreCase(Constant.COMMON)
					|| osType.toLowerCase().startsWith(systemType.toLowerCase())) {
				into.addAll(os.getUpdateResources());
				TalrifenUpdateDevice device = os.getUpdateDevices().get(deviceType);
				if (device != null) {
					into.addAll(device.getUpdateResources());
				}
			}
		}
		// The caller's list is filled in place and returned, so anything it already held stays at
		// the front.
		return into;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getUpdateURL() {
		return updateURL;
	}

	public void setUpdateURL(String updateURL) {
		this.updateURL = updateURL;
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

	public String getAutoupdate() {
		return autoupdate;
	}

	public void setAutoupdate(String autoupdate) {
		this.autoupdate = autoupdate;
	}

	public String getUpdatetype() {
		return updatetype;
	}

	public void setUpdatetype(String updatetype) {
		this.updatetype = updatetype;
	}

	public String getEngineURL() {
		return engineURL;
	}

	public void setEngineURL(String engineURL) {
		this.engineURL = engineURL;
	}

	public String getEngineSetupKey() {
		return engineSetupKey;
	}

	public void setEngineSetupKey(String engineSetupKey) {
		this.engineSetupKey = engineSetupKey;
	}

	public String getEngineVersion() {
		return engineVersion;
	}

	public void setEngineVersion(String engineVersion) {
		this.engineVersion = engineVersion;
	}
}
