package com.talrifen;

import java.util.ArrayList;
import java.util.List;

/**
 * A device group of update resources, named by the device model it applies to, inside an "Os"
 * entry whose URL, timeout and retry count its resources use.
 */
public class TalrifenUpdateDevice {
	private final TalrifenUpdateOS updateOS;
	private final String name;
	private final List<TalrifenUpdateResource> updateResources = new ArrayList<TalrifenUpdateResource>();

	public TalrifenUpdateDevice(TalrifenUpdateOS updateOS, String name) {
		this.updateOS = updateOS;
		this.name = name;
	}

	public TalrifenUpdateOS getUpdateOS() {
		return updateOS;
	}

	public String getName() {
		return name;
	}

	public List<TalrifenUpdateResource> getUpdateResources() {
		return updateResources;
	}
}
