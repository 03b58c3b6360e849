package com.talrifen;

import java.util.ArrayList;
import java.util.List;

/**
 * A device group of update resources, named by the device model it applies to.
 */
public class TalrifenUpdateDevice {
	private final String name;
	private final List<TalrifenUpdateResource> updateResources = new ArrayList<TalrifenUpdateResource>();

	public TalrifenUpdateDevice(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<TalrifenUpdateResource> getUpdateResources() {
		return updateResources;
	}
}
