package com.talrifen.event;

/**
 * The application's event handler, kept by TalrifenEventManager.
 */
public interface TalrifenEventHandler {
}
