package com.talrifen;

import java.util.EventObject;

/**
 * Update progress: SYNCHRONIZE 0 and 100, DOWNLOAD and DECOMPRESS in percent of a resource,
 * PROCESS 0 to 100 over the whole update.
 */
public class TalrifenUpdateStateEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public enum StateType {
		SYNCHRONIZE, DOWNLOAD, DECOMPRESS, PROCESS
	}

	private final StateType type;
	private final TalrifenUpdateResource resource;
	private final int status;

	public TalrifenUpdateStateEvent(Object source, StateType type, TalrifenUpdateResource resource, int status) {
		super(source);
		this.type = type;
		this.resource = resource;
		this.status = status;
	}

	public StateType getType() {
		return type;
	}

	public TalrifenUpdateResource getResource() {
		return resource;
	}

	public int getStatus() {
		return status;
	}
}
