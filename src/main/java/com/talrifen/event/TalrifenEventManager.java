package com.talrifen.event;

/**
 * Keeps the application's event handler.
 */
public class TalrifenEventManager {
	private static TalrifenEventHandler eventHandler;

	public static void setEventhandler(TalrifenEventHandler handler) {
		eventHandler = handler;
	}
}
